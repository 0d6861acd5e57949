/*
 * Robolectric tests of PagerTour: paging through its three pages with next leads to Login,
 * checking show_more stores show_tour as false so a later launch goes straight to Login, and a
 * tour opened with force_tour leads to Help on back. Each test starts after Driver.server() and
 * ends with Driver.settle().
 */
package com.belnero.prod.menuterraneus.tour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.belnero.prod.menuterraneus.Driver;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.help.Help;
import com.belnero.prod.menuterraneus.helper.Helper;
import com.belnero.prod.menuterraneus.login.Login;

@RunWith(RobolectricTestRunner.class)
public class TourTest {

	@After
	public void settle() throws Exception {
		Driver.settle();
	}

	@Before
	public void setUp() {
		Driver.server();
	}

	/**
	 * Builds the package's launch intent, so the tour starts the way the launcher starts it,
	 * unlike the forced-tour test, which names PagerTour with an extra.
	 */
	private Intent launcher() {
		return RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	@Test
	public void nextNextFinishOpensLogin() throws Exception {
		Activity tour = Driver.launch(PagerTour.class, launcher());
		ViewPager pager = (ViewPager) tour.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		Driver.click(tour, R.id.next);
		assertEquals(1, pager.getCurrentItem());
		Driver.click(tour, R.id.next);
		assertEquals(2, pager.getCurrentItem());
		// At index 2, the last of the three pages, next leads on to Login instead of another page.
		Driver.click(tour, R.id.next);
		Activity next = Driver.follow(tour);
		assertTrue(next instanceof Login);
		// Back on Login leaves the app instead of returning to the tour.
		assertTrue(tour.isFinishing());
	}

	@Test
	public void dontShowAgainKeepsNextStartOnLogin() throws Exception {
		Activity tour = Driver.launch(PagerTour.class, launcher());
		Driver.click(tour, R.id.next);
		Driver.click(tour, R.id.next);
		CheckBox again = (CheckBox) tour.findViewById(R.id.show_more);
		// Checking the box by itself must store the preference, since nothing else runs before the
		// read; the default true makes a missing key fail.
		again.setChecked(true);
		assertFalse(new Helper(tour).getPreferences().getBoolean("show_tour", true));
		Activity second = Driver.launch(PagerTour.class, launcher());
		// The second launch skips the tour: it starts Login and finishes at once.
		assertEquals(Login.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
		assertTrue(second.isFinishing());
	}

	@Test
	public void forcedTourBackOpensHelp() throws Exception {
		Activity tour = Driver.launch(PagerTour.class, new Intent(RuntimeEnvironment.getApplication(), PagerTour.class).putExtra("force_tour", true));
		assertEquals(3, ((ViewPager) tour.findViewById(R.id.pager)).getAdapter().getCount());
		// Back on a forced tour goes to Help instead of leaving.
		tour.onBackPressed();
		assertEquals(Help.class.getName(), shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
	}
}
