/*
 * Holds a campaign's id, name, subscribe and unsubscribe values, fixed at construction;
 * getSubscribe returns the subscribe value as given.
 */
package com.belnero.prod.menuterraneus.objects;


public class Campaign {

	private String id;
	private String name;
	private String subscribe;
	private String unsubscribe;

	public Campaign(String id, String name, String subscribe, String unsubscribe) {
		this.id = id;
		this.name = name;
		this.subscribe = subscribe;
		this.unsubscribe = unsubscribe;
	}

	public String getSubscribe() {
		return subscribe;
	}

}
