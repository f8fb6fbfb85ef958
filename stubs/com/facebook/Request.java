// Stand-in for Facebook SDK 3's Request: the Graph service can't be reached from these machines.
// A POST to me/feed on an open session with the publish_actions permission answers a new post id;
// any other request answers an error.
package com.facebook;

import android.os.Bundle;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;

public class Request {
	private static final AtomicLong lastPostId = new AtomicLong();

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
	}

	/**
	 * A refusal's message is this stub's own text with the whole request appended, not a Graph API
	 * error. Code that matches real Graph error messages or codes finds none here.
	 */
	public Response executeAndWait() {
		if (session == null || !session.isOpened() || httpMethod != HttpMethod.POST || !"me/feed".equals(graphPath)
				|| !session.getPermissions().contains("publish_actions")) {
			return new Response(null, new FacebookRequestError("Request refused: " + this));
		}
		String postId = "me_" + lastPostId.incrementAndGet();
		return new Response(Collections.<String, Object>singletonMap("id", postId), null);
	}

	@Override
	public String toString() {
		return "{Request: path: " + graphPath + ", method: " + httpMethod + ", parameters: " + parameters + "}";
	}
}
