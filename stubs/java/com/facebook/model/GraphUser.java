// Stand-in for the Facebook SDK 3 GraphUser (com.facebook.model.GraphUser): the signed-in user's
// Graph fields; birthday is MM/dd/yyyy as the Graph API gives it.
package com.facebook.model;

public interface GraphUser {

	Object getProperty(String propertyName);

	String getName();

	String getBirthday();
}
