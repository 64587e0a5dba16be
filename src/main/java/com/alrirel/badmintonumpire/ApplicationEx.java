/*
 * Holds process-wide state for the umpire app and sets it up once at startup: onCreate ages out
 * and redirects the logback file log, opens the database and empties its deleted-match tables,
 * loads saved match configurations, may start the score server and creates the two stored device
 * ids. Other code reaches this state through getInstance and the static helpers, which need
 * onCreate to have run first. Match configurations live in an in-memory list whose entry 0 is a
 * built-in default. Every add, edit or delete writes the rest of the list to shared preferences as
 * JSON, and onCreate rebuilds the list by putting the default first again.
 */
package com.alrirel.badmintonumpire;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.multidex.MultiDexApplication;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationEx extends MultiDexApplication {
    private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationEx.class);

    /**
     * Set in onCreate and null before that, so every static helper that calls getInstance depends
     * on the application having been created.
     */
    private static ApplicationEx mInstance = null;
    public DatabaseHelper mDBHelper;

    public MediaPlayer mLeftPlusPlayer;
    public MediaPlayer mRightPlusPlayer;

    /**
     * Index 0 is always the built-in default, which is never persisted; indexes 1 and up mirror
     * the JSON array saved under MATCH_CONFIGURATIONS.
     */
    private List<MatchConfiguration> mMatchConfigs = new ArrayList<>();
    public MatchServer mMatchServer = new MatchServer();
    public MatchState mCurrentMatchState = null;

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // -1 marks that no creation time was stored yet. The first launch stores the current time,
        // but the local value stays -1, so the age check below also passes and a delete is
        // attempted.
        long logFileCreatedTime = sharedPref.getLong(GlobalDefs.LOG_FILE_CREATED_TIME, -1);
        if (logFileCreatedTime == -1)
            sharedPref.edit().putLong(GlobalDefs.LOG_FILE_CREATED_TIME, System.currentTimeMillis()).apply();

        //Delete log file if it is older than 7 days to avoid storing too much data in the disk.
        if (System.currentTimeMillis() - logFileCreatedTime > 7*24*60*60*1000L) {
            try {
                File logFile = new File(getExternalFilesDir(null), GlobalDefs.LOG_FILE_NAME);
                // Only a successful delete restarts the seven-day window; after a failed one the
                // stored time stays old, so the delete is tried again on every start.
                if (logFile.delete())
                    sharedPref.edit().putLong(GlobalDefs.LOG_FILE_CREATED_TIME, System.currentTimeMillis()).apply();
                else
                    Log.w("ApplicationEx", "Failed to delete log file");
            } catch (Exception e) {
                Log.w("ApplicationEx", "Failed to delete log file. " + e.getLocalizedMessage(), e);
            }
        }


        //Set the file appender path
        try {
            // Each configured logback file appender is pointed at the app's external files
            // directory and restarted so the new path takes effect; this runs before the first
            // LOGGER call below so that line lands in that file.
            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            List<ch.qos.logback.classic.Logger> loggers = loggerContext.getLoggerList();
            for (ch.qos.logback.classic.Logger logger : loggers) {
                Iterator<Appender<ILoggingEvent>> iter = logger.iteratorForAppenders();
                while(iter.hasNext()){
                    Appender<ILoggingEvent> appender = iter.next();
                    if(appender instanceof FileAppender){
                        FileAppender<?> fileAppender = (FileAppender<?>) appender;
                        File logFile = new File(getExternalFilesDir(null), GlobalDefs.LOG_FILE_NAME);
                        fileAppender.setFile(logFile.getAbsolutePath());
                        fileAppender.start();
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to set file appender path. " + e.getLocalizedMessage(), e);
            Log.w("ApplicationEx", "Failed to set fille appender path. " + e.getLocalizedMessage(), e);
        }

        LOGGER.info("-------------------------- ApplicationEx.onCreate() called --------------------------");


        mInstance = this;

        mLeftPlusPlayer = MediaPlayer.create(getApplicationContext(), R.raw.left_plus);
        mRightPlusPlayer = MediaPlayer.create(getApplicationContext(), R.raw.right_plus);
        mDBHelper = new DatabaseHelper(this.getApplicationContext());

        //Clear the tables holding deleted matches
        try {
            // Each start empties the two deleted-match tables, so their rows last only until the
            // next launch; a failure is logged and startup continues.
            mDBHelper.getWritableDatabase().execSQL("DELETE FROM DELETED_BADMINTON_MATCH;");
            mDBHelper.getWritableDatabase().execSQL("DELETE FROM DELETED_EXTRA_MATCH_INFO;");
        } catch (Exception e) {
            LOGGER.warn("Failed to open database. " + e.getLocalizedMessage(), e);
        }


        String matchConfigsString = sharedPref.getString("MATCH_CONFIGURATIONS", null);
        Gson gson = new GsonBuilder().create();
        // Gson maps JSON keys to the MatchConfiguration field names, so renaming those fields
        // stops saved configurations from loading; a missing preference gives a null string and so
        // a null array, which is handled below.
        ApplicationEx.MatchConfiguration[] matchConfigsArray = gson.fromJson(matchConfigsString, ApplicationEx.MatchConfiguration[].class);

        //The default configuration is always the first entry
        mMatchConfigs.add(new MatchConfiguration(21, 30, 11, 3));

        if (matchConfigsArray != null)
            Collections.addAll(mMatchConfigs, matchConfigsArray);


        // The score server starts only in the paid build and only when the preference is on; an
        // unset preference counts as on.
        if (isPro() && sharedPref.getBoolean(getString(R.string.pref_key_start_score_server_at_startup), true))
            mMatchServer.startServer();


        String readableDeviceIdPrefKey = getString(R.string.pref_key_readable_device_id);
        String readableDeviceId = sharedPref.getString(readableDeviceIdPrefKey, null);
        // The readable id is the current epoch time in seconds with its first digit dropped, so a
        // ten-digit seconds value becomes a nine-digit string; it is created once and then reused
        // from preferences.
        if (readableDeviceId == null || readableDeviceId.isEmpty()) {
            //Current time in seconds without its first digit
            readableDeviceId = Long.toString(System.currentTimeMillis() / 1000).substring(1);
            sharedPref.edit().putString(readableDeviceIdPrefKey, readableDeviceId).apply();
        }

        String deviceIdPrefKey = getString(R.string.pref_key_device_id);
        String deviceId = sharedPref.getString(deviceIdPrefKey, null);
        // The custom id is the platform ANDROID_ID, or the readable id when that is null or empty,
        // plus a _pro or _free suffix chosen by isPro; because it is stored once, it keeps that
        // suffix on later starts.
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if (deviceId == null || deviceId.isEmpty())
                deviceId = readableDeviceId;

            if (this.isPro())
                deviceId += "_pro";
            else
                deviceId += "_free";

            sharedPref.edit().putString(deviceIdPrefKey, deviceId).apply();
        }
    }

    /**
     * Returns null until onCreate has run.
     */
    public static synchronized ApplicationEx getInstance() {
        return mInstance;
    }

    /**
     * Finds the highest MATCH_ID in BADMINTON_MATCH and returns it plus two; with a highest id of
     * 5 the result is 7.
     */
    public int getNextMatchID() {
        getInstance().mDBHelper.getCompletedMatches();

        Cursor cursor = mDBHelper.getReadableDatabase().rawQuery("SELECT MAX(MATCH_ID) FROM BADMINTON_MATCH;", null);
        int lastMatchID = 0;
        if (cursor.moveToFirst())
            lastMatchID = cursor.getInt(0);
        cursor.close();


        //Remove entries belonging to match ids above the last match
        mDBHelper.getWritableDatabase().delete("EXTRA_MATCH_INFO", "MATCH_ID > " + lastMatchID, null);
        mDBHelper.getWritableDatabase().delete("MATCH_ATTRIBUTES", "MATCH_ID > " + lastMatchID, null);


        // Rows above the highest match were just removed from EXTRA_MATCH_INFO and
        // MATCH_ATTRIBUTES, so the returned id starts with no leftover extra info or attributes.
        return lastMatchID + 2;
    }

    /**
     * Fades the view in over 500 ms and, through REVERSE mode, back out, repeating twice per
     * requested second: 3 seconds gives 3*1000/500 = 6 repeats after the first run, and 0 repeats
     * without end.
     */
    public void blinkView(View view, int durationInSeconds) {
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500); //You can manage the blinking time with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);

        //Repeat forever if zero is passed
        anim.setRepeatCount(durationInSeconds == 0 ? Animation.INFINITE : durationInSeconds * 1000 / 500);

        view.startAnimation(anim);
    }

    //Returns false when the new configuration already exists as another configuration
    public boolean editMatchConfiguration(ApplicationEx.MatchConfiguration previousConfig,
                                          ApplicationEx.MatchConfiguration newMatchConfig) {
        // The first pass rejects the edit only when an entry other than previousConfig already
        // equals the new values, so saving unchanged values succeeds.
        for (ApplicationEx.MatchConfiguration config : mMatchConfigs) {
            if (!config.equals(previousConfig) && config.equals(newMatchConfig)) {
                return false;
            }
        }

        // The first entry equal to previousConfig is changed in place, so every holder of that
        // object sees the new values; if none matches, nothing changes but the list is still
        // saved.
        for (ApplicationEx.MatchConfiguration config : mMatchConfigs) {
            if (config.equals(previousConfig)) {
                config.mGamePoint = newMatchConfig.mGamePoint;
                config.mUltimateGamePoint = newMatchConfig.mUltimateGamePoint;
                config.mIntervalPoint = newMatchConfig.mIntervalPoint;
                config.mGameCount = newMatchConfig.mGameCount;
                break;
            }
        }

        //get(0) should always be the default
        List<ApplicationEx.MatchConfiguration> matchConfigs = new ArrayList<>(mMatchConfigs);
        // A copy is trimmed so the default stays at index 0 in memory but is left out of the saved
        // JSON.
        matchConfigs.remove(0);
        saveMatchConfigsInPref(matchConfigs);

        return true;
    }

    //Returns false when exactly the same configuration already exists
    public boolean addMatchConfiguration(ApplicationEx.MatchConfiguration newMatchConfig) {
        // The check covers the whole list, default included, so a new configuration equal to the
        // default is rejected as well.
        for (ApplicationEx.MatchConfiguration config : mMatchConfigs) {
            if (config.equals(newMatchConfig)) {
                return false;
            }
        }

        mMatchConfigs.add(newMatchConfig);

        //get(0) should always be the default
        List<ApplicationEx.MatchConfiguration> matchConfigs = new ArrayList<>(mMatchConfigs);
        matchConfigs.remove(0);
        saveMatchConfigsInPref(matchConfigs);

        return true;
    }

    public void deleteMatchConfiguration(ApplicationEx.MatchConfiguration matchConfig) {
        // getMatchConfigs returns the live list, so remove(0) also takes the default out of
        // mMatchConfigs; the clear and re-add below put it back at index 0 ahead of the kept
        // entries.
        List<ApplicationEx.MatchConfiguration> matchConfigs = getMatchConfigs();
        ApplicationEx.MatchConfiguration defConfig = matchConfigs.remove(0);
        List<ApplicationEx.MatchConfiguration> editedMatchConfigs = new ArrayList<>();
        // Every entry equal to matchConfig is dropped, not only the first.
        for (ApplicationEx.MatchConfiguration config : matchConfigs) {
            if (!config.equals(matchConfig))
                editedMatchConfigs.add(config);
        }

        mMatchConfigs.clear();
        mMatchConfigs.add(defConfig);
        mMatchConfigs.addAll(editedMatchConfigs);

        saveMatchConfigsInPref(editedMatchConfigs);
    }

    private void saveMatchConfigsInPref(List<ApplicationEx.MatchConfiguration> matchConfigs) {
        Gson gson = new GsonBuilder().create();
        // Written as a JSON array of objects, which onCreate reads back as MatchConfiguration[];
        // apply stores it asynchronously.
        String matchConfigsString = gson.toJson(matchConfigs.toArray(new ApplicationEx.MatchConfiguration[0]));

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("MATCH_CONFIGURATIONS", matchConfigsString);
        editor.apply();
    }


    /**
     * Returns the live field itself, so a caller's changes alter the list directly but are saved
     * only when one of the methods above runs.
     */
    public List<ApplicationEx.MatchConfiguration> getMatchConfigs() {
        return mMatchConfigs;
    }

    /**
     * Converts the screen size to dp and checks the shorter side against 350 and the longer
     * against 590 in either orientation; 1080x1920 pixels at density 3 gives 360x640 dp and
     * returns true.
     */
    public boolean isNormalScreenOrBigger() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float heightDp = metrics.heightPixels / metrics.density;
        float widthDp = metrics.widthPixels / metrics.density;

        float minDp = widthDp > heightDp ? heightDp : widthDp;
        float maxDp = widthDp > heightDp ? widthDp : heightDp;

        //min requirement for SCREENLAYOUT_SIZE_NORMAL or better
        return minDp >= 350 && maxDp >= 590;
    }

    /**
     * Any package name other than the free one counts as the paid build.
     */
    public boolean isPro() {
        return !getApplicationContext().getPackageName().equals("com.alrirel.badmintonumpire");
    }

    /**
     * Returns null when the external files directory is unavailable.
     */
    public static String getSdCardDirectoryPath() {
        File path = getInstance().getExternalFilesDir(null);
        if (path != null)
            return path.getAbsolutePath();

        return null;
    }

    public void upgradeToPro() {
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.pro_version_market_url)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * The upgrade button forwards to upgradeToPro through the singleton, and cancel only
     * dismisses.
     */
    public static void showUpgradeToProDialog(Context cntx, String msg, String title) {
        new AlertDialog.Builder(cntx)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.upgrade, (dialog, which) -> ApplicationEx.getInstance().upgradeToPro())
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    public static String getFormattedTimeLong(long time) {
        return getFormattedTime(time, true);
    }

    public static String getFormattedTime(long time) {
        return getFormattedTime(time, false);
    }

    /**
     * A time of 0 means no time and gives an empty string; otherwise the time is shown in MEDIUM
     * style for the long format and SHORT style for the short one, using the default locale and
     * time zone.
     */
    public static String getFormattedTime(long time, boolean isLongFormat) {
        if (time == 0)
            return "";

        //DateFormat type can be FULL, LONG, MEDIUM, or SHORT
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        DateFormat dateFormat = DateFormat.getTimeInstance(isLongFormat ? DateFormat.MEDIUM : DateFormat.SHORT);
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Uses the same 0 rule as getFormattedTime, with a SHORT date style.
     */
    public static String getFormattedDate(long time) {
        if (time == 0)
            return "";

        //DateFormat type can be FULL, LONG, MEDIUM, or SHORT
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        return dateFormat.format(calendar.getTime());
    }

    public static String getAppVersion() {
        String appVersion;
        try {
            // Any failure here, such as the package not being found, yields not_found instead of
            // an exception.
            PackageInfo pInfo = ApplicationEx.getInstance().getPackageManager().getPackageInfo(ApplicationEx.getInstance().getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (Exception e) {
            appVersion = "not_found";
            LOGGER.warn("Exception occurred when retrieving app version. " + e.getLocalizedMessage(), e);
        }

        return appVersion;
    }



    /**
     * Returns null when no id has been stored under the preference key.
     */
    public static String getCustomDeviceId() {
        //Not equal to readable device id
        return PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getInstance()).getString(ApplicationEx.getInstance().getString(R.string.pref_key_device_id), null);
    }

    public static String getReadableDeviceId() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getInstance()).getString(ApplicationEx.getInstance().getString(R.string.pref_key_readable_device_id), null);
    }

    /**
     * Four rule values of a match; the same four fields drive equals, the parcel format and the
     * saved JSON.
     */
    public static class MatchConfiguration implements Parcelable {
        public int mGamePoint;
        public int mUltimateGamePoint;
        public int mIntervalPoint;
        public int mGameCount;

        public MatchConfiguration(int gamePoint, int ultimateGamePoint, int intervalPoint, int gameCount) {
            mGamePoint = gamePoint;
            mUltimateGamePoint = ultimateGamePoint;
            mIntervalPoint = intervalPoint;
            mGameCount = gameCount;
        }

        /**
         * Same values as the built-in default entry: 3 games to 21, interval at 11, ultimate 30.
         */
        public MatchConfiguration() {
            mGamePoint = 21;
            mUltimateGamePoint = 30;
            mIntervalPoint = 11;
            mGameCount = 3;
        }

        public MatchConfiguration(ApplicationEx.MatchConfiguration configuration) {
            mGamePoint = configuration.mGamePoint;
            mUltimateGamePoint = configuration.mUltimateGamePoint;
            mIntervalPoint = configuration.mIntervalPoint;
            mGameCount = configuration.mGameCount;
        }

        /**
         * Reads the fields in the order writeToParcel writes them, so the two must change
         * together.
         */
        private MatchConfiguration(Parcel in) {
            mGamePoint = in.readInt();
            mUltimateGamePoint = in.readInt();
            mIntervalPoint = in.readInt();
            mGameCount = in.readInt();
        }


        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mGamePoint);
            dest.writeInt(mUltimateGamePoint);
            dest.writeInt(mIntervalPoint);
            dest.writeInt(mGameCount);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            // An interval above the game point shows as None, as does an ultimate point above
            // 1000; 21, 30, 11, 3 prints 3, the games-of text, 21, the points text, then Interval:
            // 11, ultimate: 30.
            return mGameCount + getInstance().getString(R.string.games_of) + mGamePoint
                    + getInstance().getString(R.string.points) + ". Interval: " + (mIntervalPoint > mGamePoint ? "None" : "" + mIntervalPoint)
                    + ", ultimate: " + (mUltimateGamePoint <= 1000 ? mUltimateGamePoint : "None");
        }

        @Override
        public boolean equals(Object obj) {
            // Null or any other type is unequal; two configurations match only when all four
            // fields match.
            if (!(obj instanceof ApplicationEx.MatchConfiguration))
                return false;

            ApplicationEx.MatchConfiguration rhs = (ApplicationEx.MatchConfiguration) obj;

            return rhs.mGameCount == mGameCount
                    && rhs.mGamePoint == mGamePoint
                    && rhs.mUltimateGamePoint == mUltimateGamePoint
                    && rhs.mIntervalPoint == mIntervalPoint;
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<ApplicationEx.MatchConfiguration> CREATOR = new Parcelable.Creator<ApplicationEx.MatchConfiguration>() {
            @Override
            public ApplicationEx.MatchConfiguration createFromParcel(Parcel in) {
                return new ApplicationEx.MatchConfiguration(in);
            }

            @Override
            public ApplicationEx.MatchConfiguration[] newArray(int size) {
                return new ApplicationEx.MatchConfiguration[size];
            }
        };
    }
}
