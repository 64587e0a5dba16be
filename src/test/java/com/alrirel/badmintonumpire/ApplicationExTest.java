/*
 * Runs two checks on ApplicationEx under Robolectric. The first adds, edits and deletes match
 * configurations on the running application. It then builds a second ApplicationEx on the same
 * base context and checks that this new instance reads back the same list. The second check looks
 * at the appenders of the root logback logger: among them there must be exactly one file appender,
 * and it must write to the log file in the app's external files directory.
 */
package com.alrirel.badmintonumpire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The application: the match configurations it keeps across starts, and its log file.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationExTest {
    /**
     * The running application; its base context is reused below so the second instance reads the
     * same stored data.
     */
    private final ApplicationEx app = ApplicationEx.getInstance();

    @Test
    public void matchConfigurationsAreKeptAcrossARestart() {
        // Never added, yet expected first in the list read back, so the default configuration is
        // always present.
        ApplicationEx.MatchConfiguration standard = new ApplicationEx.MatchConfiguration();
        ApplicationEx.MatchConfiguration fifteen = new ApplicationEx.MatchConfiguration(15, 21, 8, 3);
        ApplicationEx.MatchConfiguration eleven = new ApplicationEx.MatchConfiguration(11, 15, 6, 5);

        assertTrue(app.addMatchConfiguration(fifteen));
        assertTrue(app.addMatchConfiguration(eleven));
        // Editing fifteen into a value equal to eleven, which is already in the list, must return
        // false and leave fifteen unchanged.
        assertFalse(app.editMatchConfiguration(fifteen, eleven));
        // Only the last value changes, from 3 to 1, so the edited entry equals no other entry and
        // the edit is accepted.
        assertTrue(app.editMatchConfiguration(fifteen, new ApplicationEx.MatchConfiguration(15, 21, 8, 1)));
        app.deleteMatchConfiguration(eleven);

        // A new instance has nothing in memory, so its list can only come from what the first
        // instance stored.
        ApplicationEx restarted = new ApplicationEx();
        // attachBaseContext is protected in ContextWrapper, so it is called by reflection, as the
        // platform does before onCreate.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, restarted, "attachBaseContext",
                ClassParameter.from(Context.class, app.getBaseContext()));
        restarted.onCreate();

        // Order is checked too: the default entry first, then the edited entry in fifteen's place,
        // with eleven gone after the delete.
        assertEquals(Arrays.asList(standard, new ApplicationEx.MatchConfiguration(15, 21, 8, 1)),
                restarted.getMatchConfigs());
    }

    @Test
    public void logGoesToAppLog() {
        // The JVM keeps one logging context for all tests, so the file's content depends on the
        // tests before; where the app's file appender writes does not.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Only appenders attached to the root logger are seen; an appender attached to a named
        // logger would not be counted.
        Iterator<Appender<ILoggingEvent>> appenders = context.getLogger(Logger.ROOT_LOGGER_NAME).iteratorForAppenders();
        List<String> files = new ArrayList<>();
        while (appenders.hasNext()) {
            Appender<ILoggingEvent> appender = appenders.next();
            if (appender instanceof FileAppender)
                files.add(((FileAppender<?>) appender).getFile());
        }

        // A one-element list: no other file appender may be attached to the root logger.
        assertEquals(Arrays.asList(new File(app.getExternalFilesDir(null), GlobalDefs.LOG_FILE_NAME).getAbsolutePath()), files);
    }
}
