/*
 * Holds start and end times for up to five games as long values and converts them to and from a
 * string of ten pipe-separated numbers. unpack fills the game fields by position, then derives the
 * match start from the first number and the match end from the last positive one. toString writes
 * only the ten game fields, not the two derived match fields. Setters return the same object for
 * chaining, getters return 0 for game numbers outside 1–5, and getMatchDuration treats end minus
 * start as milliseconds.
 */
package com.alrirel.badmintonumpire;

import java.util.concurrent.TimeUnit;

// Start and end times of all games in a match are passed between different parts of the app.
// This class provides methods to pack and unpack this data for flexible sharing across the app.
public class MatchTimes {

    // Game times
    public long mMatchStartTime = 0;
    /**
     * The last positive value in string order, not necessarily the largest one.
     */
    public long mMatchEndTime = 0;
    public long mGame1StartTime = 0;
    public long mGame1EndTime = 0;
    public long mGame2StartTime = 0;
    public long mGame2EndTime = 0;
    public long mGame3StartTime = 0;
    public long mGame3EndTime = 0;
    public long mGame4StartTime = 0;
    public long mGame4EndTime = 0;
    public long mGame5StartTime = 0;
    public long mGame5EndTime = 0;

    // Constructors
    public MatchTimes(String sMatchTime) { unpack(sMatchTime); }

    // Return game times as a single string
    @Override
    public String toString() {
        // The leading "" makes + join strings instead of adding longs. For example, a game 1 start
        // of 1000 and end of 2000 give "1000|2000|0|0|0|0|0|0|0|0".
        return "" + mGame1StartTime + "|" + mGame1EndTime + "|" +
                mGame2StartTime + "|" + mGame2EndTime + "|" +
                mGame3StartTime + "|" + mGame3EndTime + "|" +
                mGame4StartTime + "|" + mGame4EndTime + "|" +
                mGame5StartTime + "|" + mGame5EndTime;
    }

    // Unpack the given string of times into mGame1StartTime etc
    public void unpack(String sTimes) {
        // The pipe is escaped because split takes a regex. An empty string gives one empty token,
        // which parses to 0, and a null string throws NullPointerException here.
        String[] arrayTimes = sTimes.split("\\|");

        // Tokens after the tenth fall through the switch. With fewer tokens, the remaining game
        // fields keep their current values.
        for (int i = 0; i < arrayTimes.length; i++) {
            switch (i) {
                case 0: mGame1StartTime = getLong(arrayTimes[i]); break;
                case 1: mGame1EndTime = getLong(arrayTimes[i]); break;
                case 2: mGame2StartTime = getLong(arrayTimes[i]); break;
                case 3: mGame2EndTime = getLong(arrayTimes[i]); break;
                case 4: mGame3StartTime = getLong(arrayTimes[i]); break;
                case 5: mGame3EndTime = getLong(arrayTimes[i]); break;
                case 6: mGame4StartTime = getLong(arrayTimes[i]); break;
                case 7: mGame4EndTime = getLong(arrayTimes[i]); break;
                case 8: mGame5StartTime = getLong(arrayTimes[i]); break;
                case 9: mGame5EndTime = getLong(arrayTimes[i]); break;
            }
        }

        // Set match start/end times
        if (arrayTimes.length > 0)
            mMatchStartTime = getLong(arrayTimes[0]);

        // Scans all tokens, including any after the tenth. For example, "100|500|600|0" gives an
        // end of 600, and "100|0" gives 100. If no token is positive, the field keeps its previous
        // value.
        for (String sTime : arrayTimes)
            if (getLong(sTime)>0)
                mMatchEndTime = getLong(sTime);
    }

    // Set start time for the given game
    public MatchTimes setGameStartTime(int gameNo, long time) {
        // Game numbers outside 1–5 change nothing, but this still returns the object.
        switch (gameNo) {
            case 1: this.mGame1StartTime = time; break;
            case 2: this.mGame2StartTime = time; break;
            case 3: this.mGame3StartTime = time; break;
            case 4: this.mGame4StartTime = time; break;
            case 5: this.mGame5StartTime = time; break;
        }
        return this;
    }

    // Set end time for the given game
    public MatchTimes setGameEndTime(int gameNo, long time) {
        switch (gameNo) {
            case 1: this.mGame1EndTime = time; break;
            case 2: this.mGame2EndTime = time; break;
            case 3: this.mGame3EndTime = time; break;
            case 4: this.mGame4EndTime = time; break;
            case 5: this.mGame5EndTime = time; break;
        }
        return this;
    }

    /**
     * Returns 0 for a game number outside 1–5, the same value as an unset time.
     */
    public long getGameStartTime(int gameNo) {
        long time = 0;
        switch (gameNo) {
            case 1: time = mGame1StartTime; break;
            case 2: time = mGame2StartTime; break;
            case 3: time = mGame3StartTime; break;
            case 4: time = mGame4StartTime; break;
            case 5: time = mGame5StartTime; break;
        }
        return time;
    }

    public long getGameEndTime(int gameNo) {
        long time = 0;
        switch (gameNo) {
            case 1: time = mGame1EndTime; break;
            case 2: time = mGame2EndTime; break;
            case 3: time = mGame3EndTime; break;
            case 4: time = mGame4EndTime; break;
            case 5: time = mGame5EndTime; break;
        }
        return time;
    }

    public String getMatchDuration() {
        // A zero or negative difference, including missing times, gives an empty string.
        long lDurationInMS = mMatchEndTime - mMatchStartTime;

        if (lDurationInMS > 0) {
            // Whole hours, then minutes, then seconds are taken off in turn. For example,
            // 3,725,000 ms gives 1 h, then 2 min, then 5 s, which formats as "01:02:05".
            long hours = TimeUnit.MILLISECONDS.toHours(lDurationInMS);
            lDurationInMS -= TimeUnit.HOURS.toMillis(hours);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(lDurationInMS);
            lDurationInMS -= TimeUnit.MINUTES.toMillis(minutes);
            long seconds = TimeUnit.MILLISECONDS.toSeconds(lDurationInMS);
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }
        else
            return "";
    }

    // Safely convert string to long value
    private long getLong(String s) {
        try {
            // Any parse failure, including an empty or non-numeric token, gives 0, so 0 also means
            // that no time was recorded.
            return Long.parseLong(s);
        } catch (Exception ex) {
            return 0;
        }
    }

}
