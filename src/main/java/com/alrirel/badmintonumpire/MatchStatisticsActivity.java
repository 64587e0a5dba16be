/*
 * Shows a tabbed statistics screen for one stored match. The activity reads the match id from its
 * launching intent and builds a PageAdapter, which loads every stored point of that match from the
 * database once, in its constructor. The adapter's pages feed both a ViewPager and the action bar
 * tabs, and two listeners keep them in step: a page change selects the tab at the same index, and
 * a tab selection moves the pager to that tab's index. The adapter builds one graph page for each
 * game with at least two stored points and adds a score sheet page, plus summary and incidents
 * pages when isPro() is true. getItem, getCount and getPageTitle must all agree on this position
 * layout.
 */
package com.alrirel.badmintonumpire;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the listener for every tab it creates, so tab clicks arrive in
 * onTabSelected.
 */
public class MatchStatisticsActivity extends AppCompatActivity implements ActionBar.TabListener {

    // Data
    int mMatchId;

    // UI members
    ViewPager mViewPager;
    PageAdapter mPagerAdapter;
    ActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView so that the layout is inflated after the language update.
        Utils.updateLanguage(this);
        setContentView(R.layout.activity_score_graph);

        // Get parameters sent to this activity.
        Intent intent = getIntent();
        // Defaults to -1 when the intent has no MATCH_ID, and the adapter then queries with that
        // id.
        mMatchId = intent.getIntExtra("MATCH_ID", -1);

        mActionBar = getSupportActionBar();

        // Initialise the page adapter. One page for each game
        mViewPager = (ViewPager)findViewById(R.id.pager);
        // The constructor reads the database on this thread, so all graph data exists before any
        // page is shown.
        mPagerAdapter = new PageAdapter(getSupportFragmentManager(), mMatchId);
        mViewPager.setAdapter(mPagerAdapter);
        // Keeps up to three pages on each side of the current one alive instead of destroying and
        // recreating their fragments when the user swipes.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Index-based mapping: it relies on tab i having been added for page i.
                mActionBar.setSelectedNavigationItem(position);
            }
        });

        // Add pages as tabs
        mPagerAdapter.notifyDataSetChanged();
        // Tabs are added in adapter order, so tab index equals page index. Tabs are created even
        // for a single page, but the navigation mode below stays unchanged in that case, so they
        // are not shown.
        for (int i=0;i<mPagerAdapter.getCount();i++)
            mActionBar.addTab(mActionBar.newTab().setText(mPagerAdapter.getPageTitle(i)).setTabListener(this));

        // Display tab pages. No tabs if there is only one page.
        if (mPagerAdapter.getCount() > 1)
            mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Hides the home icon in the action bar.
        mActionBar.setDisplayShowHomeEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }

    /**
     * Finds the selected tab's index by identity, comparing it with each tab in turn, and shows
     * the page at that index.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // When the given tab is selected, switch to the corresponding page in the ViewPager.
        for (int i=0;i<mActionBar.getTabCount();i++)
            if (mActionBar.getTabAt(i) == tab)
                mViewPager.setCurrentItem(i);
    }

    /**
     * Nothing to do; only selection changes the pager.
     */
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * Owns the per-game graph fragments. They are created eagerly in the constructor, while the
     * other pages are created on demand in getItem.
     */
    public static class PageAdapter extends FragmentPagerAdapter {

        /**
         * Passed to score sheet fragments and used for the point query.
         */
        int mMatchId;
        /**
         * Loaded from the database helper. When it is null, getCount reports zero pages, so no
         * tabs or pages appear.
         */
        MatchState mFinalMatchState;
        /**
         * Graph fragments in game order. Games with fewer than two points get no entry, so list
         * positions can differ from game numbers.
         */
        List<ScoreGraphFragment> mGraphFragments = new ArrayList<ScoreGraphFragment>();

        public PageAdapter(FragmentManager fm, int matchId) {
            super(fm);

            // Get the match
            mMatchId = matchId;
            // Used as the argument for the summary and incidents pages, and as the check in
            // getCount.
            mFinalMatchState = ApplicationEx.getInstance().mDBHelper.getFinalMatchState(mMatchId);

            // Create data for each graph fragment
            SQLiteDatabase db = ApplicationEx.getInstance().mDBHelper.getReadableDatabase();
            // Returns every stored point of the match in play order, so each series below is
            // appended chronologically.
            Cursor cursor = db.rawQuery("SELECT * FROM BADMINTON_MATCH WHERE MATCH_ID = " + matchId + " ORDER BY POINT_INDEX ASC;", null);
            // Two series per game, filled in pairs, so both series of a game always have the same
            // size. An Entry's value is a score and its x index is the series size before the add:
            // 0, 1, 2 and so on.
            ArrayList<Entry> game1Series1 = new ArrayList<Entry>();
            ArrayList<Entry> game1Series2 = new ArrayList<Entry>();
            ArrayList<Entry> game2Series1 = new ArrayList<Entry>();
            ArrayList<Entry> game2Series2 = new ArrayList<Entry>();
            ArrayList<Entry> game3Series1 = new ArrayList<Entry>();
            ArrayList<Entry> game3Series2 = new ArrayList<Entry>();
            ArrayList<Entry> game4Series1 = new ArrayList<Entry>();
            ArrayList<Entry> game4Series2 = new ArrayList<Entry>();
            ArrayList<Entry> game5Series1 = new ArrayList<Entry>();
            ArrayList<Entry> game5Series2 = new ArrayList<Entry>();
            // Reused for each row; unpackMatchState builds it from the cursor's current row.
            MatchState match;
            // Filled from the first row with a non-empty left player name and not overwritten
            // afterwards.
            String player1Name = "", player2Name ="";

            // For an empty result set, isAfterLast is true at once, so the loop is skipped and no
            // graph pages are made.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                match = ApplicationEx.getInstance().mDBHelper.unpackMatchState(cursor);
                if (player1Name.isEmpty()) {
                    player1Name = match.mScorecardLeftPlayerName;
                    player2Name = match.mScorecardRightPlayerName;
                }

                // Rows whose mGameNO is outside 1–5 are ignored. Games 2 and 4 always store the
                // right score in Series1, while games 1, 3 and 5 do so only past the interval
                // condition.
                if (match.mGameNO == 1) {
                    // Keep Player-1's side of the court
                    if (match.mGameCount == 1 && (match.mLeftScore >= match.mIntervalPoint || match.mRightScore >= match.mIntervalPoint)) {
                        // Swapped branch, taken only when mGameCount is 1 and either score has
                        // reached mIntervalPoint. For example, with mIntervalPoint 11, left 11 and
                        // right 7, Series1 gets 7 and Series2 gets 11; at left 10 and right 7, the
                        // else branch gives Series1 10.
                        game1Series1.add(new Entry(match.mRightScore, game1Series1.size()));
                        game1Series2.add(new Entry(match.mLeftScore, game1Series2.size()));
                    } else {
                        game1Series1.add(new Entry(match.mLeftScore, game1Series1.size()));
                        game1Series2.add(new Entry(match.mRightScore, game1Series2.size()));
                    }
                } else if (match.mGameNO == 2) {
                    // opponent's side of the court
                    game2Series1.add(new Entry(match.mRightScore, game2Series1.size()));
                    game2Series2.add(new Entry(match.mLeftScore, game2Series2.size()));
                } else if (match.mGameNO == 3) {
                    // Keep Player-1's side of the court
                    if (match.mGameCount == 3 && (match.mLeftScore >= match.mIntervalPoint || match.mRightScore >= match.mIntervalPoint)) {
                        // Same rule as game 1, but the swap needs mGameCount to be 3.
                        game3Series1.add(new Entry(match.mRightScore, game3Series1.size()));
                        game3Series2.add(new Entry(match.mLeftScore, game3Series2.size()));
                    } else {
                        game3Series1.add(new Entry(match.mLeftScore, game3Series1.size()));
                        game3Series2.add(new Entry(match.mRightScore, game3Series2.size()));
                    }
                } else if (match.mGameNO == 4) {
                    // opponent's side of the court
                    game4Series1.add(new Entry(match.mRightScore, game4Series1.size()));
                    game4Series2.add(new Entry(match.mLeftScore, game4Series2.size()));
                } else if (match.mGameNO == 5) {
                    // Keep Player-1's side of the court
                    if (match.mGameCount == 5 && (match.mLeftScore >= match.mIntervalPoint || match.mRightScore >= match.mIntervalPoint)) {
                        // Same rule again, with mGameCount 5.
                        game5Series1.add(new Entry(match.mRightScore, game5Series1.size()));
                        game5Series2.add(new Entry(match.mLeftScore, game5Series2.size()));
                    } else {
                        game5Series1.add(new Entry(match.mLeftScore, game5Series1.size()));
                        game5Series2.add(new Entry(match.mRightScore, game5Series2.size()));
                    }
                }

                // Must stay the last step of the loop; without it the loop never ends.
                cursor.moveToNext();
            }
            // Closed once every row has been read; the series lists hold all the data needed
            // afterwards.
            cursor.close();

            // Create graph fragments
            ScoreGraphFragment graphFragment;
            // A game needs at least two points to get a graph page. Checking Series1 is enough,
            // because both series have equal size.
            if (game1Series1.size() > 1) {
                graphFragment = new ScoreGraphFragment();
                graphFragment.setDetails(game1Series1, game1Series2, player1Name, player2Name);
                // The series are given through setDetails rather than fragment arguments, so
                // retaining the instance keeps that in-memory data when the activity is recreated.
                graphFragment.setRetainInstance(true);
                mGraphFragments.add(graphFragment);
            }

            if (game2Series1.size() > 1) {
                graphFragment = new ScoreGraphFragment();
                graphFragment.setDetails(game2Series1, game2Series2, player1Name, player2Name);
                graphFragment.setRetainInstance(true);
                mGraphFragments.add(graphFragment);
            }

            if (game3Series1.size() > 1) {
                graphFragment = new ScoreGraphFragment();
                graphFragment.setDetails(game3Series1, game3Series2, player1Name, player2Name);
                graphFragment.setRetainInstance(true);
                mGraphFragments.add(graphFragment);
            }

            if (game4Series1.size() > 1) {
                graphFragment = new ScoreGraphFragment();
                graphFragment.setDetails(game4Series1, game4Series2, player1Name, player2Name);
                graphFragment.setRetainInstance(true);
                mGraphFragments.add(graphFragment);
            }

            if (game5Series1.size() > 1) {
                graphFragment = new ScoreGraphFragment();
                graphFragment.setDetails(game5Series1, game5Series2, player1Name, player2Name);
                graphFragment.setRetainInstance(true);
                mGraphFragments.add(graphFragment);
            }
        }

        /**
         * Pro layout with n graphs: 0 is the summary, 1..n are graphs, n+1 is the score sheet and
         * n+2 is incidents. With n = 3 that is summary 0, graphs 1–3, sheet 4, incidents 5. The
         * basic layout is graphs 0..n-1 and the sheet at n.
         */
        @Override
        public Fragment getItem(int position) {
            // Basic version: Graph and score fragments only
            if (!ApplicationEx.getInstance().isPro()) {
                // Graph fragments in the left.
                if (position < mGraphFragments.size())
                    return mGraphFragments.get(position);
                // Score sheet in the right
                else
                    return ScoreSheetFragment.newInstance(mMatchId);
            }
            // Pro version: Summary, Graph, Score and Incidents fragments.
            else {
                // Summary fragment
                if (position < 1) {
                    // Summary and incidents pages receive the final match state as a parcelable
                    // argument, which they read in their own view creation.
                    Fragment fragment = new MatchSummaryFragment();
                    Bundle args = new Bundle();
                    args.putParcelable("FINAL_MATCH_STATE", mFinalMatchState);
                    fragment.setArguments(args);
                    return fragment;
                }
                // Graph fragments in the center.
                else if (position < mGraphFragments.size()+1)
                    return mGraphFragments.get(position-1);
                // Score sheet in the right
                else if (position == mGraphFragments.size()+1)
                    return ScoreSheetFragment.newInstance(mMatchId);
                // Incidents tab in the end
                else {
                    // Any position past the score sheet maps here. getCount stops positions at
                    // n+2, so this is the incidents page.
                    Fragment fragment = new ScoringExtrasActivity.WarningsFragment();
                    Bundle args = new Bundle();
                    args.putParcelable("MATCH_STATE", mFinalMatchState);
                    fragment.setArguments(args);
                    return fragment;
                }
            }
        }

        /**
         * Page count must match the layout used in getItem and getPageTitle.
         */
        @Override
        public int getCount() {
            if (mFinalMatchState == null)
                return 0;

            // isPro() is checked separately in all three methods, so it must not change while this
            // adapter is in use, or positions would map to different pages.
            if (ApplicationEx.getInstance().isPro())
                // Extra 1 for match summary, +1 for score sheet and +1 for incidents.
                return mGraphFragments.size()+3;
            else
                // Extra 1 for score sheet
                return mGraphFragments.size()+1;
        }

        /**
         * Game numbers follow position: position+1 in the basic layout, and position in the pro
         * layout, because the summary takes position 0. For example, pro position 2 gives the
         * game_no string followed by "2".
         */
        @Override
        public CharSequence getPageTitle(int position) {
            if (!ApplicationEx.getInstance().isPro()) {
                // Graph fragments 1....n
                if (position < mGraphFragments.size())
                    return ApplicationEx.getInstance().getString(R.string.game_no) + (position+1);
                // Scoresheet
                else
                    return ApplicationEx.getInstance().getString(R.string.score_sheet);
            }
            else {
                // Match summary
                if (position < 1)
                    return ApplicationEx.getInstance().getString(R.string.summary);
                // Graph fragments 1....n
                else if (position < mGraphFragments.size()+1)
                    return ApplicationEx.getInstance().getString(R.string.game_no) + (position);
                // Scoresheet
                else if (position == mGraphFragments.size()+1)
                    return ApplicationEx.getInstance().getString(R.string.score_sheet);
                // Incident sheet
                else
                    return ApplicationEx.getInstance().getString(R.string.incidents);
            }
        }
    }

}
