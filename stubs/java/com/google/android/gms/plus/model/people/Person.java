package com.google.android.gms.plus.model.people;

/**
 * Stand-in for the Google+ person (sign-in is not rebuilt), as PlusClient.getCurrentPerson
 * callers read it.
 */
public interface Person {
    String getDisplayName();

    String getId();
}
