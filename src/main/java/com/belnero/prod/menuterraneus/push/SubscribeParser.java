package com.belnero.prod.menuterraneus.push;

import org.json.JSONObject;

public class SubscribeParser {

    public String parseResult(JSONObject json, int resultCode) {
        // Only 200 counts as success. Any other code gives the error field plus "error", e.g.
        // "denied" becomes "deniederror"; a failed request delivers no json and gives "error".
        return (resultCode == 200) ? json.optString("recipientId") : ((json != null) ? json.optString("error") : "").concat("error");
    }
}
