/*
 * Shows a match's recorded incidents as view-only cards inside a tabbed pager. The launching
 * intent supplies a MatchState parcel, which the pager adapter passes to each fragment it creates
 * by reflection from a registered class. The action bar gets one tab per adapter page, and tab
 * clicks and page swipes each drive the other so both stay on the same index. WarningsFragment
 * loads the incidents for the match ID and picks a card class per incident type. Each card
 * inflates its layout in its constructor, binds its sub-views, then fills the time and title text.
 */
package com.alrirel.badmintonumpire;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.alrirel.cards.AbstractCard;
import com.alrirel.cards.CardsView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Activity showing warnings incurred in a match.
 */
public class ScoringExtrasActivity extends AppCompatActivity implements ActionBar.TabListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScoringExtrasActivity.class);

    /**
     * Request code checked in onActivityResult; a result carrying it can close this screen as
     * well.
     */
    private static int REQUEST_CODE_INJURY_ACTIVITY = 1;

    //views
    ViewPager mViewPager;

    //view pager
    PagerAdapter mPagerAdapter;

    //match state at the time this activity is in progress
    MatchState mMatchState;

    //action bar
    ActionBar mActionBar;

    //true if the add dialog should be shown initially
    boolean mShowAddDialogInitially = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //set the app's language according to user preference
        Utils.updateLanguage(this);

        // Comes after the language update so strings in the inflated layout resolve in the chosen
        // language; it must also precede findViewById below.
        setContentView(R.layout.activity_scoring_extras);

        //active match
        mMatchState = getIntent().getParcelableExtra("MATCH_STATE");


        //load views
        mActionBar = getSupportActionBar();

        // Tab navigation mode is what makes the tabs added below appear in the action bar.
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        mViewPager = findViewById(R.id.pager);

        //Build tabs pager
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        mPagerAdapter.addFragmentType(WarningsFragment.class);
        mViewPager.setAdapter(mPagerAdapter);

        // Keeps pages up to three positions either side of the current one alive instead of
        // destroying them; with the single page registered here this changes nothing visible.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) { //called when swiping left or right
                // Keeps the tab highlight in step with a swipe; the resulting onTabSelected asks
                // the pager for the page it already shows, so the two listeners do not loop.
                mActionBar.setSelectedNavigationItem(position);
            }
        });

        // Makes the pager re-read getCount now that the page list is filled.
        mPagerAdapter.notifyDataSetChanged();


        //Build tabs
        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            // One tab per page in adapter order, so tab index i always matches page i;
            // onTabSelected relies on that.
            mActionBar.addTab(
                    mActionBar.newTab()
                              .setText(mPagerAdapter.getPageTitle(i))
                              .setTabListener(this));
        }

        // With the home icon and title hidden, only the tabs remain in the action bar.
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);

        //force tabs to be embedded in the action bar
        forceTabs();


        //set the tab to be initially opened
        String initialAdd = getIntent().getStringExtra("INITIAL_ADD");
        // Only the exact value "warning" selects the first page and raises the flag; a missing or
        // different value keeps the pager's default page.
        if ( initialAdd != null && initialAdd.equals("warning")) {
            mViewPager.setCurrentItem(0);
            mShowAddDialogInitially = true;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Calling forceTabs again only sets the embedded flag to true once more, so repeating it
        // on every change is harmless.
        forceTabs(); //on screen rotate
    }

    /*
     * Forces the action bar to embed its tabs, using reflection.
     */
    public void forceTabs() {
        try {
            ActionBar actionBar = getSupportActionBar();
            // getDeclaredMethod finds only methods declared on the runtime action bar class
            // itself, not inherited ones; if it is absent or the call fails, the exception is
            // logged and the tabs stay laid out as the action bar chooses.
            Method method = actionBar.getClass().getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
            method.setAccessible(true);
            method.invoke(actionBar, true);
        } catch (Exception e) {
            LOGGER.warn("Exception occurred when forcing tabs. " + e.getLocalizedMessage(), e);
        }
    }


    /**
     * Holds fragment classes rather than instances; FragmentStatePagerAdapter calls getItem
     * whenever it needs a page, so each call builds a fresh fragment.
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {

        List<Class<? extends ScoringExtrasFragment>> fragmentClassList = new ArrayList<>();

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Call order sets page order; the pager sees the new count only after
         * notifyDataSetChanged.
         */
        public void addFragmentType(Class<? extends ScoringExtrasFragment> fragmentClass) {
            fragmentClassList.add(fragmentClass);
        }

        @Override
        public Fragment getItem(int position) {
            // Out-of-range positions and classes that cannot be instantiated yield null instead of
            // throwing.
            if (position >= fragmentClassList.size()) return null;

            ScoringExtrasFragment fragment;
            try {
                // newInstance needs an accessible no-argument constructor, which is why the
                // fragment classes below are public static nested classes.
                fragment = fragmentClassList.get(position).newInstance();
            }
            catch (Exception e) {
                return null;
            }

            Bundle arg = new Bundle();
            // The fragment reads this back in onCreateView under the same "MATCH_STATE" key.
            arg.putParcelable("MATCH_STATE", mMatchState); //pass the match state
            fragment.setArguments(arg);

            // Any fragment creation clears the flag, so it lasts only until the first page is
            // built.
            mShowAddDialogInitially = false;
            return fragment;
        }

        @Override
        public int getCount() {
            return fragmentClassList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position >= fragmentClassList.size()) return "";

            try {
                // Builds a throwaway instance only to read its type label and appends "s" for the
                // plural tab text; getType reads from the application, so the unattached instance
                // can still answer.
                return fragmentClassList.get(position).newInstance().getType() + "s";
            }
            catch (Exception e) {
                return "";
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        //on tab clicked, activate the corresponding fragment
        for (int i = 0; i < mActionBar.getTabCount(); i++) {
            // Tabs are compared by identity; the matching index is the page index because tabs
            // were added in adapter order.
            if (mActionBar.getTabAt(i) == tab) {
                mViewPager.setCurrentItem(i);
            }
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_INJURY_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                // A RESULT_OK from that request closes this screen too, unless the result intent
                // carries CONTINUE set to false; a missing extra counts as true.
                if (data.getBooleanExtra("CONTINUE", true)) {
                    finish();
                }
            }
        }
    }

    /**
     * Base for pager pages: builds the card list, reads the match state from its arguments, then
     * lets the subclass add cards.
     */
    public static abstract class ScoringExtrasFragment extends Fragment {
        CardsView mCardsView;

        //match state at the time of this fragment items are populated
        MatchState mMatchState;

        //if true, cards are only viewable
        boolean mReadOnly;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.scoring_extras_tab, container, false);

            mCardsView = view.findViewById(R.id.cardsview);
            // The bundle is set by PagerAdapter.getItem; a fragment created without arguments
            // would fail here.
            mMatchState = getArguments().getParcelable("MATCH_STATE");

            // Marks the page view-only; the divider below is 4 dp turned into pixels by the screen
            // density and truncated, e.g. 4 × 2.625 = 10.5 becomes 10 px.
            mReadOnly = true;

            //setup some card view configurations
            mCardsView.getScrollView().setDividerHeight((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
            mCardsView.setEmptyLabel(view.getContext().getString(R.string.empty));
            // An empty string leaves no instruction text on the list.
            mCardsView.setInstructionLabel("");
            mCardsView.setEmptyBackgroundColor(getResources().getColor(R.color.card_view_empty_background_color));

            // Swipe-to-dismiss is off, so cards cannot be removed by swiping.
            mCardsView.setSwipeDismissEnabled(false);

            // Runs last, after mCardsView and mMatchState are set, because subclasses read both.
            populateCardsView(inflater.getContext());

            return view;
        }

        /**
         * Used for the tab title, so it must not depend on the fragment being attached;
         * getPageTitle calls it on a bare instance.
         */
        protected abstract String getType();
        protected abstract void populateCardsView(Context context);
    }

    public static class WarningsFragment extends ScoringExtrasFragment {

        @Override
        protected String getType() {
            return ApplicationEx.getInstance().getString(R.string.misconduct_card);
        }

        @Override
        protected void populateCardsView(Context context) {
            // Each key describes one incident and its value is the match state at that moment,
            // which the card's scorecard shows.
            Map<MatchStateExtra, MatchState> incidents = ApplicationEx.getInstance().mDBHelper.getIncidents(mMatchState.mMatchID);

            for (Map.Entry<MatchStateExtra, MatchState> entry : incidents.entrySet()) {
                // mType is an enum, so a null type throws here, and types with no case add no
                // card; cards appear in the map's iteration order.
                switch (entry.getKey().mType) {
                    case TYPE_WARNING:
                        mCardsView.addCard(new WarningCard(entry.getValue(), entry.getKey(), context), false);
                        break;

                    case TYPE_INJURED:
                        mCardsView.addCard(new InjuryCard(entry.getValue(), entry.getKey(), context), false);
                        break;

                    case TYPE_RETIRED:
                        mCardsView.addCard(new RetiredCard(entry.getValue(), entry.getKey(), context), false);
                        break;

                    case TYPE_SUSPEND:
                        // Suspension, referee call, service-court correction and line-judge
                        // overrule all share GeneralCard and differ only in the title string.
                        mCardsView.addCard(new GeneralCard(entry.getValue(), entry.getKey(), context,
                                context.getString(R.string.match_suspended)), false);
                        break;

                    case TYPE_REFEREE_CALLED:
                        mCardsView.addCard(new GeneralCard(entry.getValue(), entry.getKey(), context,
                                context.getString(R.string.referee_called)), false);
                        break;

                    case TYPE_SERVICE_COURT_CORRECTION:
                        mCardsView.addCard(new GeneralCard(entry.getValue(), entry.getKey(), context,
                                context.getString(R.string.service_court_corrected)), false);
                        break;

                    case TYPE_OVERRULE_LINE_JUDGE:
                        mCardsView.addCard(new GeneralCard(entry.getValue(), entry.getKey(), context,
                                context.getString(R.string.line_judge_overruled)), false);
                        break;
                }
            }
        }
    }

    public static class GeneralCard extends ScoringExtrasCard {
        private TextView mPlayerName;
        private View playerNameContainer;
        private String title;

        public GeneralCard(MatchState state, MatchStateExtra stateExtra, Context context, String title) {
            super(state, stateExtra, context, R.layout.warning_card);
            this.title = title;
            // The superclass constructor already ran updateView before title was assigned, so it
            // runs again here to show the title.
            updateView();
        }

        @Override
        protected void loadSubViews() {
            super.loadSubViews();

            mPlayerName = (TextView) mView.findViewById(R.id.playerName);
            playerNameContainer = mView.findViewById(R.id.playerNameContainer);
        }

        @Override
        public void updateView() {
            super.updateView();

            mCardTitle.setText(title);
            mPlayerName.setText(mStateExtra.mPlayer);
            // TextUtils.isEmpty covers both null and "", so the name row is hidden when no player
            // is attached to the incident.
            playerNameContainer.setVisibility(TextUtils.isEmpty(mStateExtra.mPlayer) ? View.GONE : View.VISIBLE);
        }
    }

    public static class WarningCard extends ScoringExtrasCard {
        TextView mPlayerName;

        WarningCard(MatchState state, MatchStateExtra stateExtra, Context context) {
            super(state, stateExtra, context, R.layout.warning_card);

            mPlayerName = (TextView) mView.findViewById(R.id.playerName);
        }

        @Override
        protected void loadSubViews() {
            super.loadSubViews();

            mPlayerName = (TextView) mView.findViewById(R.id.playerName);
        }

        @Override
        public void updateView() {
            super.updateView();

            // Title is the warning value, a space, then the localized word for card.
            mCardTitle.setText(mStateExtra.mWarning + " " + mCardTitle.getContext().getString(R.string.card));
            mPlayerName.setText(mStateExtra.mPlayer);
        }
    }

    /**
     * Extends InjuryCard, so it uses the injury layout and description and only replaces the
     * title.
     */
    public static class RetiredCard extends InjuryCard {
        RetiredCard(MatchState state, MatchStateExtra stateExtra, Context context) {
            super(state, stateExtra, context);
        }

        @Override
        public void updateView() {
            super.updateView();

            // Overwrites the injured title set by the superclass; no separator is added, so any
            // spacing comes from the string resource.
            mCardTitle.setText(mStateExtra.mPlayer + mCardTitle.getContext().getString(R.string.player_retired));
        }
    }

    public static class InjuryCard extends ScoringExtrasCard {
        TextView mInjuryDescription;

        InjuryCard(MatchState state, MatchStateExtra stateExtra, Context context) {
            super(state, stateExtra, context, R.layout.injury_card);
        }

        @Override
        protected void loadSubViews() {
            super.loadSubViews();

            mInjuryDescription = (TextView) mView.findViewById(R.id.injuryDescription);
        }

        @Override
        public void updateView() {
            super.updateView();

            mCardTitle.setText(mStateExtra.mPlayer + mCardTitle.getContext().getString(R.string.player_injured));
            mInjuryDescription.setText(mStateExtra.mInjury);
        }
    }

    public static abstract class ScoringExtrasCard implements AbstractCard {
        TextView mTime; //time of the incident
        TextView mCardTitle;
        Scorecard mScorecard;

        //match state for the card
        MatchState mState;
        MatchStateExtra mStateExtra;

        View mView;

        /**
         * Order matters: loadSubViews binds views before setState and updateView use them, and
         * because subclasses override both, their versions run here before the subclass
         * constructor body.
         */
        public ScoringExtrasCard(MatchState state, MatchStateExtra stateExtra, Context context, int cardLayout) {
            mState = state;
            mStateExtra = stateExtra;

            // No parent is given, so the root element's layout_ attributes from XML are not
            // applied.
            mView = LayoutInflater.from(context)
                                  .inflate(cardLayout, null);

            loadSubViews();

            mScorecard.setState(mState);
            updateView();
        }

        @Override
        public View getView(ViewGroup viewGroup, View convertView) {
            // convertView is ignored; the same view built in the constructor is returned every
            // time.
            return mView;
        }

        @Override
        public View getCurrentView() {
            return mView;
        }

        /**
         * Every layout passed to the constructor must contain views with ids scorecard, cardTime
         * and cardTitle, since the constructor and updateView use them without checks.
         */
        protected void loadSubViews() {
            mScorecard = (Scorecard)mView.findViewById(R.id.scorecard);
            mTime = (TextView) mView.findViewById(R.id.cardTime);
            mCardTitle = (TextView) mView.findViewById(R.id.cardTitle);
        }

        public void updateView() {
            // A timestamp of zero or less gives blank time; with an end timestamp above zero the
            // text reads start, " to ", end, otherwise start only.
            if (mStateExtra.mTimestamp > 0) {
                String time = ApplicationEx.getFormattedTimeLong(mStateExtra.mTimestamp);

                if (mStateExtra.mInjuryEndTimestamp > 0) {
                    time += " to " + ApplicationEx.getFormattedTimeLong(mStateExtra.mInjuryEndTimestamp);
                }

                mTime.setText(time);
            }
            else {
                mTime.setText("");
            }
        }
    }
}
