/*
 * Receives the JSON array reply to a campaign-list request, turns it into Campaign objects through
 * CampaignsParser and hands the list to the registered ResultsListener. setOnResultsListener must
 * be called before the reply arrives, since callback calls the listener with no null check.
 */
package com.belnero.prod.menuterraneus.push;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnero.prod.menuterraneus.helper.ResultsListener;
import com.belnero.prod.menuterraneus.objects.Campaign;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CampaignsCallback extends AjaxCallback<JSONArray> {
    private ResultsListener listener;
    /**
     * Appended to on each callback and never cleared, so one instance used for two requests
     * delivers both batches in one list.
     */
    private List<Campaign> campaigns = new ArrayList<Campaign>();

    public void setOnResultsListener(ResultsListener l) {
        listener = l;
    }

    public CampaignsCallback() {
        super();
    }

    @Override
    public void callback(String url, JSONArray object, AjaxStatus status) {
        CampaignsParser parser = new CampaignsParser();
        // A failed request (network error or non-JSON reply) gives a null array and no campaigns.
        List<Campaign> parsedCampaigns = (object != null) ? parser.parseCampaigns(object) : null;
        if (parsedCampaigns != null) {
            campaigns.addAll(parsedCampaigns);
        }
        listener.onResultsSucceeded(campaigns);
    }
}
