/*
 * Carries one child record as thirteen strings exactly as given, of which only the id, name and
 * school id can be read back. Another class named Son lives in the profile package, so code that
 * uses both must write one of them with its full package name.
 */
package com.belnero.prod.menuterraneus.objects;

import java.io.Serializable;

/**
 * A son as the home call lists him in a school calendar.
 */
public class Son implements Serializable {

	private static final long serialVersionUID = 1L;
	private String id;
	private String registered;
	private String updated;
	private String uuid;
	private String name;
	private String app;
	private String parent1_id;
	private String parent2_id;
	private String email;
	private String school_id;
	private String birth;
	private String school_level;
	private String sex;

	/**
	 * Assigns each argument without checks; any of them may be null.
	 */
	public Son(String id, String registered, String updated, String uuid, String name, String app, String parent1_id, String parent2_id, String email, String school_id, String birth, String school_level, String sex) {
		this.id = id;
		this.registered = registered;
		this.updated = updated;
		this.uuid = uuid;
		this.name = name;
		this.app = app;
		this.parent1_id = parent1_id;
		this.parent2_id = parent2_id;
		this.email = email;
		this.school_id = school_id;
		this.birth = birth;
		this.school_level = school_level;
		this.sex = sex;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getSchool_id() {
		return school_id;
	}

}
