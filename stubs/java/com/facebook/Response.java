package com.facebook;

/**
 * Stand-in for the Facebook SDK 3 Graph API response (sign-in is not rebuilt); the callers only
 * receive it.
 */
public class Response {
    Response() {
    }
}
