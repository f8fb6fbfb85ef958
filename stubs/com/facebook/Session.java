// Stand-in for Facebook SDK 3's Session: Facebook's sign-in can't be reached from these machines.
// Opening a session logs the user in at once; closing it logs out. State changes reach the
// callbacks given with the open requests and to those of UiLifecycleHelpers, which follow whichever
// session is active. New publish permissions are granted later on the main thread, as when Facebook's
// login activity returns.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Session {
	private static Session activeSession;
	private static final Set<StatusCallback> trackedCallbacks = new LinkedHashSet<StatusCallback>();

	private SessionState state = SessionState.CREATED;
	private final List<String> permissions = new ArrayList<String>();
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** Starts or stops giving callback the changes of the active session (UiLifecycleHelper's tracking). */
	static void track(StatusCallback callback, boolean tracking) {
		if (callback == null) {
			return;
		}
		if (tracking) {
			trackedCallbacks.add(callback);
		} else {
			trackedCallbacks.remove(callback);
		}
	}

	/** No token is cached here, so there is never a saved session to restore. */
	public static Session restoreSession(Context context, Object tokenCache, StatusCallback callback, Bundle bundle) {
		return null;
	}

	/**
	 * allowLoginUI is ignored, so a session always opens here. With false and no cached token, the
	 * SDK opens nothing and returns null.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}

	public void openForRead(OpenRequest request) {
		open(request);
	}

	public void openForPublish(OpenRequest request) {
		open(request);
	}

	/**
	 * The grant is always given in full. If the session is not open, nothing happens when the
	 * posted task runs, whereas the SDK throws at once.
	 */
	public void requestNewPublishPermissions(final NewPermissionsRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (isOpened()) {
					permissions.addAll(request.permissions);
					changeState(SessionState.OPENED_TOKEN_UPDATED);
				}
			}
		});
	}

	public void closeAndClearTokenInformation() {
		permissions.clear();
		changeState(SessionState.CLOSED);
	}

	private void open(OpenRequest request) {
		if (request.callback != null) {
			callbacks.add(request.callback);
		}
		changeState(SessionState.OPENED);
	}

	/**
	 * Callbacks run synchronously inside the call that changed state, always with a null
	 * exception; the SDK posts them to a handler instead.
	 */
	private void changeState(SessionState newState) {
		state = newState;
		Set<StatusCallback> listeners = new LinkedHashSet<StatusCallback>(callbacks);
		if (this == activeSession) {
			listeners.addAll(trackedCallbacks);
		}
		for (StatusCallback callback : listeners) {
			callback.call(this, newState, null);
		}
	}
}
