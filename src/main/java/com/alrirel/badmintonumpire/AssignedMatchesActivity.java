/*
 * Shows the tournament matches assigned to this device as cards and keeps them current through a
 * Firestore snapshot listener. onCreate sets up the card view and calls reloadCardView, which
 * shows a progress dialog and registers the listener. Each snapshot dismisses the dialog and
 * rebuilds every card from the query result, sorted by start time. The nested CompletedMatches
 * subclass changes only the query and the empty label, so it reuses the listener, the dialog and
 * the teardown in onDestroy. A card's start event comes back through onStartMatch, which copies
 * the match into setup objects and opens the Setup screen.
 */
package com.alrirel.badmintonumpire;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.alrirel.cards.CardsView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssignedMatchesActivity extends AppCompatActivity implements AssignedMatchCard.EventListener
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AssignedMatchesActivity.class);

    /**
     * Kept so onDestroy can detach the listener; without that, snapshot callbacks would keep
     * arriving after the activity is gone.
     */
    private ListenerRegistration matchRegistration;
    /**
     * Non-null only from reloadCardView until the first snapshot callback or onDestroy, whichever
     * comes first.
     */
    private ProgressDialog loadingProgressDialog;

    /**
     * Protected so the subclass can replace the empty label after super.onCreate has found the
     * view.
     */
    protected CardsView cardsView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Utils.updateLanguage(this);
        setContentView(R.layout.activity_assigned_matches);

        if(getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        this.cardsView = findViewById(R.id.cardsView);
        cardsView.setEmptyLabel(getString(R.string.no_assigned_matches));
        cardsView.setInstructionLabel(getString(R.string.visit_badmintonpal));

        // Registers the listener once per creation; getMatchQuery dispatches to the subclass
        // override when this runs as CompletedMatches.
        reloadCardView();
    }

    @Override
    protected void onDestroy()
    {
        // Also dismissed here in case the activity closes before any snapshot has arrived.
        dismissLoadingProgressDialog();

        if(matchRegistration != null)
        {
            matchRegistration.remove();
            matchRegistration = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void dismissLoadingProgressDialog()
    {
        if(loadingProgressDialog != null)
        {
            Utils.safeDismissDialog(loadingProgressDialog);
            loadingProgressDialog = null;
        }
    }

    private void reloadCardView()
    {
        // The final true makes the dialog indeterminate; it stays up until the first callback.
        loadingProgressDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.please_wait), true);

        // The listener fires once with the current results and again on each change to matching
        // documents, so the card list is rebuilt every time.
        matchRegistration = getMatchQuery().addSnapshotListener((queryDocumentSnapshots, e) ->
        {
            // Every callback, success or error, dismisses the dialog; after the first one the
            // field is null and this does nothing.
            dismissLoadingProgressDialog();

            if(e != null)
            {
                LOGGER.warn("Exception occurred. " + e.getLocalizedMessage(), e);
                Toast.makeText(this, R.string.error_occurred_try_again, Toast.LENGTH_SHORT).show();
                // On error the cards from the previous snapshot are left in place.
                return;
            }

            // Clears before rebuilding so that a changed snapshot replaces the cards instead of
            // appending to them.
            cardsView.clearCards();

            if(queryDocumentSnapshots != null)
            {
                List<Match> assignedMatches = new ArrayList<>();

                for(QueryDocumentSnapshot document : queryDocumentSnapshots)
                {
                    // A document that fails to map to Match is logged and skipped, so one bad
                    // document does not hide the rest.
                    try
                    {
                        assignedMatches.add(document.toObject(Match.class));
                    }
                    catch(Exception ex)
                    {
                        LOGGER.warn("Exception occurred. " + ex.getLocalizedMessage(), ex);
                    }
                }

                // Sorts ascending by startTime, regardless of the query's descending order; start
                // times 300, 100, 200 give cards in the order 100, 200, 300.
                Collections.sort(assignedMatches, (o1, o2) -> Long.compare(o1.startTime, o2.startTime));

                for(Match match : assignedMatches)
                {
                    cardsView.addCard(new AssignedMatchCard(match, this, this), false);
                }
            }
        });
    }

    /**
     * Matches for this device in started tournaments with winningTeam below 1. Firestore requires
     * the field of an inequality filter to be ordered first, so winningTeam precedes startTime.
     * The limit of 100 applies after that ordering.
     */
    protected Query getMatchQuery()
    {
        return FirebaseFirestore.getInstance()
                .collection(GlobalDefs.COLLECTION_NAME_TOURNAMENT_MATCHES)
                .whereEqualTo("scoringDevice", ApplicationEx.getReadableDeviceId())
                .whereEqualTo("tournamentStarted", true)
                .orderBy("winningTeam", Query.Direction.ASCENDING)
                .whereLessThan("winningTeam", 1)
                .orderBy("startTime", Query.Direction.DESCENDING)
                .limit(100);
    }

    @Override
    public void onStartMatch(AssignedMatchCard card)
    {
        // Team ids become the team names, and isTeamEvent is set to true for every assigned match.
        MatchAttributes matchAttributes = new MatchAttributes();
        Match assignedMatch = card.getMatch();
        matchAttributes.isTeamEvent = true;
        matchAttributes.team1Name = assignedMatch.team1.id;
        matchAttributes.team2Name = assignedMatch.team2.id;
        matchAttributes.team1Player1 = assignedMatch.team1.player1;
        matchAttributes.team1Player2 = assignedMatch.team1.player2;
        matchAttributes.team2Player1 = assignedMatch.team2.player1;
        matchAttributes.team2Player2 = assignedMatch.team2.player2;
        matchAttributes.courtNumber = assignedMatch.court;
        matchAttributes.umpire = assignedMatch.umpire;
        matchAttributes.tournamentId = assignedMatch.tournamentId;
        matchAttributes.tournamentName = assignedMatch.tournamentName;
        matchAttributes.categoryId = assignedMatch.categoryId;
        matchAttributes.tournamentMatchId = assignedMatch.id;
        matchAttributes.user = assignedMatch.user;

        // Only the game count is taken from the match; the other configuration fields keep their
        // defaults.
        ApplicationEx.MatchConfiguration matchConfiguration = new ApplicationEx.MatchConfiguration();
        matchConfiguration.mGameCount = assignedMatch.gameCount;

        startActivity(Setup.createIntent(this, assignedMatch.team1.type == Team.TeamType.MENS_SINGLE || assignedMatch.team2.type == Team.TeamType.WOMENS_SINGLE, matchAttributes, matchConfiguration));
    }

    /**
     * Same screen for matches with winningTeam above 0, capped at 50 documents.
     */
    public static class CompletedMatches extends AssignedMatchesActivity
    {
        @Override
        protected Query getMatchQuery()
        {
            return FirebaseFirestore.getInstance()
                    .collection(GlobalDefs.COLLECTION_NAME_TOURNAMENT_MATCHES)
                    .whereEqualTo("scoringDevice", ApplicationEx.getReadableDeviceId())
                    .whereEqualTo("tournamentStarted", true)
                    .orderBy("winningTeam", Query.Direction.DESCENDING)
                    .whereGreaterThan("winningTeam", 0)
                    .orderBy("startTime", Query.Direction.DESCENDING)
                    .limit(50);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // Runs after super.onCreate has set the default empty label and registered the
            // listener with this class's query, so it only overrides the label.
            cardsView.setEmptyLabel(getString(R.string.no_completed_matches));
        }
    }
}
