/*
 * Turns the home-screen JSON response into a HomeObject tree. parseHome reads the "data" object
 * and the top-level "lang", and hands each nested section to a private helper that builds and
 * returns that section's value object. The helpers share no state, so one parser can be reused
 * across responses. Missing scalar fields come out as empty strings through optString. Absent
 * sections become objects or collections filled with empty values rather than null. The one
 * exception is a school-calendar entry without a son.
 */
package com.belnero.prod.menuterraneus.home;

import com.belnero.prod.menuterraneus.objects.Action;
import com.belnero.prod.menuterraneus.objects.ActionButton;
import com.belnero.prod.menuterraneus.objects.Banner;
import com.belnero.prod.menuterraneus.objects.Calendar;
import com.belnero.prod.menuterraneus.objects.Dish;
import com.belnero.prod.menuterraneus.objects.HomeObject;
import com.belnero.prod.menuterraneus.objects.Ingredient;
import com.belnero.prod.menuterraneus.objects.MenuMessages;
import com.belnero.prod.menuterraneus.objects.NextMeal;
import com.belnero.prod.menuterraneus.objects.NextMenu;
import com.belnero.prod.menuterraneus.objects.NotificationObject;
import com.belnero.prod.menuterraneus.objects.SchoolCalendar;
import com.belnero.prod.menuterraneus.objects.SchoolMenu;
import com.belnero.prod.menuterraneus.objects.ShoppingIngredient;
import com.belnero.prod.menuterraneus.objects.ShoppingItem;
import com.belnero.prod.menuterraneus.objects.ShoppingListHome;
import com.belnero.prod.menuterraneus.objects.Son;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeParser {

    /**
     * The class holds no fields, so one instance can parse any number of responses.
     */
    public HomeParser() {
    }

    /**
     * Reads every home section from the "data" object and passes them to HomeObject in its
     * constructor order. The response must carry a "data" object, because home_object is used
     * below without a null check and the first optString on it would fail.
     */
    public HomeObject parseHome(JSONObject json) {

        // Every local here starts empty and is overwritten below, so none of these initial values
        // reaches the HomeObject.
        HomeObject home = null;
        JSONObject home_object = json.optJSONObject("data");
        String url = "";
        String user_id = "";
        String showhelp = "";
        Vector<Dish> dish_rows = null;
        String year = "";
        String month = "";
        String week = "";
        String day = "";
        Calendar calendar = null;
        String son_id = "";
        String menu_url = "";
        String school_id = "";
        ShoppingListHome shopping_list = null;
        String shopping_list_more_lbl = "";
        String exist_menu_next_week = "";
        Banner banner = null;
        NextMeal next_meal = null;
        Vector<NotificationObject> notifications = null;
        MenuMessages menu_messages = null;
        String lang = "";

        // optString yields an empty string when a key is missing, so absent scalar fields become
        // "" rather than causing an error.
        url = home_object.optString("url");
        user_id = home_object.optString("user_id");
        showhelp = home_object.optString("showhelp");

        // A missing or non-array "dish_rows" gives null here, and getDishRows turns that into an
        // empty vector.
        JSONArray dish_rows_array = home_object.optJSONArray("dish_rows");
        dish_rows = getDishRows(dish_rows_array);

        year = home_object.optString("year");
        month = home_object.optString("month");
        week = home_object.optString("week");
        day =  home_object.optString("day");


        // school_calendars is an object keyed per entry, not an array, so getSchoolCalendar walks
        // its keys instead of indexing.
        JSONObject school_calendars_object = home_object.optJSONObject("school_calendars");
        calendar = getSchoolCalendar (school_calendars_object);

        son_id = home_object.optString("son_id");
        menu_url = home_object.optString("menu_url");
        school_id = home_object.optString("school_id");

        // When the section is missing, getShoppingList still returns a list with empty fields and
        // no items.
        JSONObject shopping_list_object = home_object.optJSONObject("shopping_list");
        shopping_list = getShoppingList(shopping_list_object);

        shopping_list_more_lbl = home_object.optString("shopping_list_more_lbl");
        exist_menu_next_week = home_object.optString("exist_menu_next_week");

        // A missing banner becomes a Banner whose four fields are empty strings.
        JSONObject banner_object = home_object.optJSONObject("banner");
        banner = getBanner(banner_object);

        // A missing next_meal still yields a NextMeal with empty strings, an empty menu map and no
        // actions.
        JSONObject next_meal_object = home_object.optJSONObject("next_meal");
        next_meal = getNextMeal (next_meal_object);

        // Read as an array; a missing key gives an empty vector.
        JSONArray notifications_array = home_object.optJSONArray("notifications");
        notifications = getNotifications(notifications_array);

        // Read as an object whose entries are positional arrays; getMenuMessages decodes their
        // slots.
        JSONObject menu_messages_object = home_object.optJSONObject("menu_messages");
        menu_messages = getMenuMessages(menu_messages_object);

        // lang is read from the top level of the response, beside "data", not from inside it.
        lang = json.optString("lang");

        // Argument order must match the HomeObject constructor exactly. Most fields are plain
        // strings, so swapping two of them would compile and silently mislabel data.
        home = new HomeObject(url,  user_id,  showhelp,  dish_rows,  year,  month,  week,  day, calendar,  son_id,
                menu_url,  school_id,  shopping_list,  shopping_list_more_lbl,  exist_menu_next_week,  banner,  next_meal,
                notifications,  menu_messages, lang);

        return home;
    }

    /**
     * Builds one Dish per array element, in array order, and a null array yields an empty vector.
     * Every element must be a JSON object, because a non-object element makes optJSONObject return
     * null and the following optString call fails.
     */
    private Vector<Dish> getDishRows(JSONArray dish_rows_array) {

        Vector<Dish> dish_rows = new Vector<Dish>();

        if (dish_rows_array != null) {
            for (int i = 0; i < dish_rows_array.length(); i++) {

                JSONObject dish_object = dish_rows_array.optJSONObject(i);

                String id = "";
                String uuid = "";
                String registered = "";
                String updated = "";
                String name = "";
                String author = "";
                String cat1 = "";
                String cat2 = "";
                String cat3 = "";
                String cat4 = "";
                String description = "";
                Vector<Ingredient> ingredients = new Vector<Ingredient>();
                String img = "";
                String season = "";
                String validfor = "";
                String onlyweeks = "";
                String frequency = "";
                String active = "";
                String user_id = "";
                String favorite = "";
                String precooked = "";
                String dish_difficulty = "";
                String weight = "";
                String cat1_name = "";
                String cat2_name = "";
                String cat3_name = "";
                String cat4_name = "";
                String fileimg = "";
                String urlimg = "";
                String urlimgp = "";
                String urlicon = "";
                String urlview = "";

                id = dish_object.optString("id");
                uuid = dish_object.optString("uuid");
                registered = dish_object.optString("registered");
                updated = dish_object.optString("updated");
                name = dish_object.optString("name");
                author = dish_object.optString("author");
                cat1 = dish_object.optString("cat1");
                cat2 = dish_object.optString("cat2");
                cat3 = dish_object.optString("cat3");
                cat4 = dish_object.optString("cat4");
                description = dish_object.optString("description");

                // Nested ingredients go through getIngredients, so a dish without them gets an
                // empty vector instead of null.
                JSONArray ingredients_array = dish_object.optJSONArray("ingredients");
                ingredients = getIngredients(ingredients_array);

                img = dish_object.optString("img");
                season = dish_object.optString("season");
                validfor = dish_object.optString("validfor");
                onlyweeks = dish_object.optString("onlyweeks");
                frequency = dish_object.optString("frequency");
                active = dish_object.optString("active");
                user_id = dish_object.optString("user_id");
                favorite = dish_object.optString("favorite");
                precooked = dish_object.optString("precooked");
                dish_difficulty = dish_object.optString("dish_difficulty");
                weight = dish_object.optString("weight");
                cat1_name = dish_object.optString("cat1_name");
                cat2_name = dish_object.optString("cat2_name");
                cat3_name = dish_object.optString("cat3_name");
                cat4_name = dish_object.optString("cat4_name");
                fileimg = dish_object.optString("fileimg");
                urlimg = dish_object.optString("urlimg");
                urlimgp = dish_object.optString("urlimgp");
                urlicon = dish_object.optString("urlicon");
                urlview = dish_object.optString("urlview");

                // Dish takes 32 positional values. Ingredients sits twelfth, between description
                // and img, and the four category names follow weight, as the constructor expects.
                Dish dish = new Dish(id,  uuid,  registered,  updated, name, author, cat1, cat2, cat3, cat4, description, ingredients, img,
                        season,validfor,onlyweeks,frequency, active, user_id, favorite, precooked, dish_difficulty, weight, cat1_name, cat2_name, cat3_name, cat4_name, fileimg, urlimg,
                        urlimgp, urlicon, urlview);

                dish_rows.add(dish);
            }
        }
        return dish_rows;
    }

    /**
     * Maps each array element to an Ingredient, with the JSON key "ingredient" supplying the name.
     * A null array gives an empty vector, and each element must be an object, as in getDishRows.
     */
    private Vector<Ingredient> getIngredients (JSONArray ingredients_array) {

        Vector<Ingredient> ingredients = new Vector<Ingredient>();

        if (ingredients_array != null) {
            for (int i = 0; i < ingredients_array.length(); i++) {
                JSONObject ingredient_object = ingredients_array.optJSONObject(i);

                String quantity = ingredient_object.optString("quantity");
                String measure = ingredient_object.optString("measure");
                String ingredient_name = ingredient_object.optString("ingredient");
                String id = ingredient_object.optString("id");

                // The constructor takes id first, even though it is read last.
                Ingredient ingredient = new Ingredient (id, quantity,  measure,  ingredient_name );
                ingredients.add(ingredient);

            }

        }

        return ingredients;
    }

    /**
     * Builds one SchoolCalendar per top-level key and fills three lookup maps alongside: son id to
     * name, son name to son id, and son id to school id. Each top-level value must be an object,
     * since keys() is called on it without a check. A null input gives a Calendar with empty
     * collections and empty maps.
     */
    private Calendar getSchoolCalendar (JSONObject school_calendars_object) {

        Vector<SchoolCalendar> school_calendars = new Vector<SchoolCalendar>();
        HashMap<String, String> sons = new HashMap<String, String>();
        HashMap<String, String> sons_ids = new HashMap<String, String>();
        HashMap<String, String> schools_ids = new HashMap<String, String>();

        Son son;


        if (school_calendars_object != null) {
            Iterator<String> keys = school_calendars_object.keys(); // first level
            while(keys.hasNext()) {
                String key = keys.next();

                JSONObject object = school_calendars_object.optJSONObject(key);
                Iterator<String> object_keys = object.keys();

                // Reset for every entry, so a son or menu from the previous entry never carries
                // over. An entry without a "son" key produces a SchoolCalendar whose son is null.
                son = null;
                Vector<SchoolMenu> school_menu = new Vector<SchoolMenu>();

                while(object_keys.hasNext()) {

                    String object_key = object_keys.next();

                    // The "son" key holds the child, and every other key is treated as a block of
                    // menu days.
                    if (object_key.equals("son")) {
                        JSONObject son_object = object.optJSONObject(object_key);
                        son = getSon (son_object);
                        // getSon never returns null, so these puts always run. Two sons with the
                        // same name leave only the later one in sons_ids, while sons and
                        // schools_ids are keyed by id and overwrite only on a repeated id.
                        sons.put(son.getId(), son.getName());
                        sons_ids.put (son.getName(), son.getId());
                        schools_ids.put (son.getId(), son.getSchool_id());
                    }
                    else {
                        // Non-object values are skipped. If several non-son keys hold objects,
                        // each call replaces school_menu, so only the last one iterated is kept
                        // for this entry.
                        JSONObject school_menu_object = object.optJSONObject(object_key);
                        if (school_menu_object != null) {
                            school_menu = getSchoolMenu(school_menu_object);
                        }
                    }
                }

                SchoolCalendar school_calendar = new SchoolCalendar (son, school_menu);
                school_calendars.add(school_calendar);
            }
        }

        return new Calendar (school_calendars, sons, sons_ids, schools_ids);
    }

    /**
     * Always returns a Son. A null object gives one built from the empty-string defaults, which
     * keeps the map updates in getSchoolCalendar from meeting a null son.
     */
    private Son getSon (JSONObject son_object) {

        Son son;
        String id = "";
        String registered = "";
        String updated = "";
        String uuid = "";
        String name = "";
        String app = "";
        String parent1_id = "";
        String parent2_id = "";
        String email = "";
        String school_id = "";
        String birth = "";
        String school_level = "";
        String sex = "";

        if (son_object != null) {
            id = son_object.optString("id");
            registered = son_object.optString("registered");
            updated = son_object.optString("updated");
            uuid = son_object.optString("uuid");
            name = son_object.optString("name");
            app = son_object.optString("app");
            parent1_id = son_object.optString("parent1_id");
            parent2_id = son_object.optString("parent2_id");
            email = son_object.optString("email");
            school_id = son_object.optString("school_id");
            birth = son_object.optString("birth");
            school_level = son_object.optString("school_level");
            sex = son_object.optString("sex");

            son = new Son (id,  registered,  updated,  uuid,  name,
                    app,  parent1_id,  parent2_id,  email,  school_id,
                    birth,  school_level,  sex);
        }
        else {
            son = new Son (id,  registered,  updated,  uuid,  name,
                    app,  parent1_id,  parent2_id,  email,  school_id,
                    birth,  school_level,  sex);
        }

        return son;
    }

    /**
     * Collects the values of the menu object as SchoolMenu entries and discards their keys, so
     * entries follow the order the JSONObject iterator yields. Each value must be an object,
     * because optJSONObject returns null otherwise and the next optString fails.
     */
    private Vector<SchoolMenu> getSchoolMenu(JSONObject school_menu_object) {

        Vector<SchoolMenu> school_menu = new Vector<SchoolMenu>();

        if (school_menu_object != null) {
            Iterator<String> keys = school_menu_object.keys();
            while(keys.hasNext()) {

                String key = keys.next();
                String id = "";
                String school_id = "";
                String cday = "";
                String dish_1 = "";
                String dish_2 = "";
                String dish_3 = "";
                String dish_1_cat2 = "";
                String dish_1_cat3 = "";
                String dish_1_cat4 = "";
                String dish_2_cat2 = "";
                String dish_2_cat3 = "";
                String dish_2_cat4 = "";
                String dish_3_cat2 = "";
                String dish_3_cat3 = "";
                String dish_3_cat4 = "";
                String isholiday = "";
                String fully_filled = "";
                String validated = "";
                String user_id = "";
                String school_level = "";

                JSONObject object = school_menu_object.optJSONObject(key);
                id = object.optString("id");
                school_id = object.optString("school_id");
                cday = object.optString("cday");
                dish_1 = object.optString("dish_1");
                dish_2 = object.optString("dish_2");
                dish_3 = object.optString("dish_3");
                dish_1_cat2 = object.optString("dish_1_cat2");
                dish_1_cat3 = object.optString("dish_1_cat3");
                dish_1_cat4 = object.optString("dish_1_cat4");
                dish_2_cat2 = object.optString("dish_2_cat2");
                dish_2_cat3 = object.optString("dish_2_cat3");
                dish_2_cat4 = object.optString("dish_2_cat4");
                dish_3_cat2 = object.optString("dish_3_cat2");
                dish_3_cat3 = object.optString("dish_3_cat3");
                dish_3_cat4 = object.optString("dish_3_cat4");
                isholiday = object.optString("isholiday");
                fully_filled = object.optString("fully_filled");
                validated = object.optString("validated");
                user_id = object.optString("user_id");
                school_level = object.optString("school_level");

                // SchoolMenu takes twenty positional values: the three dishes, then the cat2 to
                // cat4 fields of dish 1, dish 2 and dish 3 in turn, then the flags and owner
                // fields.
                SchoolMenu menu = new SchoolMenu(id, school_id, cday, dish_1, dish_2, dish_3, dish_1_cat2, dish_1_cat3, dish_1_cat4,
                        dish_2_cat2, dish_2_cat3, dish_2_cat4, dish_3_cat2, dish_3_cat3, dish_3_cat4, isholiday, fully_filled, validated,
                        user_id, school_level);

                school_menu.add(menu);
            }
        }
        return school_menu;
    }

    /**
     * Always returns a ShoppingListHome. With no object, all its strings are empty and it holds an
     * empty item vector, so callers can iterate the items without a null check.
     */
    private ShoppingListHome getShoppingList (JSONObject shopping_list_object) {
        ShoppingListHome shopping_list;
        String id = "";
        String start_date = "";
        String end_date = "";
        String updated_at = "";
        String updated_by = "";
        String last_menu_updated = "";
        String user_id = "";
        Vector<ShoppingItem> items;

        if (shopping_list_object != null) {
            id = shopping_list_object.optString("id");
            start_date = shopping_list_object.optString("start_date");
            end_date = shopping_list_object.optString("end_date");
            updated_at = shopping_list_object.optString("updated_at");
            updated_by = shopping_list_object.optString("updated_by");
            last_menu_updated = shopping_list_object.optString("last_menu_updated");
            user_id = shopping_list_object.optString("user_id");

            // items is an object keyed per item, not an array; getItems treats a missing one as
            // empty.
            JSONObject items_object = shopping_list_object.optJSONObject("items");
            items = getItems (items_object);

            shopping_list = new ShoppingListHome (id, start_date, end_date, updated_at, updated_by, last_menu_updated, user_id, items);
        }
        else {
            items = new Vector<ShoppingItem>();
            shopping_list = new ShoppingListHome (id, start_date, end_date, updated_at, updated_by, last_menu_updated, user_id, items);
        }

        return shopping_list;
    }

    /**
     * Turns each entry of the items object into a ShoppingItem. Every value other than the skipped
     * counter key must be an object, or the optString calls below fail.
     */
    private Vector<ShoppingItem> getItems(JSONObject items_object) {
        Vector<ShoppingItem> items = new Vector<ShoppingItem>();

        if (items_object != null) {
            Iterator<String> keys = items_object.keys();
            while(keys.hasNext()) {

                String key = keys.next();

                // A key containing "num_more_items" is skipped instead of being parsed as an item.
                // The test is a substring match, so any key that merely includes that text is
                // skipped as well.
                if (key.contains("num_more_items"))
                    continue;

                JSONObject item_object = items_object.optJSONObject(key);


                String id = "";
                String from_menu = "";
                String from_category = "";
                String purchased = "";
                String removed = "";
                String user_ingredient = "";
                String precooked = "";
                String comment = "";
                String updated_at = "";
                String common_ingredient="";
                ShoppingIngredient ingredient;

                id = item_object.optString("id");
                from_menu = item_object.optString("from_menu");
                from_category = item_object.optString("from_category");
                purchased = item_object.optString("purchased");
                removed = item_object.optString("removed");
                user_ingredient = item_object.optString("user_ingredient");
                precooked = item_object.optString("precooked");
                comment = item_object.optString("comment");
                updated_at = item_object.optString("updated_at");
                common_ingredient = item_object.optString("common_ingredient");

                JSONObject ingredient_object = item_object.optJSONObject("ingredient");
                ingredient = getIngredient(ingredient_object);

                // common_ingredient is passed before precooked, unlike the order the fields are
                // read in, because the ShoppingItem constructor order is what counts.
                ShoppingItem item = new ShoppingItem(id, from_menu, from_category, purchased, removed, user_ingredient, common_ingredient, precooked, comment, updated_at, ingredient);
                items.add(item);
            }
        }

        return items;
    }

    /**
     * Always returns a ShoppingIngredient, with empty strings when the object is missing. Both
     * branches pass null as the fifth constructor argument.
     */
    private ShoppingIngredient getIngredient (JSONObject ingredient_object) {
        ShoppingIngredient ingredient;

        if (ingredient_object != null) {
            String id = "";
            String name = "";
            String section = "";
            String importance = "";

            id = ingredient_object.optString("id");
            name = ingredient_object.optString("name");
            section = ingredient_object.optString("section");
            importance = ingredient_object.optString("importance");

            ingredient = new ShoppingIngredient(id,  name, section,  importance, null);
        }
        else {
            ingredient = new ShoppingIngredient("", "", "",  "", null);
        }

        return ingredient;
    }

    /**
     * Never returns null; a missing banner object maps to four empty strings.
     */
    private Banner getBanner (JSONObject banner_object) {
        Banner banner;

        if (banner_object != null) {
            String title = "";
            String description = "";
            String image_url = "";
            String url = "";

            title = banner_object.optString("title");
            description = banner_object.optString("description");
            image_url = banner_object.optString("image_url");
            url = banner_object.optString("url");

            banner = new Banner(title,  description,  image_url, url);

        }
        else
            banner = new Banner("",  "",  "", "");

        return banner;
    }

    /**
     * Always returns a NextMeal whose menu map and actions vector are non-null. They stay empty
     * when the object, or its "menu" or "actions" entry, is missing.
     */
    private NextMeal getNextMeal (JSONObject next_meal_object) {
        NextMeal next_meal;

        String type = "";
        String title = "";
        String out_lbl = "";
        String empty = "";
        String title_inside = "";
        String dinner_pu = "";
        String lunch_pu = "";
        Vector<Action> actions = new Vector<Action>();
        HashMap<String, NextMenu> menu = new HashMap<String, NextMenu> ();


        if (next_meal_object != null) {

            type = next_meal_object.optString("type");
            title = next_meal_object.optString("title");
            out_lbl = next_meal_object.optString("out_lbl");
            empty = next_meal_object.optString("empty");
            title_inside = next_meal_object.optString("title_inside");
            dinner_pu = next_meal_object.optString("dinner_pu");
            lunch_pu = next_meal_object.optString("lunch_pu");

            // optJSONObject returns null for a missing or non-object "menu", and getNextMenu calls
            // keys() without its own check, so this guard keeps the default empty map in that
            // case.
            JSONObject menu_object = next_meal_object.optJSONObject("menu");
            if (menu_object != null)
                menu = getNextMenu(menu_object);

            JSONArray actions_array = next_meal_object.optJSONArray("actions");
            if (actions_array != null)
                actions = getActions(actions_array);

            next_meal = new NextMeal(type, title, out_lbl, empty, title_inside, menu, actions, dinner_pu, lunch_pu);

        }
        else {
            actions = new Vector<Action>();
            next_meal = new NextMeal(type, title, out_lbl, empty, title_inside, menu, actions, dinner_pu, lunch_pu);
        }

        return next_meal;
    }

    /**
     * Keeps the JSON keys as map keys, so lookups use exactly the keys found in the response. The
     * caller must pass a non-null object, and each value must be an object, or the optString calls
     * fail.
     */
    private HashMap<String, NextMenu> getNextMenu (JSONObject menu_object) {

        HashMap<String, NextMenu> next_menu = new HashMap<String, NextMenu>();
        Iterator<String> keys = menu_object.keys();
        while(keys.hasNext()) {

            String key = keys.next();
            JSONObject object = menu_object.optJSONObject(key);

            String name = "";
            String cat = "";
            String img = "";

            name = object.optString("name");
            cat = object.optString("cat");
            img = object.optString("img");

            NextMenu nextMenu = new NextMenu (name, cat, img);
            next_menu.put(key, nextMenu);
        }

        return next_menu;
    }

    /**
     * The JSON key "class" is stored as class_tag. The three locals live outside the loop but are
     * reassigned on every pass, so no value leaks from one element to the next.
     */
    private Vector<Action> getActions (JSONArray actions_array) {
        Vector<Action> actions = new Vector<Action>();
        String url = "";
        String name = "";
        String class_tag = "";

        if (actions_array != null) {
            for (int i = 0; i < actions_array.length(); i++) {
                JSONObject action_object = actions_array.optJSONObject(i);

                url = action_object.optString("url");
                name = action_object.optString("name");
                class_tag = action_object.optString("class");

                Action action = new Action (url, name, class_tag);
                actions.add(action);
            }
        }

        return actions;
    }

    /**
     * Produces one NotificationObject per element, in array order. A null array gives an empty
     * vector, and each element must be an object.
     */
    private Vector<NotificationObject> getNotifications (JSONArray notifications_array) {
        Vector<NotificationObject> notifications = new Vector<NotificationObject>();
        String title = "";
        String description = "";

        if (notifications_array != null) {
            for (int i = 0; i < notifications_array.length(); i++) {
                JSONObject notification_object = notifications_array.optJSONObject(i);

                title = notification_object.optString("title");
                description = notification_object.optString("description");

                NotificationObject notificacion = new NotificationObject(title, description);
                notifications.add(notificacion);
            }
        }

        return notifications;
    }

    /**
     * Decodes positional arrays in which each message section is a JSON array whose slots hold a
     * title, a message and lists of action buttons. Out-of-range slots give empty strings from
     * optString and null from optJSONArray, so short arrays leave the matching fields empty
     * instead of failing.
     */
    private MenuMessages getMenuMessages (JSONObject menu_messages_object) {
        MenuMessages menu_messages;

        String empty_menu_title = "";
        Vector<ActionButton> empty_menu_actions = new Vector<ActionButton>();

        String familiar_menu_title = "";
        String familiar_menu_message = "";
        String school_menu_message = "";

        Vector<ActionButton> familiar_menu_actions = new Vector<ActionButton>();
        Vector<ActionButton> school_menu_actions = new Vector<ActionButton>();
        String adminview = "";


        if (menu_messages_object != null) {

            // The empty_menu layout puts the title in slot 0 and the array of button objects in
            // slot 1.
            JSONArray empty_menu_array = menu_messages_object.optJSONArray("empty_menu");
            if (empty_menu_array != null) {

                empty_menu_title = empty_menu_array.optString(0);

                JSONArray empty_menu_actions_array = empty_menu_array.optJSONArray(1);

                if (empty_menu_actions_array != null) {

                    for (int i = 0; i < empty_menu_actions_array.length(); i++) {

                        String name = "";
                        String class_tag = "";
                        String action_tag = "";

                        JSONObject empty_menu_action = empty_menu_actions_array.optJSONObject(i);

                        // Each button entry must be an object, whose name, class and action keys
                        // fill the ActionButton.
                        name = empty_menu_action.optString("name");
                        class_tag = empty_menu_action.optString("class");
                        action_tag = empty_menu_action.optString("action");

                        ActionButton action = new ActionButton(name, class_tag, action_tag);
                        empty_menu_actions.add(action);
                    }
                }
            }

            JSONArray familiar_menu_array = menu_messages_object.optJSONArray("familiar_menu");

            if (familiar_menu_array != null) {
                // A length above 3 selects the long layout: 0 title, 1 school message, 2 school
                // buttons, 3 familiar message, 4 familiar buttons. For example, with exactly 4
                // elements slot 4 is out of range, so the familiar button list stays empty.
                if (familiar_menu_array.length() > 3) {

                    familiar_menu_title = familiar_menu_array.optString(0);
                    school_menu_message = familiar_menu_array.optString(1);

                    JSONArray school_menu_actions_array = familiar_menu_array.optJSONArray(2);
                    if (school_menu_actions_array != null) {

                        for (int i = 0; i < school_menu_actions_array.length(); i++) {

                            String name = "";
                            String class_tag = "";
                            String action_tag = "";

                            JSONObject school_menu_action = school_menu_actions_array.optJSONObject(i);
                            name = school_menu_action.optString("name");
                            class_tag = school_menu_action.optString("class");
                            action_tag = school_menu_action.optString("action");

                            ActionButton action = new ActionButton(name, class_tag, action_tag);
                            school_menu_actions.add(action);
                        }
                    }

                    familiar_menu_message = familiar_menu_array.optString(3);

                    JSONArray familiar_menu_actions_array = familiar_menu_array.optJSONArray(4);

                    if (familiar_menu_actions_array != null) {

                        for (int i = 0; i < familiar_menu_actions_array.length(); i++) {

                            String name = "";
                            String class_tag = "";
                            String action_tag = "";

                            JSONObject familiar_menu_action = familiar_menu_actions_array.optJSONObject(i);
                            name = familiar_menu_action.optString("name");
                            class_tag = familiar_menu_action.optString("class");
                            action_tag = familiar_menu_action.optString("action");

                            ActionButton action = new ActionButton(name, class_tag, action_tag);
                            familiar_menu_actions.add(action);
                        }
                    }
                }
                else {
                    // This short layout applies for length 3 or less, and here slot 2 holds the
                    // familiar buttons, not the school ones. For example, [title, message,
                    // buttons] fills the title, the school message and familiar_menu_actions,
                    // while school_menu_actions and familiar_menu_message stay empty.
                    familiar_menu_title = familiar_menu_array.optString(0);
                    school_menu_message = familiar_menu_array.optString(1);

                    JSONArray familiar_menu_actions_array = familiar_menu_array.optJSONArray(2);
                    if (familiar_menu_actions_array != null) {

                        for (int i = 0; i < familiar_menu_actions_array.length(); i++) {

                            String name = "";
                            String class_tag = "";
                            String action_tag = "";

                            JSONObject familiar_menu_action = familiar_menu_actions_array.optJSONObject(i);
                            name = familiar_menu_action.optString("name");
                            class_tag = familiar_menu_action.optString("class");
                            action_tag  = familiar_menu_action.optString("action");

                            ActionButton action = new ActionButton(name, class_tag, action_tag);
                            familiar_menu_actions.add(action);
                        }
                    }
                }
            }

            // adminview is read only when the menu_messages object exists; otherwise it stays
            // empty.
            adminview = menu_messages_object.optString("adminview");

            // The order is school message, school buttons, familiar message, familiar buttons,
            // matching the MenuMessages constructor.
            menu_messages = new MenuMessages (empty_menu_title, empty_menu_actions,familiar_menu_title,
                    school_menu_message, school_menu_actions,familiar_menu_message, familiar_menu_actions,adminview);

        }
        else {
            // One empty vector is passed for all three button lists, so the resulting object holds
            // the same instance in all three places.
            Vector<ActionButton> actions = new Vector<ActionButton> ();
            menu_messages = new MenuMessages (empty_menu_title, actions,familiar_menu_title,
                    school_menu_message, actions,familiar_menu_message, actions,adminview);
        }

        return menu_messages;
    }
}
