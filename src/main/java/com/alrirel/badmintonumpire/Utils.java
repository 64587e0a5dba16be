/*
 * Static helpers shared across screens: screen size in dp, storage path, a LAN address lookup,
 * dialog dismissal, soft-keyboard opening, text-to-speech setup and announcements, locale handling
 * and app restart. The "language_preference" setting read by getLocale feeds both updateLanguage
 * and createTextToSpeech, so one user choice drives both UI strings and spoken language. Several
 * helpers catch and log exceptions rather than throw, returning null or doing nothing instead.
 */
package com.alrirel.badmintonumpire;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {
    private static final Logger LOGGER = LoggerFactory.getLogger(Utils.class);

    /*
     * Returns the screen size in dp.
     */
    public static Pair<Integer, Integer> getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels are divided by density and truncated, returned as width then height; e.g. 1080 px
        // at density 2.625 is 411.43, giving 411.
        return new Pair<>((int)(metrics.widthPixels / metrics.density), (int)(metrics.heightPixels / metrics.density));
    }

    //Returns the app's external files directory, or null if it is not available.
    public static String getSdCardDirectoryPath() {
        // getExternalFilesDir returns null when shared storage is unavailable, and that null is
        // passed on.
        File file = ApplicationEx.getInstance().getExternalFilesDir(null);
        if (file == null) return null;

        return file.getAbsolutePath();
    }

    /**
     * Returns the first site-local address on a non-loopback interface, in enumeration order, or
     * null if there is none or the interface list cannot be read.
     */
    public static InetAddress findIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();

                try {
                    if ( networkInterface.isLoopback() ) {
                        continue; // skip localhost
                    }

                    for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress address = enumIpAddr.nextElement();

                        try {
                            // Site-local covers private ranges such as 10.x, 172.16–31.x and
                            // 192.168.x; the first match wins, and errors on one interface or
                            // address are logged and the scan moves on.
                            if (address.isSiteLocalAddress()) {
                                return address;
                            }
                        }
                        catch (Exception e) {
                            LOGGER.warn("Exception occurred. " + e.getLocalizedMessage(), e);
                        }
                    }
                }
                catch (Exception e) {
                    LOGGER.warn("Exception occurred. " + e.getLocalizedMessage(), e);
                }
            }
        }
        catch (SocketException e) {
            LOGGER.warn("Exception occurred when finding an IP address. " + e.getLocalizedMessage(), e);
        }

        return null;
    }


    /*
     * Dismisses the dialog if it has no owner activity or its owner is not finishing.
     */
    public static void safeDismissDialog(Dialog dialog) {
        try {
            // A null or hidden dialog is a no-op; when the owner is finishing, the dialog is left
            // to close with the activity, and any exception is logged rather than thrown.
            if (dialog != null && dialog.isShowing()) {
                Activity activity = dialog.getOwnerActivity();
                if (activity == null) {
                    dialog.dismiss();
                    return;
                }

                if (!activity.isFinishing()) {
                    dialog.dismiss();
                    return;
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Exception occurred when dismissing dialog. " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * The returned engine is not ready yet; initialization finishes later in the callback, and
     * runnableOnInitialized runs only when it reports SUCCESS. Returns null if construction itself
     * throws.
     */
    public static TextToSpeech createTextToSpeech(final Activity activity, final Runnable runnableOnInitialized) {
        try
        {
            // A one-element array lets the listener reach the engine that is still being
            // constructed, since a lambda can capture only effectively final locals.
            final TextToSpeech[] speech = new TextToSpeech[1];

            // Uses the application context so the engine is not tied to the activity; the activity
            // is only used to read the language preference.
            speech[0] = new TextToSpeech(ApplicationEx.getInstance().getApplicationContext(), status -> {
                try
                {
                    if (status == TextToSpeech.SUCCESS) {
                        LOGGER.info("Text to speech initialized. status: {}", status);

                        //use 'male' voice
                        for (Voice voice : speech[0].getVoices()) {
                            String name = voice.getName();
                            // "female" contains "male", so it is excluded explicitly; if no
                            // English voice matches, the engine's default voice stays.
                            if (name.contains("en-") && name.contains("male") && !name.contains("female")) {
                                speech[0].setVoice(voice);
                                break;
                            }
                        }

                        // 1.0 is normal speed, so 0.7 speaks at 70 percent.
                        speech[0].setSpeechRate(0.7f);

                        Locale locale = getLocale(activity);
                        // A "sys" preference keeps the device language only if it is German or
                        // French; anything else, e.g. Spanish, falls back to US English.
                        if (locale == null) {
                            locale = Locale.getDefault();

                            String language = locale.getLanguage();
                            if (!language.startsWith("de") && !language.startsWith("fr")) {
                                //other than languages above, default to English
                                locale = Locale.US;
                            }
                        }

                        //set locale
                        speech[0].setLanguage(locale);

                        if (runnableOnInitialized != null) runnableOnInitialized.run();
                    }
                    else {
                        LOGGER.warn("Failed to initialize text to speech. status: {}", status);
                    }
                }
                catch (Exception e) {
                    LOGGER.warn("Exception occurred when setting up text to speech. {}", e.getLocalizedMessage(), e);
                }
            });

            return speech[0];
        }
        catch (Exception e) {
            LOGGER.info("Failed to create text to speech. {}", e.getLocalizedMessage(), e);
            return null;
        }
    }


    public static void speakAnnouncement(Context context, TextToSpeech textToSpeech, String text) {
        if (ApplicationEx.getInstance().isPro()) {
            try {
                // QUEUE_FLUSH drops anything queued or being spoken and says this text now; a null
                // engine ends in the catch and is only logged.
                textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            }
            catch (Exception e) {
                LOGGER.warn("Failed to speak announcement. {}", e.getLocalizedMessage(), e);
            }
        }
        else {
            // Without pro status nothing is spoken; an upgrade prompt is shown instead.
            ApplicationEx.showUpgradeToProDialog(context,
                                                 context.getString(R.string.enable_speak_upgrade_to_pro),
                                                 context.getString(R.string.speak_announcement));
        }
    }

    /**
     * Registers a focus listener, replacing any earlier one, that forces the dialog's keyboard
     * visible, then requests focus so the listener fires as the prompt opens.
     */
    public static void setupSoftKeyboardOpenOnEditTextFocus(EditText editText, Dialog dialog) {
        try {
            editText.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    try {
                        Window window = dialog.getWindow();
                        if(window != null) {
                            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    } catch (Exception e) {
                        LOGGER.warn("Exception occurred when opening keyboard on edittext focus. " + e.getLocalizedMessage(), e);
                    }
                }
            });

            //open keyboard on prompt if first edittext is focused.
            editText.requestFocus();
        }catch(Exception e){
            LOGGER.warn("Exception occurred when opening keyboard on edittext focus. " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Same as the dialog overload, but it sets the soft input mode on the activity's window.
     */
    public static void setupSoftKeyboardOpenOnEditTextFocus(EditText editText, Activity activity) {
        try {
            editText.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    try {
                        Window window = activity.getWindow();
                        if(window != null) {
                            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    } catch (Exception e) {
                        LOGGER.warn("Exception occurred when opening keyboard on edittext focus. " + e.getLocalizedMessage(), e);
                    }
                }
            });

            //open keyboard on prompt if first edittext is focused.
            editText.requestFocus();
        }catch(Exception e){
            LOGGER.warn("Exception occurred when opening keyboard on edittext focus. " + e.getLocalizedMessage(), e);
        }
    }

    /* Same as str.toString(), but will avoid object null exception.
     */
    public static String safeToString(Object str) {
        // null maps to "" so callers can concatenate or set text without a check; a String is
        // returned as is.
        if (str == null) return "";

        if (str instanceof String) {
            return (String)str;
        }

        return str.toString();
    }


    public static Locale getLocale(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A missing preference counts as "sys", which returns null to mean follow the system
        // language.
        String prefLanguage = prefs.getString("language_preference", "sys");
        boolean userAppLanguageSysDefault = "sys".equals(prefLanguage);
        if (userAppLanguageSysDefault) {
            return null;
        }

        // A value with "-r" is split into language and region, e.g. "fr-rFR" becomes language fr
        // and region FR; it must have a region after "-r", and Locale.Builder rejects malformed
        // parts.
        boolean isLocale = prefLanguage.contains("-r"); //e.g: fr-rFR
        if (isLocale) {
            String[] arr = prefLanguage.split("-r");
            return new Locale.Builder().setLanguage(arr[0]).setRegion(arr[1]).build();
        } else {
            // Without "-r" the value is taken as a bare language code.
            return new Locale(prefLanguage);
        }
    }

    public static void updateLanguage(Activity activity) {
        Locale locale = Utils.getLocale(activity);
        // With the system language chosen, nothing is changed.
        if (locale == null) return;

        // The JVM default locale is also set, which createTextToSpeech reads only when the
        // preference is "sys", so it never sees this value.
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;

        // Both the activity's and the application's resources are updated, so strings fetched
        // through the application instance also use the chosen language.
        activity.getBaseContext().getResources().updateConfiguration(configuration, activity.getBaseContext().getResources().getDisplayMetrics());
        ApplicationEx.getInstance().getApplicationContext().getResources().updateConfiguration(configuration, ApplicationEx.getInstance().getApplicationContext().getResources().getDisplayMetrics());
    }


    public static void restartApplication(Context context) {
        LOGGER.info("Restarting app");

        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK allows the start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
        // Ends the whole process with status 0, dropping all in-memory state such as the changed
        // default locale.
        Runtime.getRuntime().exit(0);
    }
}
