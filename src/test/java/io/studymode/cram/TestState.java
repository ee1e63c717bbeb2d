/*
 * Clears, by reflection, the static mInstance field of each listed app singleton and
 * FileProvider's static sCache map. A test then starts with objects bound to its own application
 * rather than the previous test's. Start calls reset() before starting the stub server or building
 * any activity.
 */
package io.studymode.cram;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.data.DbXml;
import io.studymode.cram.prefs.ModePrefs;
import io.studymode.cram.prefs.SearchPrefs;
import io.studymode.cram.prefs.SetPrefs;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.prefs.SysPrefs;
import io.studymode.cram.studyprocess.StudyPrefs;

/** Drops the app's singletons and FileProvider's cache, which would otherwise keep the previous test's application. */
public final class TestState {
    public static void reset() {
        try {
            for (Class<?> c : new Class<?>[]{DatabaseHandler.class, DbXml.class, ModePrefs.class, SearchPrefs.class,
                    SetPrefs.class, SharedPrefs.class, SysPrefs.class, StudyPrefs.class}) {
                // Each listed class must declare a static field named mInstance; a missing one
                // surfaces as an AssertionError below.
                Field f = c.getDeclaredField("mInstance");
                f.setAccessible(true);
                // The database handler is closed before it is dropped, so the previous test's
                // database is not left merely unreferenced.
                if (f.get(null) instanceof DatabaseHandler) ((DatabaseHandler) f.get(null)).close();
                f.set(null, null);
            }
            // FileProvider keeps each authority's folders, which are the previous test's
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // Reflection failures become test failures, so callers need not declare checked
            // exceptions.
            throw new AssertionError(e);
        }
    }
}
