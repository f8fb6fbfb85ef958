// Stand-in for Facebook SDK 3's SessionState: the states the Session stand-in passes through.
package com.facebook;

/**
 * The SDK also has OPENING and CLOSED_LOGIN_FAILED, which this stub lacks.
 */
public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENED, OPENED_TOKEN_UPDATED, CLOSED
}
