package com.facebook.model;

import java.util.Map;

/**
 * Stand-in for the Facebook SDK 3 GraphUser (sign-in is not rebuilt): the /me user as its
 * callers read it.
 */
public interface GraphUser {
    String getId();

    String getFirstName();

    String getLastName();

    Object getProperty(String propertyName);

    Map<String, Object> asMap();
}
