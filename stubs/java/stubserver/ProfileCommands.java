/*
 * Part of the stand-in for the app's backend (stubs/): the profile area's commands (own data,
 * menu options, partner, sons, school catalogue, password). See StubServer for the extension API.
 *
 * Per user state:
 *   u.area("menu_options")  Map<String,String>, keys = the u,26 params (cooking_skills, activity,
 *                           weekdays_menu, pu_weekdays, 1_comida..7_comida, 1_cena..7_cena); an
 *                           absent key = no preference (u,4 then shows Alto / normal diet / "Si").
 *   u.area("sons")          List<Map<String,String>>, keys = the s,4 params + "id"; school_id "0"
 *                           when the son has no school, school_id_name the school's name.
 *   u.area("profile")       Map<String,String>: default_son_id, no_sons, couple_name, couple_email,
 *                           updated (ms of the last profile change, answered by u,20).
 * Replies: {"status":{"code":"OK"|"ERROR","status","warning","msgerr"}} (HTTP 200 also for
 * warnings: the app's handlers read them). A request without a valid session gets the warning
 * "session ended" (u,4: HTTP 401, so the app shows "not available" and closes the screen).
 */
package stubserver;

import static stubserver.StubServer.arr;
import static stubserver.StubServer.obj;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Store.School;
import stubserver.Store.User;

final class ProfileCommands {
	private ProfileCommands() {
	}

	static final String SESSION_ENDED = "Tu sesi\u00f3n ha caducado. Vuelve a entrar.";

	static void register(final StubServer s) {
		final Store st = s.state();

		// t3=u,20: the stamp of the last profile change
		s.command("u,20", r -> {
			User u = s.userFor(r);
			return obj("data", obj("updated", u == null ? "" : Store.stamp(updated(u))));
		});

		// t3=u,4: the whole profile
		s.command("u,4", r -> {
			User u = s.userFor(r);
			if (u == null)
				return Reply.error(401, SESSION_ENDED);
			Map<String, String> options = options(u);
			Map<String, String> profile = profile(u);
			JSONArray lunch = new JSONArray(), dinner = new JSONArray();
			for (int day = 1; day <= 7; day++) {
				lunch.put("1".equals(options.get(day + "_comida")) ? "1" : "");
				dinner.put("1".equals(options.get(day + "_cena")) ? "1" : "");
			}
			JSONArray rows = new JSONArray();
			for (Map<String, String> son : Menus.sons(u))
				rows.put(sonJson(son));
			JSONObject countries = obj("", st.countryPrompt);
			for (Map.Entry<String, String> country : st.countries.entrySet())
				countries.put(country.getKey(), country.getValue());
			JSONObject data = obj("name", u.name, "birth", u.birth, "email", u.email, "cp", u.cp, "country",
					u.country, "lang", u.lang, "cooking_skills", option(options, "cooking_skills", "Alto"), "activity",
					option(options, "activity", "1"), "weekdays_menu", option(options, "weekdays_menu", "Si"),
					"pu_weekdays_menu", obj("lunch", lunch, "dinner", dinner, "PU", option(options, "pu_weekdays", "0")),
					"son_rows", rows, "default_son_id", option(profile, "default_son_id", ""), "no_sons",
					option(profile, "no_sons", "0"), "formparams", obj("country", obj("values", countries)));
			if (!option(profile, "couple_email", "").isEmpty())
				data.put("couple", obj("name", profile.get("couple_name"), "email", profile.get("couple_email")));
			return obj("data", data);
		});

		// t3=u,5: own data (name, email, birth yyyy-MM-dd, cp, country; weekdays_menu when sent)
		s.command("u,5", r -> {
			User u = s.userFor(r);
			if (u == null)
				return withLang(error(SESSION_ENDED), r.text("lang"));
			String name = r.text("name"), email = r.text("email"), cp = r.text("cp"), country = r.text("country");
			String birth = r.text("birth");
			User other = st.userByEmail(email);
			String problem = name.isEmpty() ? "Escribe tu nombre."
					: email.indexOf('@') < 0 ? "El email no es v\u00e1lido."
					: other != null && other != u ? "Ya existe una cuenta con el email " + email + "."
					: cp.isEmpty() ? "Escribe tu c\u00f3digo postal."
					: !st.countries.containsKey(country) ? "Selecciona tu pa\u00eds."
					: !birth.isEmpty() && !pastDate(birth) ? "La fecha de nacimiento no es v\u00e1lida." : null;
			if (problem != null)
				return withLang(error(problem), u.lang);
			u.name = name;
			u.email = email;
			u.cp = cp;
			u.country = country;
			u.birth = birth;
			if (r.text("weekdays_menu").equals("Si") || r.text("weekdays_menu").equals("No"))
				options(u).put("weekdays_menu", r.text("weekdays_menu"));
			touch(u);
			return withLang(ok("Tus datos se han guardado correctamente."), u.lang);
		});

		// t3=u,26: menu options (cooking_skills, activity, weekdays_menu, pu_weekdays [, N_comida, N_cena])
		s.command("u,26", r -> {
			User u = s.userFor(r);
			if (u == null)
				return withLang(error(SESSION_ENDED), r.text("lang"));
			String skills = r.text("cooking_skills"), activity = r.text("activity"), weekdays = r.text("weekdays_menu");
			String pu = r.text("pu_weekdays");
			if (!skills.equals("Basico") && !skills.equals("Alto") || !activity.matches("[012]")
					|| !weekdays.equals("Si") && !weekdays.equals("No") || !pu.matches("[01]"))
				return withLang(error("Opciones del men\u00fa no v\u00e1lidas."), u.lang);
			Map<String, String> options = options(u);
			options.put("cooking_skills", skills);
			options.put("activity", activity);
			options.put("weekdays_menu", weekdays);
			options.put("pu_weekdays", pu);
			for (int day = 1; day <= 7 && pu.equals("1"); day++)
				for (String meal : new String[] { "_comida", "_cena" })
					options.put(day + meal, "1".equals(r.text(day + meal)) ? "1" : "0");
			touch(u);
			return withLang(ok("Opciones del men\u00fa guardadas correctamente."), u.lang);
		});

		// t3=u,9: invite the partner (invite_name, invite_email)
		s.command("u,9", r -> {
			User u = s.userFor(r);
			if (u == null)
				return error(SESSION_ENDED);
			String name = r.text("invite_name"), email = r.text("invite_email");
			if (name.isEmpty() || email.indexOf('@') < 0)
				return error("Escribe el nombre y el email de tu pareja.");
			if (email.equalsIgnoreCase(u.email))
				return error("El email de tu pareja no puede ser el tuyo.");
			profile(u).put("couple_name", name);
			profile(u).put("couple_email", email);
			touch(u);
			return ok("Hemos enviado la invitaci\u00f3n a " + email + ".");
		});

		// t3=u,11: remove the partner
		s.command("u,11", r -> {
			User u = s.userFor(r);
			if (u == null)
				return error(SESSION_ENDED);
			if (option(profile(u), "couple_email", "").isEmpty())
				return error("No tienes pareja en tu perfil.");
			profile(u).remove("couple_name");
			profile(u).remove("couple_email");
			touch(u);
			return ok("Pareja eliminada correctamente.");
		});

		// POST t3=u,15: cpass, pass1, pass2
		s.command("u,15", r -> {
			User u = s.userFor(r);
			if (u == null)
				return error(SESSION_ENDED);
			String pass1 = r.param("pass1", "");
			if (!u.pass.equals(r.param("cpass", "")))
				return error("La contrase\u00f1a actual no es correcta.");
			if (!pass1.equals(r.param("pass2", "")))
				return error("Las contrase\u00f1as nuevas no coinciden.");
			if (pass1.trim().length() < 6)
				return error("La contrase\u00f1a debe tener al menos 6 caracteres.");
			u.pass = pass1;
			return ok("Contrase\u00f1a cambiada correctamente.");
		});

		// t3=u,16: son_id becomes the default son
		s.command("u,16", r -> {
			User u = s.userFor(r);
			if (u == null)
				return error(SESSION_ENDED);
			if (son(u, r.text("son_id")) == null)
				return error("No se ha encontrado el hijo.");
			profile(u).put("default_son_id", r.text("son_id"));
			touch(u);
			return ok("Hijo por defecto cambiado correctamente.");
		});

		// t3=u,21: no_sons "1" (the user has no children) or "0"
		s.command("u,21", r -> {
			User u = s.userFor(r);
			if (u == null)
				return error(SESSION_ENDED);
			String flag = r.text("no_sons");
			if (!flag.equals("1") && !flag.equals("0"))
				return error("Valor no v\u00e1lido.");
			if (flag.equals("1") && !Menus.sons(u).isEmpty())
				return error("Tienes hijos en tu perfil.");
			profile(u).put("no_sons", flag);
			touch(u);
			return ok(flag.equals("1") ? "Guardado: no tienes hijos." : "Guardado: tienes hijos.");
		});

		// t3=c,12&sf_province=: the province's localities {"1":"Madrid",...}
		s.command("c,12", r -> {
			JSONObject data = new JSONObject();
			List<String> localities = st.provinces.get(r.text("sf_province"));
			for (int i = 0; localities != null && i < localities.size(); i++)
				data.put(Integer.toString(i + 1), localities.get(i));
			return obj("data", data);
		});

		// t3=c,13&sf_province=[&sf_locality=<name>][&sf_stype=<type>]: schools [[id, name], ...]
		s.command("c,13", r -> {
			JSONArray data = new JSONArray();
			for (School school : st.schools)
				if (school.province.equals(r.text("sf_province"))
						&& (r.text("sf_locality").isEmpty() || school.locality.equals(r.text("sf_locality")))
						&& (r.text("sf_stype").isEmpty() || school.type.equals(r.text("sf_stype"))))
					data.put(arr(school.id, school.name));
			return obj("data", data);
		});

		// t3=s,4: add a son (name, birth, school_id, school_id_name, school_level, lunch_at_home)
		s.command("s,4", r -> {
			User u = s.userFor(r);
			if (u == null)
				return error(SESSION_ENDED);
			Map<String, String> son = new LinkedHashMap<String, String>();
			String problem = fillSon(st, son, r);
			if (problem != null)
				return error(problem);
			son.put("id", st.nextId("son"));
			Menus.sons(u).add(son);
			if (option(profile(u), "default_son_id", "").isEmpty())
				profile(u).put("default_son_id", son.get("id"));
			profile(u).put("no_sons", "0");
			touch(u);
			return obj("status", status("OK", "Hijo a\u00f1adido correctamente.", ""), "data",
					obj("son_rows", arr(sonJson(son))));
		});

		// t3=s,5: update the son of id (same params as s,4)
		s.command("s,5", r -> {
			User u = s.userFor(r);
			if (u == null)
				return error(SESSION_ENDED);
			Map<String, String> son = son(u, r.text("id"));
			if (son == null)
				return error("No se ha encontrado el hijo.");
			Map<String, String> changed = new LinkedHashMap<String, String>(son);
			String problem = fillSon(st, changed, r);
			if (problem != null)
				return error(problem);
			son.putAll(changed);
			touch(u);
			return obj("status", status("OK", "Hijo actualizado correctamente.", ""), "data",
					obj("son_rows", arr(sonJson(son))));
		});

		// t3=s,6&id=: delete a son
		s.command("s,6", r -> {
			User u = s.userFor(r);
			if (u == null)
				return error(SESSION_ENDED);
			Map<String, String> son = son(u, r.text("id"));
			if (son == null)
				return error("No se ha encontrado el hijo.");
			Menus.sons(u).remove(son);
			Menus.uploaded(u).remove(son.get("id"));
			if (son.get("id").equals(profile(u).get("default_son_id")))
				profile(u).put("default_son_id", Menus.sons(u).isEmpty() ? "" : Menus.sons(u).get(0).get("id"));
			touch(u);
			return ok("Hijo eliminado correctamente.");
		});
	}

	/** Checks the s,4/s,5 params and writes them into son; the problem's text, or null. */
	private static String fillSon(Store st, Map<String, String> son, Request r) {
		boolean atHome = r.text("lunch_at_home").equals("1");
		String schoolId = r.text("school_id");
		School school = null;
		for (School each : st.schools)
			if (each.id.equals(schoolId))
				school = each;
		if (r.text("name").isEmpty())
			return "Escribe el nombre de tu hijo.";
		if (!pastDate(r.text("birth")))
			return "La fecha de nacimiento no es v\u00e1lida.";
		if (school == null && !atHome)
			return "Elige el colegio de tu hijo.";
		if (!r.text("school_level").matches("\\d+"))
			return "Elige el curso de tu hijo.";
		son.put("name", r.text("name"));
		son.put("birth", r.text("birth"));
		son.put("school_id", school == null ? "0" : school.id);
		son.put("school_id_name", school == null ? "" : school.name);
		son.put("school_level", r.text("school_level"));
		son.put("lunch_at_home", atHome ? "1" : "0");
		return null;
	}

	private static JSONObject sonJson(Map<String, String> son) {
		return obj("id", son.get("id"), "name", son.get("name"), "birth", son.get("birth"), "school_id",
				son.get("school_id"), "school_name", son.get("school_id_name"), "school_level",
				son.get("school_level"), "lunch_at_home", son.get("lunch_at_home"));
	}

	/** A date yyyy-MM-dd not after today. */
	private static boolean pastDate(String text) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		format.setLenient(false);
		try {
			Date date = format.parse(text);
			return text.length() == 10 && !date.after(new Date());
		} catch (ParseException e) {
			return false;
		}
	}

	static Map<String, String> options(User u) {
		return u.area("menu_options", LinkedHashMap::new);
	}

	static Map<String, String> profile(User u) {
		return u.area("profile", LinkedHashMap::new);
	}

	private static Map<String, String> son(User u, String id) {
		for (Map<String, String> son : Menus.sons(u))
			if (son.get("id").equals(id))
				return son;
		return null;
	}

	private static String option(Map<String, String> map, String key, String absent) {
		String value = map.get(key);
		return value == null ? absent : value;
	}

	/** ms of the last profile change; the first time asked, now. */
	private static long updated(User u) {
		if (!profile(u).containsKey("updated"))
			touch(u);
		return Long.parseLong(profile(u).get("updated"));
	}

	private static void touch(User u) {
		profile(u).put("updated", Long.toString(System.currentTimeMillis()));
	}

	private static JSONObject status(String code, String message, String error) {
		return obj("code", code, "status", message, "warning", error, "msgerr", error);
	}

	private static JSONObject ok(String message) {
		return obj("status", status("OK", message, ""));
	}

	private static JSONObject error(String message) {
		JSONObject status = status("ERROR", message, message);
		return obj("status", status);
	}

	/** u,5 and u,26 replies carry data.lang (the user's language; the app switches when it differs). */
	private static JSONObject withLang(JSONObject reply, String lang) throws org.json.JSONException {
		reply.put("data", obj("lang", lang));
		return reply;
	}
}
