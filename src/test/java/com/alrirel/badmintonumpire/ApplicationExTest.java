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
import org.slf4j.LoggerFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The application: the match configurations it keeps across starts, and its log file.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationExTest {
    private final ApplicationEx app = ApplicationEx.getInstance();

    @Test
    public void matchConfigurationsAreKeptAcrossARestart() {
        ApplicationEx.MatchConfiguration standard = new ApplicationEx.MatchConfiguration();
        ApplicationEx.MatchConfiguration fifteen = new ApplicationEx.MatchConfiguration(15, 21, 8, 3);
        ApplicationEx.MatchConfiguration eleven = new ApplicationEx.MatchConfiguration(11, 15, 6, 5);

        assertTrue(app.addMatchConfiguration(fifteen));
        assertFalse(app.addMatchConfiguration(new ApplicationEx.MatchConfiguration(15, 21, 8, 3)));
        assertTrue(app.addMatchConfiguration(eleven));
        assertFalse(app.editMatchConfiguration(fifteen, eleven));
        assertTrue(app.editMatchConfiguration(fifteen, new ApplicationEx.MatchConfiguration(15, 21, 8, 1)));
        app.deleteMatchConfiguration(eleven);

        ApplicationEx restarted = new ApplicationEx();
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, restarted, "attachBaseContext",
                ClassParameter.from(Context.class, app.getBaseContext()));
        restarted.onCreate();

        assertEquals(Arrays.asList(standard, new ApplicationEx.MatchConfiguration(15, 21, 8, 1)),
                restarted.getMatchConfigs());
    }

    @Test
    public void logGoesToAppLog() throws Exception {
        LoggerFactory.getLogger(ApplicationExTest.class).info("written by the log test");

        File log = new File(app.getExternalFilesDir(null), GlobalDefs.LOG_FILE_NAME);
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("written by the log test"));
    }
}
