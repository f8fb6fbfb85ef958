/*
 * These are Robolectric tests of the Facebook parts of ShareItemActivity and of
 * LoginUsingActivityActivity, run against the stub Session and Request. Each test starts with no
 * active session, a fixed Irvine store selected on the application, and an AsyncTask executor that
 * only queues tasks into background. The test therefore decides when background work runs;
 * runBackground runs the queue and then drains the main looper. Assertions read the screen's
 * texts, the latest toast and alert, started intents, and the activity's log of the request it
 * sent.
 */
package com.talmevik.ocgoodwill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	private final List<Runnable> background = new ArrayList<>();
	private ActivityController<ShareItemActivity> controller;
	private ShareItemActivity share;

	@Before
	public void openShareScreen() throws Exception {
		// The active session is static, so it is cleared here. Otherwise a session opened by an
		// earlier test would make this screen start out logged in.
		Session.setActiveSession(null);
		// AsyncTasks are only added to the list here and do not run until runBackground.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		JSONObject store = new JSONObject()
				.put("DisplayName", "Thrift Store Irvine").put("address", "15000 Culver Dr").put("city", "Irvine")
				.put("state", "CA").put("zip", "92604").put("phone", "(949) 555-0104")
				.put("AddressLatitude", "33.6846").put("AddressLongitude", "-117.7960");
		((GoodwillApplication) RuntimeEnvironment.getApplication()).setSelectedShareItem(new ShareListItem(store));
		controller = Robolectric.buildActivity(ShareItemActivity.class).setup();
		share = controller.get();
	}

	@After
	public void closeShareScreen() {
		controller.pause().stop().destroy();
	}

	private String text(int id) {
		return ((TextView) share.findViewById(id)).getText().toString();
	}

	private void sendStatus(String comment) {
		((EditText) share.findViewById(R.id.txtShareComment)).setText(comment);
		share.findViewById(R.id.btnPostItem).performClick();
	}

	private void runBackground() {
		// Tasks stay in the list after they run, so each call runs again every task queued since
		// setup. It then idles the main looper so that results they posted are delivered.
		for (Runnable task : background) {
			task.run();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsStoreAndLoginState() {
		assertEquals("Thrift Store Irvine", text(R.id.txtShareName));
		// The address is laid out as the street on its own line, then city, state and zip joined
		// by commas: 15000 Culver Dr, then Irvine, CA, 92604.
		assertEquals("Address:\n15000 Culver Dr\nIrvine, CA, 92604", text(R.id.txtShareAddress));
		assertEquals("Phone:\n(949) 555-0104", text(R.id.txtSharePhone));
		assertEquals(share.getString(R.string.status_desc_fb_text_login), text(R.id.statusTextFb));
	}

	@Test
	public void facebookButtonLogsInAndOut() {
		// The stub Session opens at once without any UI. The third click checks that logging in
		// works again after a logout.
		share.findViewById(R.id.facebook_button).performClick();
		assertTrue(Session.getActiveSession().isOpened());
		assertEquals(share.getString(R.string.status_desc_fb_text_logout), text(R.id.statusTextFb));
		share.findViewById(R.id.facebook_button).performClick();
		assertFalse(Session.getActiveSession().isOpened());
		assertEquals(share.getString(R.string.status_desc_fb_text_login), text(R.id.statusTextFb));
		share.findViewById(R.id.facebook_button).performClick();
		assertTrue(Session.getActiveSession().isOpened());
	}

	@Test
	public void sendWhileLoggedOutAsksToLogIn() {
		sendStatus("Hello");
		// With no open session, sending makes no request. It shows a toast and an alert instead.
		assertEquals("Please login to facebook first", ShadowToast.getTextOfLatestToast());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(share.getString(R.string.text_not_logged_in_to_fb), shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The alert's button click reaches its listener through a posted message, so the looper is
		// idled before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(share).getNextStartedActivity();
		assertEquals(LoginUsingActivityActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("LOGINLOGOUT", started.getStringExtra("SHOW"));
	}

	@Test
	public void sendAfterLoginWaitsForPublishPermissionThenPostsAndCloses() {
		// Logging in on the separate login screen changes the same static active session, and the
		// share screen's status text shows it has noticed.
		Robolectric.buildActivity(LoginUsingActivityActivity.class).setup().get().findViewById(R.id.btnLoginLogout).performClick();
		assertEquals(share.getString(R.string.status_desc_fb_text_logout), text(R.id.statusTextFb));
		sendStatus("Great finds today");
		runBackground(); // what was already sent runs before the permission comes back
		// After the first pass the screen is still open. The idled looper has delivered the
		// publish_actions grant, so only the second pass, run with that permission, posts and
		// finishes.
		assertFalse(share.isFinishing());
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
		runBackground();
		// The request appears in the log as Request's toString. So the path check matches its
		// "path: " text, and the field checks match the parameters Bundle's key=value text. The
		// caption is built as street, city, comma, state and zip: 15000 Culver Dr Irvine, CA
		// 92604.
		String request = ShadowLog.getLogsForTag("GOODWILL-ShareItemActivity").stream()
				.filter(log -> log.msg.startsWith("request - ")).findFirst().get().msg;
		assertTrue(request, request.contains("path: me/feed"));
		assertTrue(request, request.contains("message=Great finds today"));
		assertTrue(request, request.contains("caption=15000 Culver Dr Irvine, CA 92604"));
		assertTrue(request, request.contains("name=Thrift Store Irvine"));
		assertEquals(share.getString(R.string.success_msg), ShadowToast.getTextOfLatestToast());
		assertTrue(share.isFinishing());
	}

	@Test
	public void errorAnswerReportsAndCloses() {
		share.findViewById(R.id.facebook_button).performClick();
		sendStatus("Great finds today");
		// Idling first lets any posted permission grant land while the session is still open.
		// Closing it afterwards clears the permissions, so the queued Request finds no open
		// session and answers an error.
		shadowOf(Looper.getMainLooper()).idle();
		Session.getActiveSession().closeAndClearTokenInformation();
		runBackground();
		assertEquals("Error posting to facebook", ShadowToast.getTextOfLatestToast());
		assertTrue(share.isFinishing());
	}

	@Test
	public void homeIconClosesShareScreen() {
		shadowOf(share).clickMenuItem(android.R.id.home);
		assertTrue(share.isFinishing());
	}

	@Test
	public void loginScreenLogsInAndOut() {
		LoginUsingActivityActivity login = Robolectric.buildActivity(LoginUsingActivityActivity.class).setup().get();
		Button button = (Button) login.findViewById(R.id.btnLoginLogout);
		TextView status = (TextView) login.findViewById(R.id.txtLoginStatus);
		assertEquals(login.getString(R.string.login_status_logged_out), status.getText().toString());
		button.performClick();
		assertTrue(Session.getActiveSession().isOpened());
		assertEquals(login.getString(R.string.login_status_logged_in), status.getText().toString());
		assertEquals(login.getString(R.string.logout), button.getText().toString());
		button.performClick();
		assertFalse(Session.getActiveSession().isOpened());
		assertEquals(login.getString(R.string.login), button.getText().toString());
	}
}
