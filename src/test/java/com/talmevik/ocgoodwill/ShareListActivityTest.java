/*
 * These are Robolectric tests of the store list screen against the stub store finder. The finder
 * is an HTTP server on a free port, and its URL reaches the app through the storefinder.url system
 * property. A test sets a last known fix on the shadow LocationManager, then opens the screen from
 * the main screen's Check In. Queued AsyncTasks run in finishFetch on real threads, and their
 * results are delivered on the main looper afterwards. Tests cover nearest-first order, refetching
 * after a far move, row taps, and the alerts that close the screen.
 */
package com.talmevik.ocgoodwill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import storefinder.StoreFinder;

@RunWith(RobolectricTestRunner.class)
public class ShareListActivityTest {
	private final List<Runnable> background = new ArrayList<>();
	private HttpServer storeFinder;
	private ActivityController<ShareListActivity> controller;
	private ShareListActivity activity;

	@Before
	public void startStoreFinder() throws Exception {
		// Port 0 lets the OS choose a free port; the real port is read back from the server's
		// address.
		storeFinder = StoreFinder.start(0, Path.of("stubs/storefinder/stores.tsv"));
		System.setProperty("storefinder.url", "http://localhost:" + storeFinder.getAddress().getPort() + "/storefinder");
		ShadowPausedAsyncTask.overrideExecutor(background::add);
	}

	@After
	public void stopStoreFinder() {
		storeFinder.stop(0);
		// The property is cleared so a URL, such as the /missing one set by one test, does not
		// carry over into the next test.
		System.clearProperty("storefinder.url");
	}

	/** Opens Locations from the main screen's Check In, at the given last known fix (or none). */
	private void checkInAt(Double lat, Double lng) throws InterruptedException {
		if (lat != null) {
			// With lat null no fix is stored at all, which is the no-location case.
			shadowOf(locations()).setLastKnownLocation(provider(), fix(lat, lng));
		}
		Goodwill main = Robolectric.buildActivity(Goodwill.class).setup().get();
		main.findViewById(R.id.check_in_nav).performClick();
		Intent checkIn = shadowOf(main).getNextStartedActivity();
		// The screen is built from the intent that Check In started, so it gets whatever extras
		// the main screen passes.
		controller = Robolectric.buildActivity(ShareListActivity.class, checkIn).setup();
		activity = controller.get();
		finishFetch();
	}

	/** Runs the store finder request off the main thread, then its result on the main thread. */
	private void finishFetch() throws InterruptedException {
		for (Runnable task : background) {
			// Each task runs on its own thread and is joined. The HTTP request is then finished
			// before the row check below, while work posted to the main looper is still pending.
			Thread thread = new Thread(task);
			thread.start();
			thread.join();
		}
		// The list is cleared so a later fetch, such as the one after a location update, runs only
		// its own new tasks.
		background.clear();
		assertEquals("the list's rows change only on the main thread", 0, rows());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private LocationManager locations() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	private String provider() {
		return locations().getBestProvider(new Criteria(), false);
	}

	private Location fix(double lat, double lng) {
		Location fix = new Location(provider());
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		return fix;
	}

	private String row(int position, int field) {
		ListView list = (ListView) activity.findViewById(R.id.list);
		// getView with a null convertView inflates a fresh row, so row text can be read without
		// any layout pass.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(field)).getText().toString();
	}

	private int rows() {
		return ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount();
	}

	@Test
	public void listsStoresNearTheFixNearestFirst() throws Exception {
		// The stub finder keeps stores within 25 miles, nearest first. Four fall inside that
		// radius of this fix, with Irvine the farthest; only two fall inside it near San Diego.
		checkInAt(33.7780, -117.9150);
		assertEquals(4, rows());
		assertEquals("Thrift Store Garden Grove", row(0, R.id.tvListItemDisplayName));
		assertEquals("12000 Harbor Blvd", row(0, R.id.tvListItemAddress));
		assertEquals("Thrift Store Irvine", row(3, R.id.tvListItemDisplayName));

		checkInAt(32.7157, -117.1611);
		assertEquals(2, rows());
		assertEquals("Thrift Store San Diego", row(0, R.id.tvListItemDisplayName));
	}

	@Test
	public void movingFarRefetchesStoresForTheNewFixAndLeavingStopsUpdates() throws Exception {
		checkInAt(33.7780, -117.9150);
		assertEquals(4, rows());
		// simulateLocation hands the new fix to registered listeners. Idling lets the screen react
		// and queue a new fetch, which finishFetch then runs.
		shadowOf(locations()).simulateLocation(fix(32.7157, -117.1611));
		shadowOf(Looper.getMainLooper()).idle();
		finishFetch();
		assertEquals(2, rows());
		assertEquals("Thrift Store San Diego", row(0, R.id.tvListItemDisplayName));

		controller.pause().stop().destroy();
		// After destroy, no location listener may remain registered.
		assertTrue(shadowOf(locations()).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void tappingARowSelectsTheStoreAndOpensShare() throws Exception {
		checkInAt(32.7157, -117.1611);
		ListView list = (ListView) activity.findViewById(R.id.list);
		// Position 1 is the second row, which is Chula Vista for the San Diego fix, and the ROW
		// extra carries that same position.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		GoodwillApplication app = (GoodwillApplication) activity.getApplication();
		assertEquals("Thrift Store Chula Vista", app.getSelectedShareItem().getDisplayName());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShareItemActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(1, started.getIntExtra("ROW", -1));
	}

	private void assertAlertClosesScreen(int message) {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(message), shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noStoreNearShowsNoLocationsAlert() throws Exception {
		// No store lies within the radius of 40, -100, so the list stays empty and the
		// no-locations alert shows.
		checkInAt(40.0, -100.0);
		assertEquals(0, rows());
		assertAlertClosesScreen(R.string.no_locations_text);
	}

	@Test
	public void noFixShowsLocationErrorAlert() throws Exception {
		checkInAt(null, null);
		// Without a fix nothing is queued, so no store request is ever made.
		assertTrue(background.isEmpty());
		assertAlertClosesScreen(R.string.no_location_error);
	}

	@Test
	public void failedAnswerShowsNoRowsAndAnErrorThatClosesTheScreen() throws Exception {
		// The server has no context for /missing, so it answers 404. The progress dialog must be
		// gone before the error alert is checked.
		System.setProperty("storefinder.url", "http://localhost:" + storeFinder.getAddress().getPort() + "/missing");
		checkInAt(33.7780, -117.9150);
		assertEquals(0, rows());
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
		assertAlertClosesScreen(R.string.store_finder_error);
	}

	@Test
	public void homeIconClosesTheScreen() throws Exception {
		checkInAt(40.0, -100.0);
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}
}
