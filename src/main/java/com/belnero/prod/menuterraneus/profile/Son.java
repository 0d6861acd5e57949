/*
 * Holds one child's profile data as strings: id, name, birth date, school id and name, school
 * level and the lunch-at-home value. Name, birth date, school id and school name can be changed in
 * place after construction; id, level and lunch value stay as built.
 */
package com.belnero.prod.menuterraneus.profile;

import java.io.Serializable;

/**
 * A son of the profile screens; passed between them in intents and bundles.
 */
public class Son implements Serializable {

	private static final long serialVersionUID = 1L;
	private String son_id;
	private String son_name;
	private String son_birth_date;
	private String school_id;
	private String school_name;
	private String school_level;
	private String lunch_at_home;

	/**
	 * Takes every value as given, unchecked; lunch_at_home stays whatever string the caller
	 * passes.
	 */
	public Son(String son_id, String son_name, String son_birth_date, String school_id, String school_name, String school_level, String lunch_at_home) {
		this.son_id = son_id;
		this.son_name = son_name;
		this.son_birth_date = son_birth_date;
		this.school_id = school_id;
		this.school_name = school_name;
		this.school_level = school_level;
		this.lunch_at_home = lunch_at_home;
	}

	public String getSon_id() {
		return son_id;
	}

	public String getSon_name() {
		return son_name;
	}

	public String getSon_birth_date() {
		return son_birth_date;
	}

	public String getSchool_id() {
		return school_id;
	}

	public String getSchool_name() {
		return school_name;
	}

	public String getSchool_level() {
		return school_level;
	}

	public String getLunch_at_home() {
		return lunch_at_home;
	}

	public void setSon_name(String son_name) {
		this.son_name = son_name;
	}

	public void setSon_birth_date(String son_birth_date) {
		this.son_birth_date = son_birth_date;
	}

	/**
	 * Changes only the id; the school name has its own setter, so a caller switching schools keeps
	 * the two in step by calling both.
	 */
	public void setSchool_id(String school_id) {
		this.school_id = school_id;
	}

	public void setSchool_name(String school_name) {
		this.school_name = school_name;
	}

}
