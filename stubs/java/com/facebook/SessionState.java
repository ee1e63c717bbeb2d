package com.facebook;

/**
 * Stand-in for the Facebook SDK 3 session states (sign-in is not rebuilt): the states the
 * stand-in Session goes through.
 */
public enum SessionState {
    CREATED,
    CREATED_TOKEN_LOADED,
    OPENED,
    CLOSED
}
