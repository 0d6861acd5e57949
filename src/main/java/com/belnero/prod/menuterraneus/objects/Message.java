/*
 * A msg text with its type, both fixed at construction and read through getters.
 */
package com.belnero.prod.menuterraneus.objects;


public class Message {

	private String msg;
	private String type;

	public Message(String msg, String type) {
		this.msg = msg;
		this.type = type;
	}

	public String getMsg() {
		return msg;
	}

	public String getType() {
		return type;
	}

}
