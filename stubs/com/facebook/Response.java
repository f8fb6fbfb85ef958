// Stand-in for Facebook SDK 3's Response: a Request stand-in's answer, a graph object or an error.
package com.facebook;

import com.facebook.model.GraphObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.Map;

public class Response {
	private final Map<String, Object> graphObject;
	private final FacebookRequestError error;

	Response(Map<String, Object> graphObject, FacebookRequestError error) {
		this.graphObject = graphObject;
		this.error = error;
	}

	/** Views the answer as the given interface: each getter getX reads the answer's key x. */
	public <T extends GraphObject> T getGraphObjectAs(Class<T> graphObjectClass) {
		if (graphObject == null) {
			return null;
		}
		InvocationHandler handler = new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getDeclaringClass() == Object.class) {
					return method.invoke(graphObject, args);
				}
				// Every call other than Object's reads the key left after stripping get and
				// lowercasing all letters. So getPostId reads postid, where the SDK reads post_id.
				return graphObject.get(method.getName().replaceFirst("^get", "").toLowerCase(Locale.ROOT));
			}
		};
		return graphObjectClass.cast(Proxy.newProxyInstance(graphObjectClass.getClassLoader(),
				new Class<?>[] { graphObjectClass }, handler));
	}

	public FacebookRequestError getError() {
		return error;
	}

	@Override
	public String toString() {
		return "{Response: graphObject: " + graphObject + ", error: " + (error == null ? null : error.getErrorMessage()) + "}";
	}
}
