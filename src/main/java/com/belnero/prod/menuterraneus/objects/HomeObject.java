/*
 * Collects into one serializable object the user and son ids, a date split into year, month, week
 * and day strings, the dish rows, a school Calendar, a shopping list, a banner, the next meal,
 * notifications, menu messages and a language code. Values are set once through the
 * twenty-argument constructor or replaced by setters, and nothing validates them or derives one
 * field from another. Java serialization of a HomeObject also writes every non-null referenced
 * object, so if any Dish, Calendar, ShoppingListHome, Banner, NextMeal, NotificationObject or
 * MenuMessages it holds is not serializable, writing fails with NotSerializableException.
 */
package com.belnero.prod.menuterraneus.objects;

import java.io.Serializable;
import java.util.Vector;

public class HomeObject  implements Serializable {
	
	/**
	 * An explicit serialVersionUID keeps stored instances readable after compatible field changes;
	 * altering it breaks reading the ones already written.
	 */
	private static final long serialVersionUID = -989786608074784096L;
	private String url;
	private String user_id;
	private String showhelp;
	private Vector<Dish> dish_rows;
	/**
	 * The date parts are Strings, so no range checks apply: a month of "13" or an empty week is
	 * stored as given.
	 */
	private String year;
	private String month;
	private String week;
	private String day;
	/**
	 * Holds one Calendar whose vector lists the SchoolCalendar entries, despite the field's plural
	 * name.
	 */
	private Calendar school_calendars;
	private String son_id;
	private String menu_url;
	private String school_id;
	private ShoppingListHome shopping_list; 
	private String shopping_list_more_lbl; 
	/**
	 * Flag-like values such as this one and showhelp are Strings, so callers test their text and
	 * must allow for null.
	 */
	private String exist_menu_next_week;
	private Banner banner;
	private NextMeal next_meal;
	private Vector<NotificationObject> notifications;
	private MenuMessages menu_messages;
    private String lang;
	
	/**
	 * The twenty arguments follow field declaration order, and position alone decides where each
	 * value lands; many neighbours are Strings, so a swapped pair compiles and stores the wrong
	 * data.
	 */
	public HomeObject(String url, String user_id, String showhelp,Vector<Dish> dish_rows,String year,String month,String week, 
			String day, Calendar school_calendars, String son_id, String menu_url, String school_id, 
			ShoppingListHome shopping_list, String shopping_list_more_lbl, String exist_menu_next_week, Banner banner, 
			NextMeal next_meal, Vector<NotificationObject> notifications, MenuMessages menu_messages, String lang) {
		this.url = url;
		this.user_id = user_id;
		this.showhelp = showhelp;
		this.dish_rows = dish_rows;
		this.year = year;
		this.month = month;
		this.week = week;
		this.day = day;
		this.school_calendars = school_calendars;
		this.son_id = son_id;
		this.menu_url = menu_url;
		this.school_id = school_id;
		this.shopping_list = shopping_list;
		this.shopping_list_more_lbl = shopping_list_more_lbl;
		this.exist_menu_next_week = exist_menu_next_week;
		this.banner = banner;
		this.next_meal = next_meal;
		this.notifications = notifications;
		this.menu_messages = menu_messages;
		this.lang = lang;
	}
		
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getUser_id() {
		return user_id;
	}
	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
	public String getShowhelp() {
		return showhelp;
	}
	public void setShowhelp(String showhelp) {
		this.showhelp = showhelp;
	}

	public Vector<Dish> getDish_rows() {
		return dish_rows;
	}

	/**
	 * Replaces the whole vector reference; the previous vector is neither cleared nor copied.
	 */
	public void setDish_rows(Vector<Dish> dish_rows) {
		this.dish_rows = dish_rows;	
		
	}
	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getMonth() {
		return month;
	}

	public void setMonth(String month) {
		this.month = month;
	}

	public String getWeek() {
		return week;
	}

	public void setWeek(String week) {
		this.week = week;
	}

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public Calendar getSchool_calendars() {
		return school_calendars;
	}

	public void setSchool_calendars(Calendar school_calendars) {
		this.school_calendars = school_calendars;
	}

	public String getSon_id() {
		return son_id;
	}

	public void setSon_id(String son_id) {
		this.son_id = son_id;
	}

	public String getMenu_url() {
		return menu_url;
	}

	public void setMenu_url(String menu_url) {
		this.menu_url = menu_url;
	}

	public String getSchool_id() {
		return school_id;
	}

	public void setSchool_id(String school_id) {
		this.school_id = school_id;
	}

	public ShoppingListHome getShopping_list() {
		return shopping_list;
	}

	public void setShopping_list(ShoppingListHome shopping_list) {
		this.shopping_list = shopping_list;
	}

	public String getShopping_list_more_lbl() {
		return shopping_list_more_lbl;
	}

	public void setShopping_list_more_lbl(String shopping_list_more_lbl) {
		this.shopping_list_more_lbl = shopping_list_more_lbl;
	}

	public String getExist_menu_next_week() {
		return exist_menu_next_week;
	}

	public void setExist_menu_next_week(String exist_menu_next_week) {
		this.exist_menu_next_week = exist_menu_next_week;
	}

	public Banner getBanner() {
		return banner;
	}

	public void setBanner(Banner banner) {
		this.banner = banner;
	}

	public NextMeal getNext_meal() {
		return next_meal;
	}

	public void setNext_meal(NextMeal next_meal) {
		this.next_meal = next_meal;
	}

	public Vector<NotificationObject> getNotifications() {
		return notifications;
	}

	public void setNotifications(Vector<NotificationObject> notifications) {
		this.notifications = notifications;
	}

	public MenuMessages getMenu_messages() {
		return menu_messages;
	}

	public void setMenu_messages(MenuMessages menu_messages) {
		this.menu_messages = menu_messages;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}
}
