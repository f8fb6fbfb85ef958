// Stand-in for Facebook SDK 3's FacebookRequestError: the error a Request stand-in answers.
package com.facebook;

/**
 * Only a message is kept here; the SDK's error also carries codes, a type and a category.
 */
public class FacebookRequestError {
	private final String errorMessage;

	FacebookRequestError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
