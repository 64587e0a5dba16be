package com.alrirel.badmintonumpire;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.alrirel.cards.AbstractCard;
import com.alrirel.cards.CardsView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The launcher: starts singles and doubles matches, lists the completed matches newest first, and
 * opens the other screens from its menu.
 */
public class MainActivity extends AppCompatActivity implements CardsView.CardsViewActionListener, MatchCard.EventListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(MainActivity.class);
    private CardsView mCardsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.updateLanguage(this);
        setContentView(R.layout.activity_main);

        findViewById(R.id.buttonSingles).setOnClickListener(v -> startActivity(Setup.createIntent(this, true, null, null)));
        findViewById(R.id.buttonDoubles).setOnClickListener(v -> startActivity(Setup.createIntent(this, false, null, null)));

        mCardsView = findViewById(R.id.cardsView);
        mCardsView.setEmptyLabel(getString(R.string.no_completed_matches));
        mCardsView.setActionListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        reloadMatches();
    }

    private void reloadMatches() {
        mCardsView.clearCards();
        // getCompletedMatches orders by match id, highest (newest) first.
        for (MatchState state : ApplicationEx.getInstance().mDBHelper.getCompletedMatches()) {
            mCardsView.addCard(new MatchCard(state, this, this), false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.action_upgrade).setVisible(!ApplicationEx.getInstance().isPro());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Class<?> screen = null;
        if (id == R.id.action_player_list) {
            screen = PlayerList.class;
        } else if (id == R.id.action_match_configs) {
            screen = MatchConfigsActivity.class;
        } else if (id == R.id.action_score_feed) {
            screen = ExternalDisplayActivity.class;
        } else if (id == R.id.action_assigned_matches) {
            screen = AssignedMatchesActivity.class;
        } else if (id == R.id.action_completed_matches) {
            screen = AssignedMatchesActivity.CompletedMatches.class;
        } else if (id == R.id.action_settings) {
            screen = SettingsActivity.class;
        } else if (id == R.id.action_diagnostics) {
            screen = DiagnosticsActivity.class;
        } else if (id == R.id.action_upgrade) {
            ApplicationEx.getInstance().upgradeToPro();
            return true;
        }

        if (screen == null) {
            return super.onOptionsItemSelected(item);
        }
        startActivity(new Intent(this, screen));
        return true;
    }

    @Override
    public void onCardClicked(AbstractCard card) {
        ((MatchCard) card).showMatchStatistics(this);
    }

    @Override
    public void onCardLongClicked(AbstractCard card) {
    }

    @Override
    public void onCardDismissed(AbstractCard card) {
        int matchId = ((MatchCard) card).getMatchState().mMatchID;
        LOGGER.info("Match {} deleted by swipe", matchId);
        ApplicationEx.getInstance().mDBHelper.deleteMatchFromDB(matchId);
    }

    @Override
    public void onCardDismissUndone(AbstractCard card) {
        ApplicationEx.getInstance().mDBHelper.undoMatchDeletion(((MatchCard) card).getMatchState().mMatchID);
    }

    @Override
    public void onDelete(MatchCard card) {
        LOGGER.info("Match {} deleted", card.getMatchState().mMatchID);
        ApplicationEx.getInstance().mDBHelper.deleteMatchFromDB(card.getMatchState().mMatchID);
        mCardsView.removeCard(card);
    }
}
