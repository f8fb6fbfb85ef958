/*
 * These are Robolectric tests of the main Goodwill activity. They cover the page its web view
 * loads, the nav buttons, the hamburger popup behind the action bar home icon, the options menu,
 * Back handling, the web view and chrome clients, and restoring the last link on recreation. Each
 * test starts a fresh activity. webView() reads the shadow for the last loaded URL, homeIcon()
 * gives the home drawable's resource id to tell whether the hamburger is open, and click() returns
 * the activity that a click started.
 */
package com.talmevik.ocgoodwill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TableRow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GoodwillTest {
	private ActivityController<Goodwill> controller;
	private Goodwill activity;

	@Before
	public void startApp() {
		// TEMP_STATE_URL is static and outlives each test's activity. Resetting it keeps a value
		// left by an earlier test from loading at start instead of STATE_URL.
		Goodwill.TEMP_STATE_URL = Goodwill.STATE_URL;
		controller = Robolectric.buildActivity(Goodwill.class).setup();
		activity = controller.get();
	}

	private ShadowWebView webView() {
		return shadowOf((WebView) activity.findViewById(R.id.content_webview));
	}

	private int homeIcon() {
		ImageView home = (ImageView) activity.findViewById(android.R.id.home);
		// The resource id the drawable was created from tells hambuger_logo (closed) apart from
		// hambuger_logo_on (open).
		return shadowOf(home.getDrawable()).getCreatedFromResId();
	}

	private Intent click(View view) {
		view.performClick();
		// This gives null when the click started no activity, so a caller reading the component
		// would then throw.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void startOpensHomePageUnderHamburgerWithNoTitle() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof GoodwillApplication);
		Intent launch = activity.getPackageManager().getLaunchIntentForPackage("com.talmevik.ocgoodwill");
		assertEquals(Goodwill.class.getName(), launch.getComponent().getClassName());
		assertEquals(Goodwill.STATE_URL, webView().getLastLoadedUrl());
		assertEquals(R.drawable.hambuger_logo, homeIcon());
		// Masking with DISPLAY_SHOW_TITLE gives 0 only when the title flag is off.
		assertEquals(0, activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
	}

	@Test
	public void eventsAndDealsLoadTheirLinks() {
		activity.findViewById(R.id.events_nav).performClick();
		assertEquals(activity.getString(R.string.main_nav_events_link), webView().getLastLoadedUrl());
		activity.findViewById(R.id.deals_nav).performClick();
		assertEquals(activity.getString(R.string.main_nav_deals_link), webView().getLastLoadedUrl());
	}

	@Test
	public void checkInOpensLocations() {
		Intent started = click(activity.findViewById(R.id.check_in_nav));
		assertEquals(ShareListActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void settingsOpensLoginLogout() {
		Intent started = click(activity.findViewById(R.id.settings_nav));
		assertEquals(LoginUsingActivityActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("LOGINLOGOUT", started.getStringExtra("SHOW"));
	}

	private PopupWindow openHamburger() {
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(R.drawable.hambuger_logo_on, homeIcon());
		// The application's shadow records the most recently shown PopupWindow, which is the
		// hamburger just opened.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup;
	}

	@Test
	public void hamburgerPopupLinkLoadsItAndCloses() {
		PopupWindow popup = openHamburger();
		ViewGroup grid = (ViewGroup) popup.getContentView();
		// The buttons are counted as the children of every TableRow in the popup's grid; all rows
		// together must hold 10.
		int buttons = 0;
		for (int i = 0; i < grid.getChildCount(); i++) {
			buttons += ((TableRow) grid.getChildAt(i)).getChildCount();
		}
		assertEquals(10, buttons);
		grid.findViewById(R.id.goodjobs_nav).performClick();
		assertEquals(activity.getString(R.string.main_nav_goodjobs_link), webView().getLastLoadedUrl());
		assertEquals(R.drawable.hambuger_logo, homeIcon());
		// Picking a link also closes the popup and puts the home icon back to its closed drawable.
		assertFalse(popup.isShowing());
	}

	@Test
	public void hamburgerPopupSettingsOpensLoginLogout() {
		PopupWindow popup = openHamburger();
		Intent started = click(popup.getContentView().findViewById(R.id.settings_nav));
		assertEquals(LoginUsingActivityActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(R.drawable.hambuger_logo, homeIcon());
		assertFalse(popup.isShowing());
	}

	@Test
	public void optionsMenuLoadsMappedLinksOnly() {
		// clickMenuItem returns whether the activity handled the item. A mapped link gives true;
		// settings_nav gives false and must leave the loaded URL unchanged.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.careers_nav));
		assertEquals(activity.getString(R.string.main_nav_career_link), webView().getLastLoadedUrl());
		assertFalse(shadowOf(activity).clickMenuItem(R.id.settings_nav));
		assertEquals(activity.getString(R.string.main_nav_career_link), webView().getLastLoadedUrl());
	}

	@Test
	public void backGoesBackInWebViewThenCloses() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// setCanGoBack fakes web history. With history, Back is consumed by exactly one goBack and
		// the activity stays open; without it, Back still returns true but finishes the activity.
		webView().setCanGoBack(true);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, webView().getGoBackInvocations());
		assertFalse(activity.isFinishing());
		webView().setCanGoBack(false);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pageLinksDialLoadAndShowProgress() {
		WebView view = (WebView) activity.findViewById(R.id.content_webview);
		// A tel: link leaves the web view as an ACTION_DIAL intent carrying the same URI. Other
		// links load in the same web view.
		webView().getWebViewClient().shouldOverrideUrlLoading(view, "tel:5550101");
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550101", dial.getDataString());

		webView().getWebViewClient().shouldOverrideUrlLoading(view, "https://m.thrift-app.example/page");
		assertEquals("https://m.thrift-app.example/page", webView().getLastLoadedUrl());
		// loadingProgress is static on Goodwill. It is shown when a page starts and hidden once
		// progress reaches 100.
		webView().getWebViewClient().onPageStarted(view, "https://m.thrift-app.example/page", null);
		assertTrue(Goodwill.loadingProgress.isShowing());
		webView().getWebChromeClient().onProgressChanged(view, 100);
		assertFalse(Goodwill.loadingProgress.isShowing());

		// A one-element array lets the anonymous callback hand its answer back; the chrome client
		// must grant location to the page.
		boolean[] allowed = new boolean[1];
		webView().getWebChromeClient().onGeolocationPermissionsShowPrompt("https://m.thrift-app.example",
				new GeolocationPermissions.Callback() {
					@Override
					public void invoke(String origin, boolean allow, boolean retain) {
						allowed[0] = allow;
					}
				});
		assertTrue(allowed[0]);
	}

	@Test
	public void lastLinkReopensOnRecreation() {
		activity.findViewById(R.id.deals_nav).performClick();
		// recreate() destroys the activity and rebuilds it from saved state, so the new instance
		// has to be fetched again from the controller.
		controller.recreate();
		activity = controller.get();
		assertEquals(activity.getString(R.string.main_nav_deals_link), webView().getLastLoadedUrl());
	}
}
