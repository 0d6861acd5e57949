/*
 * Value object, not Serializable, built once with a status, leaf count, language, Message
 * responses, intro and title; getResponses hands back the constructor's list itself, so changes to
 * it show here.
 */
package com.belnero.prod.menuterraneus.objects;

import java.util.List;

public class Evaluation {

	private String status;
	private int leafs;
	private String lang;
	private List<Message> responses;
	private String intro;
	private String title;

	public Evaluation(String status, int leafs, String lang, List<Message> responses, String intro, String title) {
		this.status = status;
		this.leafs = leafs;
		this.lang = lang;
		this.responses = responses;
		this.intro = intro;
		this.title = title;
	}

	public int getLeafs() {
		return leafs;
	}

	public String getIntro() {
		return intro;
	}

	public String getTitle() {
		return title;
	}

	public List<Message> getResponses() {
		return responses;
	}

}
