/*
 * Writes out a SharedPreferences.Editor, preferring the asynchronous apply and falling back to the
 * synchronous commit. apply is looked up by reflection once, when the class loads. commit runs
 * instead when apply is absent, or when invoking it throws InvocationTargetException or
 * IllegalAccessException.
 */
package io.studymode.cram.prefs;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SharedPrefsCompat {
    /**
     * Null when Editor has no public apply method, which sends every call straight to commit.
     */
    private static final Method sApplyMethod = findApplyMethod();

    private static Method findApplyMethod() {
        try {
            Class<SharedPreferences.Editor> cls = SharedPreferences.Editor.class;
            return cls.getMethod("apply");
        } catch (NoSuchMethodException unused) {
            // fall through
        }
        return null;
    }

    public static void apply(SharedPreferences.Editor editor) {
        if (sApplyMethod != null) {
            try {
                sApplyMethod.invoke(editor);
                return;
            } catch (InvocationTargetException unused) {
                // fall through
            } catch (IllegalAccessException unused) {
                // fall through
            }
        }
        editor.commit();
    }
}
