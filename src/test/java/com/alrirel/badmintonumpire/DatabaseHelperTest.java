/*
 * Robolectric tests of DatabaseHelper through the helper held by the shared ApplicationEx
 * instance. The first test replaces that helper. It builds a version-1 database by hand, reopens
 * it through a new helper, and checks that the match rows survive the upgrade and that match
 * attributes can be stored afterwards. The second checks the floor on the shuttle counter.
 */
package com.alrirel.badmintonumpire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The match store: its upgrade from the first schema and the shuttle count. (Deleting a match and
 * undoing it is run from the history list in MainActivityTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private final ApplicationEx app = ApplicationEx.getInstance();

    @Test
    public void versionOneDatabaseIsUpgradedWithItsMatchesKept() {
        // The running helper is closed before its file is deleted, so the next open starts from
        // the hand-built schema.
        app.mDBHelper.close();
        app.deleteDatabase("database.db");
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("database.db"), null);
        v1.execSQL("CREATE TABLE BADMINTON_MATCH (MATCH_ID INTEGER, POINT_INDEX INTEGER, LEFT_TOP_PLAYER TEXT,"
                + " LEFT_BOTTOM_PLAYER TEXT, RIGHT_TOP_PLAYER TEXT, RIGHT_BOTTOM_PLAYER TEXT, SINGLES INTEGER,"
                + " LEFT_SERVING INTEGER, LEFT_SCORE INTEGER, RIGHT_SCORE INTEGER, GAME_NO INTEGER,"
                + " LEFT_WIN_COUNT INTEGER, SCORECARD_LEFT_PLAYER_NAME TEXT, SCORECARD_RIGHT_PLAYER_NAME TEXT,"
                + " G1_LEFT_SCORE TEXT, G2_LEFT_SCORE TEXT, G3_LEFT_SCORE TEXT, G1_RIGHT_SCORE TEXT,"
                + " G2_RIGHT_SCORE TEXT, G3_RIGHT_SCORE TEXT, ANNOUNCEMENT TEXT)");
        // Two rows for match 3, at point indexes 0 and 1 with right scores 19 and 20. The
        // assertions expect only the last row, point 1 with 20, to come back as the match.
        for (int point = 0; point < 2; point++)
            v1.execSQL("INSERT INTO BADMINTON_MATCH VALUES (3, ?, 'Ann', 'Ann', 'Bob', 'Bob', 1, 1, 21, ?, 2, 2,"
                    + " 'Ann', 'Bob', '21', '21', '', '10', '19', '', 'Ann won')", new Object[]{point, 19 + point});
        // Stamping the file as version 1 is what makes the new helper run its upgrade steps when
        // it opens the file.
        v1.setVersion(1);
        v1.close();

        app.mDBHelper = new DatabaseHelper(app);

        assertEquals(4, app.mDBHelper.getWritableDatabase().getVersion());
        List<MatchState> matches = app.mDBHelper.getCompletedMatches();
        assertEquals(1, matches.size());
        MatchState match = matches.get(0);
        assertEquals(3, match.mMatchID);
        assertEquals(1, match.mPointIndex);
        assertEquals(20, match.mRightScore);
        assertEquals("Ann", match.mScorecardLeftPlayerName);
        // The version-1 table has no column for game count or completion, so these two values must
        // be filled in by the upgrade or by the reading code.
        assertEquals(3, match.mGameCount);
        assertTrue(match.mMatchCompleted);
        MatchAttributes attributes = new MatchAttributes();
        attributes.matchId = 3;
        attributes.matchNumber = "M1";
        app.mDBHelper.insertMatchAttributes(attributes);
        assertEquals("M1", app.mDBHelper.getMatchAttributes(3).matchNumber);
    }

    @Test
    public void shuttleCountNeverDropsBelowOne() {
        // Match 6 has no count yet, and adding 2 gives 3, so the count starts at 1. Subtracting 5
        // would reach -2, but the count is held at 1 and stays 1 when read back.
        assertEquals(3, app.mDBHelper.incrementShuttleCount(6, 2));
        assertEquals(1, app.mDBHelper.incrementShuttleCount(6, -5));
        assertEquals(1, app.mDBHelper.getShuttleCount(6));
    }
}
