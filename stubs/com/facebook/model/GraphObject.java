// Stand-in for Facebook SDK 3's GraphObject: the type that Response.getGraphObjectAs views an answer as.
package com.facebook.model;

/**
 * Empty here; the SDK's GraphObject declares getProperty, asMap and cast, among others.
 */
public interface GraphObject {
}
