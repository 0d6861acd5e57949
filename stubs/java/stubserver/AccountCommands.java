/*
 * Part of the stand-in for the app's backend (stubs/): accounts, sessions, versions and push
 * campaigns (login, register, Facebook sign-in, password reminder, contact).
 *
 * Facebook sign-in, POST /facebook_auth (email, name, country, cp, fbtk, birthday dd-MM-yyyy,
 * fb_app_key = md5(fbtk)):
 *   - a known email logs in: the same reply as login,
 *     {"success":"true","user":{"cmd_app","name","id","email","lang"}};
 *   - an unknown email with country and cp creates a Facebook user and logs it in (same reply);
 *   - an unknown email without country or cp answers {"success":"false","need_country":"true"}
 *     (the app then asks for them and sends the call again);
 *   - a missing email or a wrong fb_app_key: {"success":"false","error":{"login":"<msg>"}}.
 */
package stubserver;

import static stubserver.StubServer.obj;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Store.Campaign;
import stubserver.Store.User;

final class AccountCommands {
	private AccountCommands() {
	}

	static void register(final StubServer s) {
		final Store st = s.state();

		// POST /api with api-auth=login: email, pass, app-key-emp = md5(email:pass), lang
		s.command(StubServer.LOGIN, r -> {
			String email = r.param("email", "");
			String pass = r.param("pass", "");
			if (!StubServer.md5(email + ":" + pass).equalsIgnoreCase(r.text("app-key-emp")))
				return loginError("Clave de aplicaci\u00f3n no v\u00e1lida.");
			User user = st.userByEmail(email);
			if (user == null || user.pass.isEmpty() || !user.pass.equals(pass))
				return loginError("Email o contrase\u00f1a incorrectos.");
			if (user.lang.isEmpty() && !r.text("lang").isEmpty())
				user.lang = r.text("lang");
			return loggedIn(st, user);
		});

		s.route("/facebook_auth", r -> {
			String email = r.text("email");
			String token = r.param("fbtk", "");
			if (token.isEmpty() || !StubServer.md5(token).equalsIgnoreCase(r.text("fb_app_key")))
				return loginError("Clave de Facebook no v\u00e1lida.");
			if (email.isEmpty() || email.indexOf('@') < 0)
				return loginError("Tu cuenta de Facebook no tiene email.");
			User user = st.userByEmail(email);
			if (user == null) {
				String country = r.text("country");
				String cp = r.text("cp");
				if (country.isEmpty() || cp.isEmpty())
					return obj("success", "false", "need_country", "true");
				user = st.addUser(r.text("name"), email, "", country, cp, birthFromFacebook(r.text("birthday")));
			}
			user.facebook = true;
			return loggedIn(st, user);
		});

		// GET t3=u,1: the registration form's country list, with a "" prompt entry
		s.command("u,1", r -> {
			JSONObject values = obj("", st.countryPrompt);
			for (Map.Entry<String, String> country : st.countries.entrySet())
				values.put(country.getKey(), country.getValue());
			return obj("data", obj("formparams", obj("country", obj("values", values))));
		});

		// POST t3=u,2: name, pass, email, cp, country, legal, active, app-key-emp, [birth yyyy-MM-dd]
		s.command("u,2", r -> {
			String name = r.text("name");
			String pass = r.param("pass", "");
			String email = r.text("email");
			String country = r.text("country");
			String cp = r.text("cp");
			String password = "", emailError = "", cpError = "", legal = "";
			if (pass.trim().length() < 6)
				password = "La contrase\u00f1a debe tener al menos 6 caracteres.";
			else if (r.has("app-key-emp")
					&& !StubServer.md5(r.param("email", "") + ":" + pass).equalsIgnoreCase(r.text("app-key-emp")))
				password = "Clave de aplicaci\u00f3n no v\u00e1lida.";
			if (email.isEmpty() || email.indexOf('@') < 0)
				emailError = "El email no es v\u00e1lido.";
			else if (st.userByEmail(email) != null)
				emailError = "Ya existe una cuenta con el email " + email + ".";
			if (country.equals("ES") && cp.isEmpty())
				cpError = "El c\u00f3digo postal es obligatorio en Espa\u00f1a.";
			else if (!country.isEmpty() && !st.countries.containsKey(country))
				cpError = "Pa\u00eds desconocido.";
			if (!"1".equals(r.text("legal")))
				legal = "Debes aceptar las condiciones de uso.";
			if (!password.isEmpty() || !emailError.isEmpty() || !cpError.isEmpty() || !legal.isEmpty())
				return obj("status", obj("code", "ERROR", "msgerr",
						obj("password", password, "email", emailError, "cp", cpError, "legal", legal)));
			User user = st.addUser(name, email, pass, country, cp, r.text("birth"));
			return obj("status", obj("code", "OK", "msg", "Cuenta creada."), "data", obj("id", user.id));
		});

		// GET t3=h,4&email=: password reminder
		s.command("h,4", r -> {
			String email = r.text("email");
			User user = st.userByEmail(email);
			String message;
			if (user == null) {
				message = "No existe ninguna cuenta con el email " + email + ".";
			} else {
				st.reminders.add(user.email);
				message = "Te hemos enviado a " + user.email + " un email para recuperar tu contrase\u00f1a.";
			}
			return obj("data", obj("msnRemember", message));
		});

		// POST t3=co,12: subject, content (+ session keys)
		s.command("co,12", r -> {
			User user = s.userFor(r);
			if (user == null)
				return obj("status", obj("code", "ERROR", "status", "Tu sesi\u00f3n ha caducado. Vuelve a entrar."));
			if (r.text("content").isEmpty())
				return obj("status", obj("code", "ERROR", "status", "Escribe tu consulta."));
			st.contacts.add(new String[] { user.id, r.text("subject"), r.param("content") });
			return obj("status", obj("code", "OK", "status", "Hemos recibido tu mensaje. \u00a1Gracias!"));
		});

		s.route("/versions", r -> obj("versiones", new JSONArray(st.versions)));

		s.route("/campaigns", r -> {
			JSONArray list = new JSONArray();
			for (Campaign campaign : st.campaigns)
				list.put(obj("id", campaign.id, "name", campaign.name, "subscribe", StubServer.url("/subscribe/" + campaign.id)));
			return list;
		});

		// POST /subscribe/<id>: registrationId, recipientData[email] → {"recipientId"}
		s.route("/subscribe/", r -> subscribe(st, r));
	}

	private static Object subscribe(Store st, Request r) {
		String id = r.path.substring(r.path.indexOf('/', 1) + 1);
		Campaign campaign = null;
		for (Campaign each : st.campaigns)
			if (each.id.equals(id))
				campaign = each;
		if (campaign == null)
			return Reply.error(404, "Campa\u00f1a desconocida.");
		String registration = r.text("registrationId");
		if (registration.isEmpty())
			return Reply.error(400, "Falta registrationId.");
		String recipient = null;
		for (Map.Entry<String, String[]> entry : campaign.subscribers.entrySet())
			if (entry.getValue()[0].equals(registration))
				recipient = entry.getKey();
		if (recipient == null)
			recipient = st.nextId("recipient");
		campaign.subscribers.put(recipient, new String[] { registration, r.text("recipientData[email]") });
		return obj("recipientId", recipient);
	}

	private static JSONObject loginError(String message) {
		return obj("success", "false", "error", obj("login", message));
	}

	private static JSONObject loggedIn(Store st, User user) {
		String token = st.login(user);
		return obj("success", "true", "user",
				obj("cmd_app", token, "name", user.name, "id", user.id, "email", user.email, "lang", user.lang));
	}

	/** dd-MM-yyyy (as the app sends a Facebook birthday) → yyyy-MM-dd; "" when not in that form. */
	private static String birthFromFacebook(String birthday) {
		String[] parts = birthday.split("-");
		if (parts.length != 3 || parts[2].length() != 4)
			return "";
		return parts[2] + "-" + parts[1] + "-" + parts[0];
	}
}
