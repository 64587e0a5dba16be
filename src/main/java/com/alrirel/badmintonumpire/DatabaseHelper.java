/*
 * Stores a badminton umpiring app's matches in SQLite. Each stored match state is a full snapshot
 * row in BADMINTON_MATCH, keyed by MATCH_ID and POINT_INDEX, and the row with the highest
 * POINT_INDEX counts as the match's current or final state. Incidents go into EXTRA_MATCH_INFO,
 * keyed by match, point index and timestamp, and per-match details go into MATCH_ATTRIBUTES.
 * onCreate and onUpgrade both call createDatabase, which can be run again without harm: every
 * table uses CREATE IF NOT EXISTS, and each column-adding step first checks for a marker column. A
 * soft delete copies rows into the DELETED_ tables with SELECT *, so those tables must keep the
 * same column order as the live ones.
 */
package com.alrirel.badmintonumpire;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SQLiteOpenHelper opens the database file on the first getReadableDatabase or getWritableDatabase
 * call, and that first call is what runs onCreate or onUpgrade, so the schema is only guaranteed
 * once one of those calls has happened.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private final static Logger LOGGER = LoggerFactory.getLogger(DatabaseHelper.class);

    /**
     * When this number is raised, SQLiteOpenHelper calls onUpgrade with the version stored in the
     * file as oldVersion; the switch there only has cases for old versions 1 to 3.
     */
    private final static int DB_VERSION = 4;

    public DatabaseHelper(Context context) {
        // The database is stored as "database.db" in the app's database directory, and the null
        // factory means the default cursors are used.
        super(context, "database.db", null, DB_VERSION);

    }

    /**
     * On a brand-new file, createDatabase builds every table and adds the extra match columns;
     * updateDatabaseV4 then adds its columns to the freshly created MATCH_ATTRIBUTES table.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createDatabase(db);

        // run any updates that should only be run once on a new database.
        updateDatabaseV4(db);
    }


    /**
     * createDatabase is run again first so that tables introduced after the old version exist
     * before any ALTER touches them; its own marker check stops the match columns from being added
     * twice.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        createDatabase(db);
        // Cases 1 to 3 fall through to the same call, so any older file gets the version 4
        // columns; an oldVersion of 4 or above matches no case and only the idempotent
        // createDatabase runs.
        switch (oldVersion) {
            case 1:
            case 2:
            case 3:
                updateDatabaseV4(db);
                break;
        }
    }

    /**
     * This empty override replaces SQLiteOpenHelper's default, which throws on a downgrade, so an
     * older build opening a newer file simply keeps the newer schema.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * The order of the steps matters: both match tables must exist before upgradeDatabase alters
     * them, and MATCH_ATTRIBUTES, created by upgradeDatabaseV3, must exist before updateDatabaseV4
     * queries it.
     */
    public void createDatabase(SQLiteDatabase db) {
        // This column list must stay identical in content and order to BADMINTON_MATCH below,
        // because deleteMatchFromDB and undoMatchDeletion copy rows with INSERT ... SELECT *,
        // which matches columns by position.
        db.execSQL(
        "CREATE TABLE IF NOT EXISTS DELETED_BADMINTON_MATCH (" +
        "    MATCH_ID INTEGER," +
        "    POINT_INDEX INTEGER," +
        "    LEFT_TOP_PLAYER TEXT," +
        "    LEFT_BOTTOM_PLAYER TEXT," +
        "    RIGHT_TOP_PLAYER TEXT," +
        "    RIGHT_BOTTOM_PLAYER TEXT," +
        "    SINGLES INTEGER," +
        "    LEFT_SERVING INTEGER," +
        "    LEFT_SCORE INTEGER," +
        "    RIGHT_SCORE INTEGER," +
        "    GAME_NO INTEGER," +
        "    LEFT_WIN_COUNT INTEGER," +
        "    SCORECARD_LEFT_PLAYER_NAME TEXT," +
        "    SCORECARD_RIGHT_PLAYER_NAME TEXT," +
        "    G1_LEFT_SCORE TEXT," +
        "    G2_LEFT_SCORE TEXT," +
        "    G3_LEFT_SCORE TEXT," +
        "    G1_RIGHT_SCORE TEXT," +
        "    G2_RIGHT_SCORE TEXT," +
        "    G3_RIGHT_SCORE TEXT," +
        "    ANNOUNCEMENT TEXT" +
        ")");

        db.execSQL(
        "CREATE TABLE IF NOT EXISTS BADMINTON_MATCH (" +
        "    MATCH_ID INTEGER," +
        "    POINT_INDEX INTEGER," +
        "    LEFT_TOP_PLAYER TEXT," +
        "    LEFT_BOTTOM_PLAYER TEXT," +
        "    RIGHT_TOP_PLAYER TEXT," +
        "    RIGHT_BOTTOM_PLAYER TEXT," +
        "    SINGLES INTEGER," +
        "    LEFT_SERVING INTEGER," +
        "    LEFT_SCORE INTEGER," +
        "    RIGHT_SCORE INTEGER," +
        "    GAME_NO INTEGER," +
        "    LEFT_WIN_COUNT INTEGER," +
        "    SCORECARD_LEFT_PLAYER_NAME TEXT," +
        "    SCORECARD_RIGHT_PLAYER_NAME TEXT," +
        "    G1_LEFT_SCORE TEXT," +
        "    G2_LEFT_SCORE TEXT," +
        "    G3_LEFT_SCORE TEXT," +
        "    G1_RIGHT_SCORE TEXT," +
        "    G2_RIGHT_SCORE TEXT," +
        "    G3_RIGHT_SCORE TEXT," +
        "    ANNOUNCEMENT TEXT" +
        ")");

        // upgradeDatabase adds the same columns, in the same order, to both match tables, which
        // keeps the live and deleted tables aligned for the SELECT * copies.
        upgradeDatabase(db);
        upgradeDatabaseV2(db);
        upgradeDatabaseV3(db);
    }

    /**
     * Adds the game-format, fourth and fifth game score, timing, notes, team and completion
     * columns to both match tables, with GAME_COUNT as the marker that the step already ran. A
     * SELECT * cursor exposes the table's column names even when the table is empty, which is how
     * the check works.
     */
    private void upgradeDatabase(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM BADMINTON_MATCH", null);
        // getColumnIndex returns -1 for a column the result does not have, so any value of 0 or
        // more means the columns are already present.
        if (cursor.getColumnIndex("GAME_COUNT") >= 0) {
            // this database has already been upgraded.
            cursor.close();
            return;
        }
        cursor.close();

        db.execSQL("ALTER TABLE BADMINTON_MATCH ADD GAME_COUNT INTEGER");
        db.execSQL("ALTER TABLE BADMINTON_MATCH ADD GAME_POINT INTEGER");
        db.execSQL("ALTER TABLE BADMINTON_MATCH ADD INTERVAL_POINT INTEGER");
        db.execSQL("ALTER TABLE BADMINTON_MATCH ADD ULTIMATE_GAME_POINT INTEGER");
        db.execSQL("ALTER TABLE BADMINTON_MATCH ADD G4_LEFT_SCORE TEXT");
        db.execSQL("ALTER TABLE BADMINTON_MATCH ADD G5_LEFT_SCORE TEXT");
        db.execSQL("ALTER TABLE BADMINTON_MATCH ADD G4_RIGHT_SCORE TEXT");
        db.execSQL("ALTER TABLE BADMINTON_MATCH ADD G5_RIGHT_SCORE TEXT");
        db.execSQL("ALTER TABLE BADMINTON_MATCH ADD GAME_TIMES TEXT");
        db.execSQL("ALTER TABLE BADMINTON_MATCH ADD NOTES TEXT");
        db.execSQL("ALTER TABLE BADMINTON_MATCH ADD GAME_IN_PROGRESS INTEGER");
        db.execSQL("ALTER TABLE BADMINTON_MATCH ADD IS_TEAM_EVENT INTEGER");
        db.execSQL("ALTER TABLE BADMINTON_MATCH ADD ARENA_COURT_NUMBER TEXT");
        db.execSQL("ALTER TABLE BADMINTON_MATCH ADD LEFT_TEAM_NAME TEXT");
        db.execSQL("ALTER TABLE BADMINTON_MATCH ADD RIGHT_TEAM_NAME TEXT");
        db.execSQL("ALTER TABLE BADMINTON_MATCH ADD MATCH_COMPLETED INTEGER");
        db.execSQL("ALTER TABLE BADMINTON_MATCH ADD COMMON_TEXT_1 TEXT");
        db.execSQL("ALTER TABLE BADMINTON_MATCH ADD COMMON_TEXT_2 TEXT");

        // The deleted table gets exactly the same ADD sequence, because ALTER TABLE ADD appends at
        // the end and the order here sets the column positions.
        db.execSQL("ALTER TABLE DELETED_BADMINTON_MATCH ADD GAME_COUNT INTEGER");
        db.execSQL("ALTER TABLE DELETED_BADMINTON_MATCH ADD GAME_POINT INTEGER");
        db.execSQL("ALTER TABLE DELETED_BADMINTON_MATCH ADD INTERVAL_POINT INTEGER");
        db.execSQL("ALTER TABLE DELETED_BADMINTON_MATCH ADD ULTIMATE_GAME_POINT INTEGER");
        db.execSQL("ALTER TABLE DELETED_BADMINTON_MATCH ADD G4_LEFT_SCORE TEXT");
        db.execSQL("ALTER TABLE DELETED_BADMINTON_MATCH ADD G5_LEFT_SCORE TEXT");
        db.execSQL("ALTER TABLE DELETED_BADMINTON_MATCH ADD G4_RIGHT_SCORE TEXT");
        db.execSQL("ALTER TABLE DELETED_BADMINTON_MATCH ADD G5_RIGHT_SCORE TEXT");
        db.execSQL("ALTER TABLE DELETED_BADMINTON_MATCH ADD GAME_TIMES TEXT");
        db.execSQL("ALTER TABLE DELETED_BADMINTON_MATCH ADD NOTES TEXT");
        db.execSQL("ALTER TABLE DELETED_BADMINTON_MATCH ADD GAME_IN_PROGRESS INTEGER");
        db.execSQL("ALTER TABLE DELETED_BADMINTON_MATCH ADD IS_TEAM_EVENT INTEGER");
        db.execSQL("ALTER TABLE DELETED_BADMINTON_MATCH ADD ARENA_COURT_NUMBER TEXT");
        db.execSQL("ALTER TABLE DELETED_BADMINTON_MATCH ADD LEFT_TEAM_NAME TEXT");
        db.execSQL("ALTER TABLE DELETED_BADMINTON_MATCH ADD RIGHT_TEAM_NAME TEXT");
        db.execSQL("ALTER TABLE DELETED_BADMINTON_MATCH ADD MATCH_COMPLETED INTEGER");
        db.execSQL("ALTER TABLE DELETED_BADMINTON_MATCH ADD COMMON_TEXT_1 TEXT");
        db.execSQL("ALTER TABLE DELETED_BADMINTON_MATCH ADD COMMON_TEXT_2 TEXT");

        // Fills rows that were written before these columns existed with fixed defaults: 3 games,
        // a game point of 21, an interval point of 11 and an ultimate game point of 30, with empty
        // strings for the text columns and 0 for the flags.
        db.execSQL("UPDATE BADMINTON_MATCH SET " +
                   "GAME_COUNT = 3, " +
                   "GAME_POINT = 21, " +
                   "INTERVAL_POINT = 11, " +
                   "ULTIMATE_GAME_POINT = 30, " +
                   "G4_LEFT_SCORE = '', " +
                   "G5_LEFT_SCORE = '', " +
                   "G4_RIGHT_SCORE = '', " +
                   "G5_RIGHT_SCORE = '', " +
                   "GAME_TIMES = '', " +
                   "NOTES = '', " +
                   "GAME_IN_PROGRESS = 0, " +
                   "IS_TEAM_EVENT = 0, " +
                   "ARENA_COURT_NUMBER = 0, " +
                   "LEFT_TEAM_NAME = '', " +
                   "RIGHT_TEAM_NAME = '', " +
                   "MATCH_COMPLETED = 0, " +
                   "COMMON_TEXT_1 = '', " +
                   "COMMON_TEXT_2 = ''");

        // Worked example: if match 7 has rows with POINT_INDEX 0 to 42, the query yields (7, 42),
        // and only that row is flagged completed and has its ANNOUNCEMENT cleared.
        Cursor cur = db.rawQuery("SELECT MATCH_ID, MAX(POINT_INDEX) FROM BADMINTON_MATCH GROUP BY MATCH_ID ORDER BY MATCH_ID DESC;", null);
        // On an empty table moveToFirst finds nothing and isAfterLast is true, so the loop body
        // never runs.
        cur.moveToFirst();
        // mark the row with the latest point index of each match as completed. all other rows keep the value 0
        while (!cur.isAfterLast()) {
            db.execSQL("UPDATE BADMINTON_MATCH SET ANNOUNCEMENT = '', MATCH_COMPLETED = 1 WHERE MATCH_ID = " + cur.getInt(0) + " AND POINT_INDEX = " + cur.getInt(1) + ";");
            cur.moveToNext();
        }
        cur.close();
    }

    /**
     * Creates the incident table and its deleted twin. The second statement reuses the same DDL
     * text with only the table name swapped, which guarantees the identical column order that the
     * SELECT * copies between them depend on.
     */
    private void upgradeDatabaseV2(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS EXTRA_MATCH_INFO(" +
                   "MATCH_ID INTEGER NOT NULL, " +
                   "POINT_INDEX INTEGER NOT NULL, " +
                   "TIMESTAMP INTEGER NOT NULL, " +
                   "TYPE INTEGER, " +
                   "PLAYER TEXT, " +
                   "FAULT TEXT, " +
                   "INJURY TEXT, " +
                   "WARNING TEXT, " +
                   "INJURY_END_TIMESTAMP INTEGER, " +
                   "NOTE TEXT, " +
                   "DUMMY_TEXT_1 TEXT, " +
                   "DUMMY_TEXT_2 TEXT" +
                   ")");
        db.execSQL(("CREATE TABLE IF NOT EXISTS EXTRA_MATCH_INFO(" +
                    "MATCH_ID INTEGER NOT NULL, " +
                    "POINT_INDEX INTEGER NOT NULL, " +
                    "TIMESTAMP INTEGER NOT NULL, " +
                    "TYPE INTEGER, " +
                    "PLAYER TEXT, " +
                    "FAULT TEXT, " +
                    "INJURY TEXT, " +
                    "WARNING TEXT, " +
                    "INJURY_END_TIMESTAMP INTEGER, " +
                    "NOTE TEXT, " +
                    "DUMMY_TEXT_1 TEXT, " +
                    "DUMMY_TEXT_2 TEXT" +
                    ")").replace("EXTRA_MATCH_INFO", "DELETED_EXTRA_MATCH_INFO"));
    }

    /**
     * MATCH_ID is the primary key, so there is at most one attributes row per match; a second
     * plain INSERT for the same match fails. That is why incrementShuttleCount checks for the row
     * first and insertMatchAttributes deletes before inserting.
     */
    private void upgradeDatabaseV3(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS MATCH_ATTRIBUTES(" +
                   "MATCH_ID INTEGER PRIMARY KEY NOT NULL, " +
                   "SHUTTLE_COUNT INTEGER)");
    }

    /**
     * Adds match number, tournament, event, schedule time and officials columns to
     * MATCH_ATTRIBUTES, with MATCH_NUMBER as the marker column. The table must already exist, or
     * the probing query throws.
     */
    private void updateDatabaseV4(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM MATCH_ATTRIBUTES", null);
        if (cursor.getColumnIndex("MATCH_NUMBER") >= 0) {
            // this database has already been updated.
            cursor.close();
            return;
        }
        cursor.close();
        db.execSQL("ALTER TABLE MATCH_ATTRIBUTES ADD MATCH_NUMBER TEXT");
        db.execSQL("ALTER TABLE MATCH_ATTRIBUTES ADD TOURNAMENT_NAME TEXT");
        db.execSQL("ALTER TABLE MATCH_ATTRIBUTES ADD EVENT TEXT");
        db.execSQL("ALTER TABLE MATCH_ATTRIBUTES ADD SCHEDULED_TIMESTAMP INTEGER");
        db.execSQL("ALTER TABLE MATCH_ATTRIBUTES ADD UMPIRE TEXT");
        db.execSQL("ALTER TABLE MATCH_ATTRIBUTES ADD SERVICE_JUDGE TEXT");
    }

    /**
     * Appends one snapshot row. BADMINTON_MATCH has no key, so this never replaces an existing row
     * that has the same MATCH_ID and POINT_INDEX; it always adds a new one.
     */
    public void insertStateToDB(MatchState state) {
        ContentValues values = new ContentValues();
        values.put("MATCH_ID", state.mMatchID);
        values.put("POINT_INDEX", state.mPointIndex);
        values.put("LEFT_TOP_PLAYER", state.mLeftTopPlayer);
        values.put("LEFT_BOTTOM_PLAYER", state.mLeftBottomPlayer);
        values.put("RIGHT_TOP_PLAYER", state.mRightTopPlayer);
        values.put("RIGHT_BOTTOM_PLAYER", state.mRightBottomPlayer);
        // Booleans are stored as 1 or 0, and unpackMatchState turns any non-zero value back into
        // true.
        values.put("SINGLES", state.mSingles ? 1 : 0);
        values.put("LEFT_SERVING", state.mLeftServing ? 1 : 0);
        values.put("LEFT_SCORE", state.mLeftScore);
        values.put("RIGHT_SCORE", state.mRightScore);
        values.put("GAME_NO", state.mGameNO);
        values.put("LEFT_WIN_COUNT", state.mLeftWinCount);
        values.put("SCORECARD_LEFT_PLAYER_NAME", state.mScorecardLeftPlayerName);
        values.put("SCORECARD_RIGHT_PLAYER_NAME", state.mScorecardRightPlayerName);
        values.put("G1_LEFT_SCORE", state.mG1LeftScore);
        values.put("G2_LEFT_SCORE", state.mG2LeftScore);
        values.put("G3_LEFT_SCORE", state.mG3LeftScore);
        values.put("G1_RIGHT_SCORE", state.mG1RightScore);
        values.put("G2_RIGHT_SCORE", state.mG2RightScore);
        values.put("G3_RIGHT_SCORE", state.mG3RightScore);
        values.put("ANNOUNCEMENT", state.mAnnouncement);
        values.put("GAME_COUNT", state.mGameCount);
        values.put("GAME_POINT", state.mGamePoint);
        values.put("INTERVAL_POINT", state.mIntervalPoint);
        values.put("ULTIMATE_GAME_POINT", state.mUltimateGamePoint);
        values.put("G4_LEFT_SCORE", state.mG4LeftScore);
        values.put("G5_LEFT_SCORE", state.mG5LeftScore);
        values.put("G4_RIGHT_SCORE", state.mG4RightScore);
        values.put("G5_RIGHT_SCORE", state.mG5RightScore);
        values.put("GAME_TIMES", state.mGameTimes);
        values.put("NOTES", state.mNotes);
        values.put("GAME_IN_PROGRESS", state.mGameInProgress ? 1 : 0);
        values.put("IS_TEAM_EVENT", state.mTeamEvent ? 1 : 0);
        values.put("ARENA_COURT_NUMBER", state.mArenaCourtNumber);
        values.put("LEFT_TEAM_NAME", state.mLeftTeamName);
        values.put("RIGHT_TEAM_NAME", state.mRightTeamName);
        values.put("MATCH_COMPLETED", state.mMatchCompleted ? 1 : 0);
        // The COMMON_TEXT columns are always written as empty strings, and unpackMatchState does
        // not read them.
        values.put("COMMON_TEXT_1", "");
        values.put("COMMON_TEXT_2", "");
        // SQLiteDatabase.insert reports a failed insert by returning -1 instead of throwing.
        getWritableDatabase().insert("BADMINTON_MATCH", null, values);
    }

    /**
     * Builds a MatchState from the row the cursor currently points at. Columns are looked up by
     * name, so any SELECT * over BADMINTON_MATCH works whatever the column order; positioning and
     * closing the cursor are left to the caller.
     */
    public MatchState unpackMatchState(Cursor cursor) {
        MatchState state = new MatchState();
        state.mMatchID = cursor.getInt(cursor.getColumnIndex("MATCH_ID"));
        state.mPointIndex = cursor.getInt(cursor.getColumnIndex("POINT_INDEX"));
        state.mLeftTopPlayer = cursor.getString(cursor.getColumnIndex("LEFT_TOP_PLAYER"));
        state.mLeftBottomPlayer = cursor.getString(cursor.getColumnIndex("LEFT_BOTTOM_PLAYER"));
        state.mRightTopPlayer = cursor.getString(cursor.getColumnIndex("RIGHT_TOP_PLAYER"));
        state.mRightBottomPlayer = cursor.getString(cursor.getColumnIndex("RIGHT_BOTTOM_PLAYER"));
        state.mSingles = cursor.getInt(cursor.getColumnIndex("SINGLES")) != 0;
        state.mLeftServing = cursor.getInt(cursor.getColumnIndex("LEFT_SERVING")) != 0;
        state.mLeftScore = cursor.getInt(cursor.getColumnIndex("LEFT_SCORE"));
        state.mRightScore = cursor.getInt(cursor.getColumnIndex("RIGHT_SCORE"));
        state.mGameNO = cursor.getInt(cursor.getColumnIndex("GAME_NO"));
        state.mLeftWinCount = cursor.getInt(cursor.getColumnIndex("LEFT_WIN_COUNT"));
        state.mScorecardLeftPlayerName = cursor.getString(cursor.getColumnIndex("SCORECARD_LEFT_PLAYER_NAME"));
        state.mScorecardRightPlayerName = cursor.getString(cursor.getColumnIndex("SCORECARD_RIGHT_PLAYER_NAME"));
        state.mG1LeftScore = cursor.getString(cursor.getColumnIndex("G1_LEFT_SCORE"));
        state.mG2LeftScore = cursor.getString(cursor.getColumnIndex("G2_LEFT_SCORE"));
        state.mG3LeftScore = cursor.getString(cursor.getColumnIndex("G3_LEFT_SCORE"));
        state.mG1RightScore = cursor.getString(cursor.getColumnIndex("G1_RIGHT_SCORE"));
        state.mG2RightScore = cursor.getString(cursor.getColumnIndex("G2_RIGHT_SCORE"));
        state.mG3RightScore = cursor.getString(cursor.getColumnIndex("G3_RIGHT_SCORE"));
        state.mAnnouncement = cursor.getString(cursor.getColumnIndex("ANNOUNCEMENT"));
        state.mGameCount = cursor.getInt(cursor.getColumnIndex("GAME_COUNT"));
        state.mGamePoint = cursor.getInt(cursor.getColumnIndex("GAME_POINT"));
        state.mIntervalPoint = cursor.getInt(cursor.getColumnIndex("INTERVAL_POINT"));
        state.mUltimateGamePoint = cursor.getInt(cursor.getColumnIndex("ULTIMATE_GAME_POINT"));
        state.mG4LeftScore = cursor.getString(cursor.getColumnIndex("G4_LEFT_SCORE"));
        state.mG5LeftScore = cursor.getString(cursor.getColumnIndex("G5_LEFT_SCORE"));
        state.mG4RightScore = cursor.getString(cursor.getColumnIndex("G4_RIGHT_SCORE"));
        state.mG5RightScore = cursor.getString(cursor.getColumnIndex("G5_RIGHT_SCORE"));
        state.mGameTimes = cursor.getString(cursor.getColumnIndex("GAME_TIMES"));
        state.mNotes = cursor.getString(cursor.getColumnIndex("NOTES"));
        state.mGameInProgress = cursor.getInt(cursor.getColumnIndex("GAME_IN_PROGRESS")) != 0;
        state.mTeamEvent = cursor.getInt(cursor.getColumnIndex("IS_TEAM_EVENT")) != 0;
        // ARENA_COURT_NUMBER is read as text; the integer 0 written by the upgrade backfill comes
        // back from SQLite as the string "0".
        state.mArenaCourtNumber = cursor.getString(cursor.getColumnIndex("ARENA_COURT_NUMBER"));
        state.mLeftTeamName = cursor.getString(cursor.getColumnIndex("LEFT_TEAM_NAME"));
        state.mRightTeamName = cursor.getString(cursor.getColumnIndex("RIGHT_TEAM_NAME"));
        state.mMatchCompleted = cursor.getInt(cursor.getColumnIndex("MATCH_COMPLETED")) != 0;
        return state;
    }

    /**
     * Removes the snapshot for one point index together with every incident recorded at that same
     * point, with no copy kept in the DELETED_ tables. Removing a match's newest row makes the
     * previous point index its maximum, so getFinalMatchState then returns the earlier state.
     */
    void deleteStateFromDB(MatchState state) {
        getWritableDatabase().delete("BADMINTON_MATCH", "MATCH_ID = " + state.mMatchID + " AND POINT_INDEX = " + state.mPointIndex, null);
        getWritableDatabase().delete("EXTRA_MATCH_INFO", "MATCH_ID = " + state.mMatchID + " AND POINT_INDEX = " + state.mPointIndex, null);
    }

    /**
     * Soft delete: each table's rows are copied into its DELETED_ twin before being removed.
     * Reversing that order would lose the rows, and undoMatchDeletion depends on the copies.
     */
    void deleteMatchFromDB(int matchID) {
        // move the match state in database.
        getWritableDatabase().execSQL("INSERT INTO DELETED_BADMINTON_MATCH SELECT * FROM BADMINTON_MATCH WHERE MATCH_ID = " + matchID + ";");
        getWritableDatabase().delete("BADMINTON_MATCH", "MATCH_ID = " + matchID, null);

        // move the extra match states in the database.
        getWritableDatabase().execSQL("INSERT INTO DELETED_EXTRA_MATCH_INFO SELECT * FROM EXTRA_MATCH_INFO WHERE MATCH_ID = " + matchID + ";");
        getWritableDatabase().delete("EXTRA_MATCH_INFO", "MATCH_ID = " + matchID, null);
    }

    /**
     * Removes the match from the live tables without copying it anywhere, so undoMatchDeletion
     * cannot bring it back. DELETED_ tables and MATCH_ATTRIBUTES are left untouched.
     */
    void completelyDeleteMatchFromDB(int matchID) {
        getWritableDatabase().delete("BADMINTON_MATCH", "MATCH_ID = " + matchID, null);
        getWritableDatabase().delete("EXTRA_MATCH_INFO", "MATCH_ID = " + matchID, null);
    }

    /**
     * Mirror of deleteMatchFromDB. Because the match tables have no keys, restored rows are added
     * alongside any live rows that already carry the same MATCH_ID.
     */
    void undoMatchDeletion(int matchID) {
        // move back the match state in database.
        getWritableDatabase().execSQL("INSERT INTO BADMINTON_MATCH SELECT * FROM DELETED_BADMINTON_MATCH WHERE MATCH_ID = " + matchID + ";");
        getWritableDatabase().delete("DELETED_BADMINTON_MATCH", "MATCH_ID = " + matchID, null);

        // move back the extra match states in the database.
        getWritableDatabase().execSQL("INSERT INTO EXTRA_MATCH_INFO SELECT * FROM DELETED_EXTRA_MATCH_INFO WHERE MATCH_ID = " + matchID + ";");
        getWritableDatabase().delete("DELETED_EXTRA_MATCH_INFO", "MATCH_ID = " + matchID, null);
    }

    /**
     * Loads the newest snapshot of the match and returns early if there is none or it is already
     * flagged completed. Otherwise it records the end time of the current game if it is missing,
     * then appends one extra row that holds the completion state and the given summary.
     */
    public void markMatchAsComplete(int matchID, String matchResultTextSummary) {
        // MAX over no rows still returns a single NULL row, so this check does not catch an
        // unknown match. The NULL reads as 0, no row for that match has POINT_INDEX 0, and the
        // check after the second query returns instead.
        Cursor cur = getReadableDatabase().rawQuery("SELECT MAX(POINT_INDEX) FROM BADMINTON_MATCH WHERE MATCH_ID = " + matchID + ";", null);
        cur.moveToFirst();
        if (cur.isAfterLast()) {
            cur.close();
            return;
        }

        Cursor cur1 = getReadableDatabase().rawQuery("SELECT * FROM BADMINTON_MATCH WHERE MATCH_ID = " + matchID + " AND POINT_INDEX = " + cur.getInt(0) + ";", null);
        cur1.moveToFirst();
        if (cur1.isAfterLast()) {
            cur1.close();
            cur.close();
            return;
        }

        MatchState state = unpackMatchState(cur1);
        if (state.mMatchCompleted) {
            // the match is already completed.
            cur1.close();
            cur.close();
            return;
        }

        MatchTimes matchTimes = new MatchTimes(state.mGameTimes);
        // When the stored end time for the current game number is zero or negative, the current
        // time in milliseconds is set, and the string form of the result replaces GAME_TIMES in
        // the row about to be appended.
        if (matchTimes.getGameEndTime(state.mGameNO) <= 0) {
            // the end time of the current game is not set yet.
            state.mGameTimes = matchTimes.setGameEndTime(state.mGameNO, Calendar.getInstance().getTimeInMillis()).toString();
        }

        // modify the match state to indicate that the match has been completed.
        state.mPointIndex++;
        state.mGameNO++;
        state.mLeftScore = 0;
        state.mRightScore = 0;
        state.mAnnouncement = matchResultTextSummary;
        state.mMatchCompleted = true;
        // Worked example: a newest row at point 57, game 3, score 21-18 produces a new row at
        // point 58, game 4, score 0-0, with the summary as ANNOUNCEMENT and MATCH_COMPLETED set to
        // 1. The older rows stay unchanged.
        insertStateToDB(state);

        cur1.close();
        cur.close();
    }

    /**
     * Every row of the match with MATCH_COMPLETED = 1 is deleted, so the highest remaining point
     * index becomes the match's final state again.
     */
    public void unMarkMatchAsComplete(int matchID) {
        // this deletes the match completion row in the db
        getWritableDatabase().delete("BADMINTON_MATCH", "MATCH_ID = " + matchID + " AND MATCH_COMPLETED = 1", null);
    }

    /**
     * Walks every match ID from highest to lowest and loads the row at that match's highest point
     * index. Matches whose newest row is flagged completed are returned in that order. All the
     * others are soft-deleted, so this read also removes unfinished matches from the live tables.
     */
    public List<MatchState> getCompletedMatches() {
        List<MatchState> completedMatches = new ArrayList<>();
        List<Integer> matchesToDelete = new ArrayList<>();
        // The GROUP BY gives one (MATCH_ID, highest POINT_INDEX) pair per match; the second query
        // fetches the full row for that pair.
        Cursor cur = getReadableDatabase().rawQuery("SELECT MATCH_ID, MAX(POINT_INDEX) FROM BADMINTON_MATCH GROUP BY MATCH_ID ORDER BY MATCH_ID DESC;", null);
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            Cursor cur1 = getReadableDatabase().rawQuery("SELECT * FROM BADMINTON_MATCH WHERE "
                                                         + "MATCH_ID = " + cur.getInt(0) + " AND "
                                                         + "POINT_INDEX = " + cur.getInt(1) + ";", null);
            cur1.moveToFirst();

            if (!cur1.isAfterLast()) {
                MatchState state = unpackMatchState(cur1);

                if (state.mMatchCompleted) {
                    completedMatches.add(state);
                } else {
                    // matches that are not completed are deleted.
                    matchesToDelete.add(state.mMatchID);
                }
            } else {
                LOGGER.warn("unexpected");
            }
            cur1.close();
            cur.moveToNext();
        }

        // The deletions are collected and only applied after the scan, so no rows are removed
        // while the grouped cursor is still being read.
        for (Integer matchIDToDelete : matchesToDelete) {
            LOGGER.info("match deleted " + matchIDToDelete);
            // deleteMatchFromDB moves the rows to the DELETED_ tables, so undoMatchDeletion can
            // restore these matches.
            ApplicationEx.getInstance().mDBHelper.deleteMatchFromDB(matchIDToDelete);
        }

        cur.close();
        return completedMatches;
    }

    /**
     * Appends one incident row. The type is stored as its numeric value from getNumVal and read
     * back by unpackMatchStateExtra; the two DUMMY_TEXT columns are always empty.
     */
    public void insertStateExtraToDB(MatchStateExtra state) {
        ContentValues values = new ContentValues();
        values.put("MATCH_ID", state.mMatchID);
        values.put("POINT_INDEX", state.mPointIndex);
        values.put("TIMESTAMP", state.mTimestamp);
        values.put("TYPE", state.mType.getNumVal());
        values.put("PLAYER", state.mPlayer);
        values.put("FAULT", state.mFault);
        values.put("INJURY", state.mInjury);
        values.put("WARNING", state.mWarning);
        values.put("INJURY_END_TIMESTAMP", state.mInjuryEndTimestamp);
        values.put("NOTE", state.mNote);
        values.put("DUMMY_TEXT_1", "");
        values.put("DUMMY_TEXT_2", "");
        getWritableDatabase().insert("EXTRA_MATCH_INFO", null, values);
    }

    /**
     * Builds a MatchStateExtra from the current cursor row. The stored number is compared with the
     * value of each of the nine listed ExtraType constants, and a number that matches none of them
     * leaves mType as the new object set it.
     */
    public MatchStateExtra unpackMatchStateExtra(Cursor cursor) {
        MatchStateExtra stateExtra = new MatchStateExtra();
        stateExtra.mMatchID = cursor.getInt(cursor.getColumnIndex("MATCH_ID"));
        stateExtra.mPointIndex = cursor.getInt(cursor.getColumnIndex("POINT_INDEX"));
        stateExtra.mTimestamp = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
        stateExtra.mPlayer = cursor.getString(cursor.getColumnIndex("PLAYER"));
        stateExtra.mFault = cursor.getString(cursor.getColumnIndex("FAULT"));
        stateExtra.mInjury = cursor.getString(cursor.getColumnIndex("INJURY"));
        stateExtra.mWarning = cursor.getString(cursor.getColumnIndex("WARNING"));
        // A NULL INJURY_END_TIMESTAMP reads back as 0.
        stateExtra.mInjuryEndTimestamp = cursor.getLong(cursor.getColumnIndex("INJURY_END_TIMESTAMP"));
        stateExtra.mNote = cursor.getString(cursor.getColumnIndex("NOTE"));
        int numVal = cursor.getInt(cursor.getColumnIndex("TYPE"));
        if (numVal == MatchStateExtra.ExtraType.TYPE_FAULT.getNumVal()) {
            stateExtra.mType = MatchStateExtra.ExtraType.TYPE_FAULT;
        } else if (numVal == MatchStateExtra.ExtraType.TYPE_RETIRED.getNumVal()) {
            stateExtra.mType = MatchStateExtra.ExtraType.TYPE_RETIRED;
        } else if (numVal == MatchStateExtra.ExtraType.TYPE_WARNING.getNumVal()) {
            stateExtra.mType = MatchStateExtra.ExtraType.TYPE_WARNING;
        } else if (numVal == MatchStateExtra.ExtraType.TYPE_NOTE.getNumVal()) {
            stateExtra.mType = MatchStateExtra.ExtraType.TYPE_NOTE;
        } else if (numVal == MatchStateExtra.ExtraType.TYPE_SUSPEND.getNumVal()) {
            stateExtra.mType = MatchStateExtra.ExtraType.TYPE_SUSPEND;
        } else if (numVal == MatchStateExtra.ExtraType.TYPE_REFEREE_CALLED.getNumVal()) {
            stateExtra.mType = MatchStateExtra.ExtraType.TYPE_REFEREE_CALLED;
        } else if (numVal == MatchStateExtra.ExtraType.TYPE_SERVICE_COURT_CORRECTION.getNumVal()) {
            stateExtra.mType = MatchStateExtra.ExtraType.TYPE_SERVICE_COURT_CORRECTION;
        } else if (numVal == MatchStateExtra.ExtraType.TYPE_OVERRULE_LINE_JUDGE.getNumVal()) {
            stateExtra.mType = MatchStateExtra.ExtraType.TYPE_OVERRULE_LINE_JUDGE;
        } else if (numVal == MatchStateExtra.ExtraType.TYPE_INJURED.getNumVal()) {
            stateExtra.mType = MatchStateExtra.ExtraType.TYPE_INJURED;
        }
        return stateExtra;
    }

    /**
     * One incident is identified by match, point index and timestamp together, and every row that
     * shares all three is removed.
     */
    void deleteStateExtraFromDB(MatchStateExtra stateExtra) {
        getWritableDatabase().delete(
            "EXTRA_MATCH_INFO",
            "MATCH_ID = " + stateExtra.mMatchID
                + " AND POINT_INDEX = " + stateExtra.mPointIndex
                + " AND TIMESTAMP = " + stateExtra.mTimestamp,
            null);
    }

    /**
     * Returns the match's incidents in timestamp order, each paired with the snapshot stored at
     * that incident's point index. The LinkedHashMap keeps the insertion order, and incidents
     * whose point index has no snapshot row are left out.
     */
    public Map<MatchStateExtra, MatchState> getIncidents(int matchID) {
        Map<MatchStateExtra, MatchState> incidents = new LinkedHashMap<>();
        Cursor cur = getReadableDatabase().rawQuery("SELECT * FROM EXTRA_MATCH_INFO WHERE "
                                                    + "MATCH_ID = " + matchID + " ORDER BY TIMESTAMP;", null);
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            MatchStateExtra extra = unpackMatchStateExtra(cur);
            if (extra != null) {
                MatchState currentState = null;
                Cursor cur1 = getReadableDatabase().rawQuery("SELECT * FROM BADMINTON_MATCH WHERE "
                                                             + "MATCH_ID = " + matchID + " AND "
                                                             + "POINT_INDEX = " + extra.mPointIndex + ";", null);
                cur1.moveToFirst();
                if (!cur1.isAfterLast()) {
                    currentState = unpackMatchState(cur1);
                }
                cur1.close();

                if (currentState != null) {
                    incidents.put(extra, currentState);
                }
            }
            cur.moveToNext();
        }
        cur.close();
        return incidents;
    }

    /**
     * Returns the newest snapshot of the match, or null when there is none. As in
     * markMatchAsComplete, an unknown match yields a NULL maximum read as 0, and the null comes
     * from the second lookup finding no row.
     */
    public MatchState getFinalMatchState(int matchID) {
        Cursor cur = getReadableDatabase().rawQuery("SELECT MAX(POINT_INDEX) FROM BADMINTON_MATCH WHERE MATCH_ID = " + matchID + ";", null);
        cur.moveToFirst();
        if (cur.isAfterLast()) {
            cur.close();
            return null;
        }

        Cursor cur1 = getReadableDatabase().rawQuery("SELECT * FROM BADMINTON_MATCH WHERE "
                                                     + "MATCH_ID = " + matchID + " AND "
                                                     + "POINT_INDEX = " + cur.getInt(0) + ";", null);
        cur1.moveToFirst();
        if (cur1.isAfterLast()) {
            cur1.close();
            cur.close();
            return null;
        }

        MatchState state = unpackMatchState(cur1);
        cur1.close();
        cur.close();
        return state;
    }

    /**
     * Returns the incidents recorded at one point, oldest first, and an empty list when there are
     * none.
     */
    public List<MatchStateExtra> getMatchStateExtra(int matchID, int pointIndex) {
        List<MatchStateExtra> stateExtras = new ArrayList<>();
        Cursor cur = getReadableDatabase().rawQuery("SELECT * FROM EXTRA_MATCH_INFO WHERE "
                                                    + "MATCH_ID = " + matchID + " AND "
                                                    + "POINT_INDEX = " + pointIndex + " ORDER BY "
                                                    + "TIMESTAMP ASC;", null);
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            stateExtras.add(unpackMatchStateExtra(cur));
            cur.moveToNext();
        }
        cur.close();
        return stateExtras;
    }


    /**
     * A match without an attributes row counts as using 1 shuttle; otherwise the stored count is
     * returned.
     */
    public int getShuttleCount(int matchID) {
        Cursor cur = getReadableDatabase().rawQuery("SELECT SHUTTLE_COUNT FROM MATCH_ATTRIBUTES WHERE MATCH_ID = " + matchID + ";", null);
        cur.moveToFirst();
        if (cur.isAfterLast()) {
            cur.close();
            return 1;
        }
        int shuttleCount = cur.getInt(0);
        cur.close();
        return shuttleCount;
    }

    /**
     * Adds incrementAmount to the current count, never lets the result drop below 1, and stores it
     * by updating the row or inserting one if it is missing. Example: a stored 3 with -5 gives -2,
     * which is raised to 1; a match with no row and +1 gives 1 + 1 = 2, which is inserted.
     */
    public int incrementShuttleCount(int matchID, int incrementAmount) {
        int newShuttleCount = getShuttleCount(matchID) + incrementAmount;
        if (newShuttleCount < 1) {
            newShuttleCount = 1;
        }

        boolean insertRow = true;
        // COUNT always returns exactly one row; a value of 0 means the match has no attributes row
        // and needs an INSERT, since MATCH_ID is the primary key.
        Cursor cursor = getReadableDatabase().rawQuery(
        "SELECT COUNT(MATCH_ID) FROM MATCH_ATTRIBUTES WHERE MATCH_ID = " + matchID + ";",
        null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast() && cursor.getInt(0) != 0) {
            insertRow = false;
        }
        cursor.close();

        try {
            if (insertRow) {
                // no data row exists. do an insert.
                getWritableDatabase().execSQL(
                "INSERT INTO MATCH_ATTRIBUTES(MATCH_ID, SHUTTLE_COUNT) " +
                "VALUES(" + matchID + ", " + newShuttleCount + ");");
            } else {
                // row exists. do an update
                getWritableDatabase().execSQL(
                "UPDATE MATCH_ATTRIBUTES " +
                "SET SHUTTLE_COUNT = " + newShuttleCount + " " +
                "WHERE MATCH_ID=" + matchID + ";");
            }
        } catch (Exception e) {
            // A failed write is only logged, and the computed count is still returned, so the
            // caller may see a value that was not stored.
            LOGGER.warn("Exception occurred when setting shuttle count. match id: " +  matchID + ", shuttle count: " + newShuttleCount + ". " + e.getLocalizedMessage(), e);
        }

        return newShuttleCount;
    }

    /**
     * Reads every attributes column by name, so this only works on tables that already have the
     * columns added by updateDatabaseV4.
     */
    private MatchAttributes unpackMatchAttributes(Cursor cursor) {
        MatchAttributes matchAttributes = new MatchAttributes();
        matchAttributes.matchId = cursor.getInt(cursor.getColumnIndex("MATCH_ID"));
        matchAttributes.matchNumber = cursor.getString(cursor.getColumnIndex("MATCH_NUMBER"));
        matchAttributes.shuttleCount = cursor.getInt(cursor.getColumnIndex("SHUTTLE_COUNT"));
        matchAttributes.tournamentName = cursor.getString(cursor.getColumnIndex("TOURNAMENT_NAME"));
        matchAttributes.event = cursor.getString(cursor.getColumnIndex("EVENT"));
        matchAttributes.scheduledTimestamp = cursor.getLong(cursor.getColumnIndex("SCHEDULED_TIMESTAMP"));
        matchAttributes.umpire = cursor.getString(cursor.getColumnIndex("UMPIRE"));
        matchAttributes.serviceJudge = cursor.getString(cursor.getColumnIndex("SERVICE_JUDGE"));
        return matchAttributes;
    }

    /**
     * Returns null when the match has no attributes row; otherwise it returns the single row
     * allowed by the primary key.
     */
    public MatchAttributes getMatchAttributes(int matchID) {
        MatchAttributes matchAttributes = null;
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM MATCH_ATTRIBUTES WHERE MATCH_ID = " + matchID + ";", null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            matchAttributes = unpackMatchAttributes(cursor);
        }
        cursor.close();
        return matchAttributes;
    }

    /**
     * Replaces the whole row by deleting and then inserting, because a plain insert for an
     * existing MATCH_ID would hit the primary key and fail; any field left unset on the object
     * overwrites the stored value.
     */
    public void insertMatchAttributes(MatchAttributes matchAttributes) {
        // delete the existing data row, if any
        getWritableDatabase().delete("MATCH_ATTRIBUTES", "MATCH_ID = " + matchAttributes.matchId, null);

        // and then insert the data row
        ContentValues values = new ContentValues();
        values.put("MATCH_ID", matchAttributes.matchId);
        values.put("MATCH_NUMBER", matchAttributes.matchNumber);
        values.put("SHUTTLE_COUNT", matchAttributes.shuttleCount);
        values.put("TOURNAMENT_NAME", matchAttributes.tournamentName);
        values.put("EVENT", matchAttributes.event);
        values.put("SCHEDULED_TIMESTAMP", matchAttributes.scheduledTimestamp);
        values.put("UMPIRE", matchAttributes.umpire);
        values.put("SERVICE_JUDGE", matchAttributes.serviceJudge);
        getWritableDatabase().insert("MATCH_ATTRIBUTES", null, values);
    }
}
