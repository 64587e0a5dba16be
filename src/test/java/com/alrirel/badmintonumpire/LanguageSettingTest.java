/*
 * Swaps Utils.restartApplication for a shadow that only sets a flag. The test then drives the
 * settings list and the language dialog and checks the stored preference, the flag and a label on
 * the main screen. instrumentedPackages lets Robolectric apply the shadow to the app's own class.
 * The flag is static, so the test clears it before starting.
 */
package com.alrirel.badmintonumpire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Choosing a language on the settings screen stores it and restarts the app; the next screen shows
 * its texts in that language. The restart, which ends the process, is only recorded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LanguageSettingTest.ShadowUtils.class, instrumentedPackages = "com.alrirel.badmintonumpire")
public class LanguageSettingTest {

    /**
     * Only restartApplication is replaced; other Utils methods keep running their own code.
     */
    @Implements(Utils.class)
    public static class ShadowUtils {
        /**
         * The flag is static because the shadowed method is static, and nothing clears it between
         * tests except the reset at the start of the test.
         */
        static boolean sRestarted;

        @Implementation
        protected static void restartApplication(Context context) {
            sRestarted = true;
        }
    }

    @Test
    public void choosingGermanRestartsIntoGermanScreens() {
        ShadowUtils.sRestarted = false;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling lets the preference list fill its rows before one is clicked.
        ShadowLooper.idleMainLooper();
        ListView list = settings.findViewById(android.R.id.list);
        // Row 0 is the language preference, and clicking it opens the list of languages.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView languages = dialog.getListView();
        // The label of entry 2 is checked before clicking it, so a reordered list fails here
        // instead of storing some other language.
        assertEquals("Deutsch", languages.getAdapter().getItem(2).toString());
        languages.performItemClick(languages.getAdapter().getView(2, null, languages), 2, 2);
        ShadowLooper.idleMainLooper();

        // The choice is stored under language_preference as the code "de", not as the label.
        assertEquals("de", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("language_preference", null));
        assertTrue(ShadowUtils.sRestarted);

        // An activity built after the recorded restart picks up the stored language, so the
        // singles button reads "Einzel".
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Einzel", ((Button) main.findViewById(R.id.buttonSingles)).getText().toString().trim());
    }
}
