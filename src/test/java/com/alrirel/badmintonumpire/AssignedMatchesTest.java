/*
 * Runs the assigned-match screens end to end under Robolectric. Before each test, the JSON of
 * tournament matches is copied to a temporary file, with THIS_DEVICE replaced by this device's
 * readable id. The file's path is put in FirebaseFirestore.DATA_PROPERTY, and the After method
 * clears it again. Each test opens a list of cards, starts a match in Setup and plays it through
 * MatchPlay to the match complete screen. The upload runs asynchronously, so waitFor alternates
 * short sleeps with idling the main looper until its result shows. tournamentMatch then reads the
 * stored document back through a snapshot listener.
 */
package com.alrirel.badmintonumpire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alrirel.cards.CardsView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Tournament matches assigned to this device: listed from the Firestore stand-in, umpired from
 * Setup to the end, and their scores uploaded through the Cloud Functions stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AssignedMatchesTest {
    /**
     * The folder and its copy are deleted after each test, so an upload made by one test never
     * shows in the data of another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ApplicationEx app = ApplicationEx.getInstance();

    /**
     * A fresh copy of the data for each test, with this device's id as the scoring device of the
     * first two matches.
     */
    @Before
    public void loadTournamentMatches() throws Exception {
        // commit writes synchronously, so the value is stored before any activity of the test is
        // built.
        app.getSharedPreferences("SETTINGS", 0).edit().putBoolean("setup_help_not_shown", false).commit();
        String data;
        // The leading slash makes the name absolute on the test classpath instead of relative to
        // this class's package.
        try (InputStream in = getClass().getResourceAsStream("/tournament-matches.json")) {
            data = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        File file = folder.newFile("firestore.json");
        Files.write(file.toPath(), data.replace("THIS_DEVICE", ApplicationEx.getReadableDeviceId()).getBytes(StandardCharsets.UTF_8));
        // System properties are global to the JVM, which is why unloadTournamentMatches clears
        // this one after every test.
        System.setProperty(FirebaseFirestore.DATA_PROPERTY, file.getPath());
    }

    @After
    public void unloadTournamentMatches() {
        System.clearProperty(FirebaseFirestore.DATA_PROPERTY);
    }

    private static void idle() {
        // Runs every task posted to the main looper so far, such as listener callbacks and UI
        // updates the activities queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static CardsView cards(Activity activity) {
        // Idled first so that cards filled in by callbacks after the activity was built are
        // present.
        idle();
        return activity.findViewById(R.id.cardsView);
    }

    /** Opens Setup from the start button of the assigned list's first card. */
    private static Setup startFirstAssignedMatch(AssignedMatchesActivity assigned) {
        // The click only records the started intent; the intent is taken from the shadow and used
        // to build Setup, which Robolectric does not start on its own.
        cards(assigned).getCard(0).getCurrentView().findViewById(R.id.startMatchButton).performClick();
        return Robolectric.buildActivity(Setup.class, shadowOf(assigned).getNextStartedActivityForResult().intent).setup().get();
    }

    @Test
    public void assignedMatchesAreListedInStartOrderAndOpenALockedSetup() {
        AssignedMatchesActivity assigned = Robolectric.buildActivity(AssignedMatchesActivity.class).setup().get();

        CardsView cards = cards(assigned);
        // Only the two matches carrying this device's id become cards, with the earlier-starting
        // one first.
        assertEquals(2, cards.getCardCount());
        assertEquals("Cid vs Dan", text(cards.getCard(0).getCurrentView(), R.id.playerNamesText));
        assertEquals("Eli vs Fin", text(cards.getCard(1).getCurrentView(), R.id.playerNamesText));

        // android.R.id.content holds the activity's own layout, so the lookups below search only
        // Setup's views.
        View setup = startFirstAssignedMatch(assigned).findViewById(android.R.id.content);
        assertEquals("Cid", text(setup, R.id.setupLeftEvenPlayerText));
        assertEquals("Dan", text(setup, R.id.setupRightEvenPlayerText));
        assertEquals("Hawks", text(setup, R.id.leftTeam));
        assertEquals("Owls", text(setup, R.id.rightTeam));
        assertEquals("1", text(setup, R.id.courtNumber));
        // Players and teams come from the tournament match, so their fields are shown but cannot
        // be edited.
        assertFalse(setup.findViewById(R.id.setupLeftEvenPlayerText).isEnabled());
        assertFalse(setup.findViewById(R.id.setupRightEvenPlayerText).isEnabled());
        assertFalse(setup.findViewById(R.id.leftTeam).isEnabled());
        assertFalse(setup.findViewById(R.id.rightTeam).isEnabled());
    }

    @Test
    public void playedMatchIsUploadedAndListedAsCompleted() {
        AssignedMatchesActivity assigned = Robolectric.buildActivity(AssignedMatchesActivity.class).setup().get();
        GameCompleteActivity complete = playToTheEnd(startFirstAssignedMatch(assigned));

        // Polls until the latest toast is the uploaded message, which appears only after the score
        // sheet is made and the upload has finished.
        waitFor(() -> app.getString(R.string.scores_uploaded).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, complete.findViewById(R.id.buttonFinish).getVisibility());
        assertEquals(View.GONE, complete.findViewById(R.id.uploadScoresContainer).getVisibility());

        Map<?, ?> document = tournamentMatch("m-early");
        // winningTeam comes back as a Double, so it is compared with 1.0, while each game score is
        // stored as a string.
        assertEquals(1.0, document.get("winningTeam"));
        assertEquals("21", document.get("game1Team1Score"));
        assertEquals("0", document.get("game1Team2Score"));
        assertEquals("21", document.get("game2Team1Score"));
        assertEquals("0", document.get("game2Team2Score"));

        // The open list has dropped it; the completed list shows it with its winner.
        assertEquals(1, cards(assigned).getCardCount());
        // After the upload, the open list holds only the second match.
        assertEquals("Eli vs Fin", text(cards(assigned).getCard(0).getCurrentView(), R.id.playerNamesText));
        // CompletedMatches is built as a separate activity; its single card shows the winning team
        // and hides the start button.
        AssignedMatchesActivity completed = Robolectric.buildActivity(AssignedMatchesActivity.CompletedMatches.class).setup().get();
        CardsView completedCards = cards(completed);
        assertEquals(1, completedCards.getCardCount());
        assertEquals("Hawks won", text(completedCards.getCard(0).getCurrentView(), R.id.wonTeamText));
        assertEquals(View.GONE, completedCards.getCard(0).getCurrentView().findViewById(R.id.startMatchButton).getVisibility());
    }

    @Test
    public void uploadOfAnUnknownMatchFailsAndOffersTheUploadAgain() {
        MatchAttributes attributes = new MatchAttributes();
        // The fixture has no match with this id, so the upload must fail.
        attributes.tournamentMatchId = "no-such-match";
        attributes.isTeamEvent = true;
        attributes.team1Name = "Hawks";
        attributes.team2Name = "Owls";
        attributes.team1Player1 = "Cid";
        attributes.team2Player1 = "Dan";
        // Built from attributes instead of from a card, so any tournament match id can be given.
        Setup setup = Robolectric.buildActivity(Setup.class,
                Setup.createIntent(app, true, attributes, new ApplicationEx.MatchConfiguration())).setup().get();
        GameCompleteActivity complete = playToTheEnd(setup);

        View uploadScores = complete.findViewById(R.id.uploadScoresContainer);
        // A failed upload shows the upload container; that is the condition polled, and the
        // alert's message is checked after it.
        waitFor(() -> uploadScores.getVisibility() == View.VISIBLE);
        assertEquals("Failed to upload scores. Please try again later by clicking \"Upload Scores\" button.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Finish stays hidden until an upload succeeds, and the upload button stays enabled for
        // another try.
        assertEquals(View.GONE, complete.findViewById(R.id.buttonFinish).getVisibility());
        assertTrue(complete.findViewById(R.id.uploadScoresButton).isEnabled());
    }

    /**
     * Starts the match from Setup and plays it 21-0, 21-0 for the left player at the start, who
     * is on the right in game 2. Gives the match complete screen, whose upload has begun.
     */
    private static GameCompleteActivity playToTheEnd(Setup setup) {
        ScoringActivity scoring = MatchPlay.startMatch(setup);
        // Game 1 ends 21-0 on the left button; the ends then change, so the same player now scores
        // on the right button.
        MatchPlay.rallies(scoring, R.id.buttonLeftScore, 21);
        MatchPlay.rallies(scoring, R.id.buttonRightScore, 20);
        // The 21st right rally wins game 2 21-0 and the match; rally must return the match
        // complete screen, which is non-null only then.
        GameCompleteActivity complete = MatchPlay.rally(scoring, R.id.buttonRightScore);
        assertNotNull(complete);
        return complete;
    }

    /** The score sheet is made on a worker thread before the upload, so this waits for it. */
    private static void waitFor(BooleanSupplier condition) {
        // After 60 seconds the assertion fails the test with "timed out" instead of looping
        // forever.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                // A 20 ms sleep lets the worker thread progress; idle() then runs whatever it
                // posted to the main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure instead of being ignored.
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** The document's fields as the Firestore stand-in holds them now. */
    private static Map<?, ?> tournamentMatch(String id) {
        Map<Object, Object> fields = new HashMap<>();
        // The document is found by its "id" field, not by its document key.
        ListenerRegistration registration = FirebaseFirestore.getInstance().collection("tournament-matches")
                .whereEqualTo("id", id).addSnapshotListener((snapshot, e) -> {
                    for (QueryDocumentSnapshot document : snapshot) {
                        // Fields from every matching document are merged into one map, with later
                        // documents overwriting earlier keys.
                        fields.putAll(document.toObject(Map.class));
                    }
                });
        // The snapshot is delivered only when the looper runs, so without this the map would still
        // be empty.
        idle();
        // Removed before returning, so later changes no longer write into the returned map.
        registration.remove();
        return fields;
    }
}
