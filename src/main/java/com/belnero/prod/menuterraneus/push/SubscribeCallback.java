/*
 * Receives the JSON object reply to a subscription request and has SubscribeParser reduce it,
 * using the HTTP status code, to a recipient id or an error string. It then passes that string to
 * the registered ResultsListener, which must be set before the reply arrives.
 */
package com.belnero.prod.menuterraneus.push;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnero.prod.menuterraneus.helper.ResultsListener;

import org.json.JSONObject;

public class SubscribeCallback extends AjaxCallback<JSONObject> {
    private ResultsListener listener;

    public void setOnResultsListener(ResultsListener l) {
        listener = l;
    }

    public SubscribeCallback() {
        super();
    }

    @Override
    public void callback(String url, JSONObject object, AjaxStatus status) {
        SubscribeParser parser = new SubscribeParser();
        String result = parser.parseResult(object, status.getCode());
        listener.onResultsSucceeded(result);
    }
}
