/*
 * Converts a JSON array of campaign objects into Campaign instances in array order, reading the
 * id, name, subscribe and unsubscribe fields of each element.
 */
package com.belnero.prod.menuterraneus.push;

import com.belnero.prod.menuterraneus.objects.Campaign;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CampaignsParser {
    public List<Campaign> parseCampaigns(JSONArray json) {
        List<Campaign> parsedCampaigns = new ArrayList<Campaign>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject campaign = json.optJSONObject(i);
            // optString gives an empty string for a missing key, so an object lacking any of these
            // fields still yields a Campaign with that field blank.
            String id = campaign.optString("id");
            String name = campaign.optString("name");
            String subscribe = campaign.optString("subscribe");
            String unsubscribe = campaign.optString("unsubscribe");
            Campaign parsedCampaign = new Campaign(id, name, subscribe, unsubscribe);
            parsedCampaigns.add(parsedCampaign);
        }
        return parsedCampaigns;
    }
}
