/*
 * Every click, and the first layout, ends in updateView(). That method reads the active Session
 * again instead of keeping its own flag, so the status text and the button label follow whatever
 * the session reports at that moment.
 */
package com.talmevik.ocgoodwill;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.Session;

/**
 * Shows whether the user is logged in to Facebook, with one button that logs in or out through
 * the active Session.
 */
public class LoginUsingActivityActivity extends Activity {
	private TextView statusView;
	private Button loginButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		statusView = (TextView) findViewById(R.id.txtLoginStatus);
		loginButton = (Button) findViewById(R.id.btnLoginLogout);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isLoggedIn()) {
					Session.getActiveSession().closeAndClearTokenInformation();
				} else {
					// No callback is passed here. If the session opens after this call returns,
					// the labels set by updateView() below stay on logged out until the next
					// click.
					Session.openActiveSession(LoginUsingActivityActivity.this, true, null);
				}
				updateView();
			}
		});
		updateView();
	}

	/**
	 * A null active session counts as logged out. This keeps the click handler from calling close
	 * on a null session.
	 */
	private boolean isLoggedIn() {
		Session session = Session.getActiveSession();
		return session != null && session.isOpened();
	}

	private void updateView() {
		boolean loggedIn = isLoggedIn();
		statusView.setText(loggedIn ? R.string.login_status_logged_in : R.string.login_status_logged_out);
		loginButton.setText(loggedIn ? R.string.logout : R.string.login);
	}
}
