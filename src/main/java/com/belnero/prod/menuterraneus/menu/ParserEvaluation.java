/*
 * Turns an evaluation JSON response into an Evaluation. Status and lang come from the top level,
 * and leafs, intro and title come from the data object. Each entry of data.responses becomes one
 * Message, kept in array order. Missing strings become empty and a missing leafs becomes 0, but
 * data and its responses array must be present.
 */
package com.belnero.prod.menuterraneus.menu;

import com.belnero.prod.menuterraneus.objects.Evaluation;
import com.belnero.prod.menuterraneus.objects.Message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParserEvaluation {
	
	public Evaluation parseEvaluation(JSONObject response){
		String status = response.optString("status");
		String lang = response.optString("lang");
		JSONObject data = response.optJSONObject("data");
		int leafs = data.optInt("leafs");
		List<Message> responses = new ArrayList<Message>();
		JSONArray evaluation_responses = data.optJSONArray("responses");
		for (int i = 0; i < evaluation_responses.length(); i++){
			JSONObject evaluation_response = evaluation_responses.optJSONObject(i);
			responses.add(this.parseResponse(evaluation_response));
		}
		String intro = data.optString("intro_msg");
		String title = data.optString("title_msg");
		return new Evaluation(status, leafs, lang, responses, intro, title);
	}
	
	private Message parseResponse(JSONObject response){
		String msg = response.optString("msg");
		String type = response.optString("type");
		return new Message(msg, type);
	}

}
