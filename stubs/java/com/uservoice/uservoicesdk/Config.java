// Stand-in for the UserVoice SDK's Config (com.uservoice.uservoicesdk.Config), a help-desk service:
// the help-desk site and the identified user.
package com.uservoice.uservoicesdk;

public class Config {

	final String site;
	String userId;
	String userName;
	String userEmail;

	public Config(String site) {
		this.site = site;
	}

	public void identifyUser(String id, String name, String email) {
		userId = id;
		userName = name;
		userEmail = email;
	}
}
