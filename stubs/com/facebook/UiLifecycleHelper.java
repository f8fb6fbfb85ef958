// Stand-in for Facebook SDK 3's UiLifecycleHelper. From onCreate or onResume until onDestroy its
// callback hears every state change of the active session. With no Facebook login activity to return
// from and no token cache to save, its other lifecycle calls have nothing to do.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		Session.track(callback, true);
	}

	public void onResume() {
		Session.track(callback, true);
	}

	public void onPause() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
		Session.track(callback, false);
	}
}
