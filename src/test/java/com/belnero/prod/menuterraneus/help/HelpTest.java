/*
 * Robolectric tests that drive the Help screen through the shared Driver helper against a stub
 * server. Each test starts the server, signs a user in and opens Help the way the side menu does.
 * It then clicks a button and checks which activity or intent follows. The web buttons are checked
 * twice: once for the URL the WebView loaded, and once by fetching that URL over HTTP. The
 * tracking tests poll the server's recorded tracking calls until enough have arrived, instead of
 * reading them once.
 */
package com.belnero.prod.menuterraneus.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.belnero.prod.menuterraneus.Driver;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.dishes.Dishes;
import com.belnero.prod.menuterraneus.helper.Helper;
import com.belnero.prod.menuterraneus.home.Home;
import com.belnero.prod.menuterraneus.menu.PagerMenu;
import com.belnero.prod.menuterraneus.profile.PagerProfile;
import com.belnero.prod.menuterraneus.shoppinglist.ShoppingList;
import com.belnero.prod.menuterraneus.tour.PagerTour;

import stubserver.Store;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	/**
	 * Signed-in user from setUp; the contact link must carry this user's id.
	 */
	private Store.User user;

	@After
	public void settle() throws Exception {
		Driver.settle();
	}

	@Before
	public void setUp() {
		// The server is started before signIn so that every test opens Help as a signed-in user.
		Driver.server();
		user = Driver.signIn("Ana Ruiz", "ana@example.com", "secreto1");
	}

	/** Help as every screen's side menu opens it. */
	private static Help openHelp() {
		// CLEAR_TOP is the same flag that the drawer entries are asserted to put on the other
		// screens.
		return Driver.launch(Help.class, new Intent(RuntimeEnvironment.getApplication(), Help.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/**
	 * Consumes the next started intent and returns its class name, or null when nothing was
	 * started. A later call therefore only sees activities started after this one.
	 */
	private static String nextStarted(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void versionLineAndUserGuideTourBackToHelp() throws Exception {
		Help help = openHelp();
		assertEquals("Versión 1.2.0", ((TextView) help.findViewById(R.id.version)).getText().toString());
		Driver.click(help, R.id.user_guide);
		// follow yields the activity that Help started, which must be the tour with three pages.
		Activity tour = Driver.follow(help);
		assertTrue(tour instanceof PagerTour);
		assertEquals(3, ((ViewPager) tour.findViewById(R.id.pager)).getAdapter().getCount());
		// Back from the tour must lead to Help again rather than leaving it.
		tour.onBackPressed();
		assertTrue(Driver.follow(tour) instanceof Help);
	}

	@Test
	public void webButtonsOpenTheServedPages() throws Exception {
		Help help = openHelp();
		// The two arrays are parallel. Button i must load /pages/ plus names[i], and that page's
		// title is the name with its first letter upper-cased, e.g. faqs gives Faqs.
		int[] buttons = { R.id.faqs, R.id.about, R.id.facebook, R.id.twitter, R.id.blog };
		String[] names = { "faqs", "about", "facebook", "twitter", "blog" };
		for (int i = 0; i < buttons.length; i++) {
			Driver.click(help, buttons[i]);
			Activity web = Driver.follow(help);
			assertTrue(web instanceof CustomWebView);
			String url = shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
			assertEquals(StubServer.url("/pages/" + names[i]), url);
			String title = Character.toUpperCase(names[i].charAt(0)) + names[i].substring(1);
			// Fetching the URL proves the stub server really serves a page with that title, not
			// just that the WebView was pointed at it.
			assertTrue(url + " not served", fetch(url).contains("<title>" + title + "</title>"));
		}
	}

	@Test
	public void contactOpensUserVoiceForTheSignedInUser() throws Exception {
		Help help = openHelp();
		Driver.click(help, R.id.contact);
		// The contact button opens a VIEW intent directly, so it is read here without following
		// it.
		Intent contact = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, contact.getAction());
		Uri uri = contact.getData();
		assertEquals("menuterraneus.uservoice.com", uri.getHost());
		assertEquals("/contact", uri.getPath());
		assertEquals(user.id, uri.getQueryParameter("id"));
		assertEquals("Ana Ruiz", uri.getQueryParameter("name"));
		assertEquals("ana@example.com", uri.getQueryParameter("email"));
	}

	@Test
	public void drawerOpensTheOtherScreensAndPagesOnlyOnline() throws Exception {
		Help help = openHelp();
		// Idling two seconds lets any peek of the drawer close first. The home entry is only shown
		// while the drawer is open.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertFalse(help.findViewById(R.id.home).isShown());
		shadowOf(help).clickMenuItem(android.R.id.home);
		assertTrue(help.findViewById(R.id.home).isShown());
		int[] entries = { R.id.home, R.id.menu, R.id.dishes, R.id.list, R.id.profile };
		Class<?>[] screens = { Home.class, PagerMenu.class, Dishes.class, ShoppingList.class, PagerProfile.class };
		for (int i = 0; i < entries.length; i++) {
			Driver.click(help, entries[i]);
			Intent next = shadowOf(help).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			// Each drawer entry must start its screen with CLEAR_TOP set.
			assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		}
		assertFalse(help.findViewById(R.id.home).isShown());
		shadowOf(help).clickMenuItem(android.R.id.home);
		// Choosing Help from Help's own drawer starts nothing; it only closes the drawer.
		Driver.click(help, R.id.help);
		assertNull(nextStarted(help));
		assertFalse(help.findViewById(R.id.home).isShown());

		Driver.click(help, R.id.coupon);
		// The coupon screen gets its URL as an extra, while the nutritionist page is checked by
		// what the WebView actually loaded.
		assertEquals(help.getString(R.string.coupon_url), shadowOf(help).getNextStartedActivity().getStringExtra("url"));
		Driver.click(help, R.id.nutricionist);
		Activity web = Driver.follow(help);
		assertEquals(StubServer.url("/pages/nutricionist"), shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());

		ConnectivityManager cm = (ConnectivityManager) help.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the test goes offline. Both online-only entries then start
		// nothing and show the no_available toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		for (int id : new int[] { R.id.coupon, R.id.nutricionist }) {
			Driver.click(help, id);
			assertNull(nextStarted(help));
			assertEquals(help.getString(R.string.no_available), Driver.toast());
		}
	}

	@Test
	public void helpScreenEventReachesTheTracker() throws Exception {
		openHelp();
		// Opening Help must produce a tracked view event carrying the signed-in user's name and
		// email.
		Map<String, List<String>> event = waitForViews("Help Screen", 1).get(0);
		assertEquals("Menuterraneus", event.get("event").get(0));
		assertEquals("Help Screen", event.get("ce_title").get(0));
		assertEquals("Ana Ruiz", event.get("cv_name").get(0));
		assertEquals("ana@example.com", event.get("cv_email").get(0));
	}

	/** The drawer peeks on the first visit only; tracking sends the preference fallbacks until someone signs in. */
	@Test
	public void firstVisitPeeksAndSignedOutVisitorUsesFallbacks() throws Exception {
		// Cleared preferences make this a first visit with nobody signed in.
		new Helper(RuntimeEnvironment.getApplication()).clearPreferences();
		Help help = openHelp();
		assertTrue(help.findViewById(R.id.home).isShown());
		// The first visit writes first=false, so the second openHelp must not peek.
		assertFalse(new Helper(help).getPreferences().getBoolean("first", true));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertFalse(help.findViewById(R.id.home).isShown());
		assertFalse(openHelp().findViewById(R.id.home).isShown());

		// Both views, recorded while nobody is signed in, carry the fallback values.
		for (Map<String, List<String>> event : waitForViews("Help Screen", 2)) {
			assertEquals("default", event.get("cv_name").get(0));
			assertEquals("email", event.get("cv_email").get(0));
		}
		Driver.signIn("Luis Gil", "luis@example.com", "secreto2");
		openHelp();
		// Views come back in recorded order, so index 2 is the view made after the new sign-in.
		assertEquals("Luis Gil", waitForViews("Help Screen", 3).get(2).get("cv_name").get(0));
	}

	/** The tracker calls the server recorded for the view, once there are at least count of them. */
	private static List<Map<String, List<String>>> waitForViews(final String view, final int count) throws Exception {
		// found is rebuilt from scratch on each poll, so a call is never counted twice across
		// polls.
		final List<Map<String, List<String>>> found = new ArrayList<Map<String, List<String>>>();
		Driver.waitUntil(() -> {
			Store state = StubServer.current().state();
			found.clear();
			// The store's tracking list is read under its own lock, so it cannot change during the
			// loop.
			synchronized (state) {
				for (Map<String, List<String>> call : state.tracking)
					if (call.containsKey("ce_view") && view.equals(call.get("ce_view").get(0)))
						found.add(call);
			}
			// Uses at least, not exactly, so extra matching views do not stall the wait.
			return found.size() >= count;
		});
		return found;
	}

	private static String fetch(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// The status is asserted before the body is read, so a missing page fails here with its
		// code.
		assertEquals(200, connection.getResponseCode());
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Reads 4096-byte chunks until read returns -1 at end of stream.
		for (int n; (n = in.read(buf)) != -1;)
			out.write(buf, 0, n);
		in.close();
		// The body is decoded as UTF-8 for the title check.
		return out.toString("UTF-8");
	}
}
