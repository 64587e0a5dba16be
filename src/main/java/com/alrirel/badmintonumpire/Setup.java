/*
 * Collects everything needed to start a badminton match: player and team names, court number,
 * which side serves first and a scoring configuration, then checks the input and hands a new
 * MatchState to the next screen. onCreate wires the views, restores or builds the MatchAttributes
 * and seeds the fields from them. onStartMatch validates the fields, builds the state and opens
 * either the warm-up timer or the scoring screen. When the warm-up timer returns, onActivityResult
 * forwards its result to the scoring screen. MatchConfigAdapter supplies the spinner with the
 * configurations plus a trailing entry that opens the management screen.
 */
package com.alrirel.badmintonumpire;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.res.ResourcesCompat;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Setup extends AppCompatActivity {
    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell a return
     * from config management apart from a return from the warm-up timer.
     */
    private static final int ACTIVITY_CODE_MANAGE_MATCH_CONFIGS = 1;
    private static final int ACTIVITY_CODE_WARM_UP_TIMER = 2;

    /**
     * Extra keys shared by the incoming intent, the intent sent to the next activity and the
     * result data read back from the warm-up timer.
     */
    public static final String KEY_SINGLES = "SINGLES";
    public static final String KEY_STATE = "STATE";
    public static final String KEY_MATCH_ATTRIBUTES = "MATCH_ATTRIBUTES";
    public static final String KEY_MATCH_CONFIGURATION = "MATCH_CONFIGURATION";
    private static final Logger LOGGER = LoggerFactory.getLogger(Setup.class);
    /**
     * Read from the intent and never changed afterwards; it decides which of the four name fields
     * count in validation and swapping.
     */
    boolean mSingles;
    AutoCompleteTextView mLeftTopPlayer;
    AutoCompleteTextView mRightTopPlayer;
    AutoCompleteTextView mLeftBottomPlayer;
    AutoCompleteTextView mRightBottomPlayer;
    RadioButton mRadioLeft;
    RadioButton mRadioRight;
    RadioButton mRadioIndividual;
    RadioButton mRadioTeam;
    FrameLayout mCourtLayout;
    EditText mLeftTeam;
    EditText mRightTeam;
    EditText mCourtNumber;
    TextView mTextViewGameType;
    TextView mCourtLabel;
    Spinner mConfigurationSpinner;
    /**
     * Starts as the standard configuration and is replaced by an intent configuration in onCreate
     * or by a spinner selection; onStartMatch copies its game count, game point, ultimate game
     * point and interval point into the MatchState.
     */
    ApplicationEx.MatchConfiguration mMatchConfig = MatchConfigsActivity.STANDARD_MATCH_CONFIG;

    /**
     * Restored from saved state when present, so edits made in the additional-settings dialog
     * survive activity recreation.
     */
    private MatchAttributes matchAttributes;
    private MatchConfigAdapter mMatchConfigAdapter = null;
    /**
     * The spinner position set in onCreate while a configuration passed in the intent is kept, or
     * -1. The spinner reports its position once at first layout, which must not replace that
     * configuration.
     */
    private int mIntentConfigPosition = -1;
    /**
     * Non-null only after the first-run help was built; tapping a player field hides it.
     */
    ShowcaseView mShowcaseView;
    TextView mTextViewConfiguration;
    LinearLayout mHeaderLayout;
    private ImageButton mButtonSwapLeft;
    private ImageButton mButtonSwapRight;
    private ImageButton mButtonSwapPlayers;
    /**
     * Marks the team radio button when both team names become non-empty.
     */
    private final TextWatcher teamNameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            onTeamTextChanged();
        }
    };
    /**
     * Keeps the swap buttons' enabled state in step with the four player fields.
     */
    private final TextWatcher playerNameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateSwapButtons();
        }
    };

    /**
     * Builds the launch intent; a null match attributes or configuration extra makes onCreate fall
     * back to defaults.
     */
    public static Intent createIntent(Context context, boolean singles, MatchAttributes matchAttributes, ApplicationEx.MatchConfiguration matchConfiguration) {
        Intent intent = new Intent(context, Setup.class);
        intent.putExtra(KEY_SINGLES, singles);
        intent.putExtra(KEY_MATCH_ATTRIBUTES, matchAttributes);
        intent.putExtra(KEY_MATCH_CONFIGURATION, matchConfiguration);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features are requested before super.onCreate and setContentView, which Android
        // requires; the title is removed, the window goes fullscreen and, by default, the screen
        // stays on.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean keepScreenOn = defaultPrefs.getBoolean(getString(R.string.pref_key_keep_screen_on_during_match_setup), true);
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);

        Utils.updateLanguage(this);

        setContentView(R.layout.activity_setup);

        if (this.getSupportActionBar() != null)
            this.getSupportActionBar().hide();

        // Saved state takes priority over the intent. Without either, fresh attributes get the
        // umpire name from preferences, or "" when the preference is absent, and a shuttle count
        // of 1.
        if (savedInstanceState != null) {
            matchAttributes = savedInstanceState.getParcelable(KEY_MATCH_ATTRIBUTES);
        } else {
            matchAttributes = getIntent().getParcelableExtra(KEY_MATCH_ATTRIBUTES);
            if (matchAttributes == null) {
                matchAttributes = new MatchAttributes();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                matchAttributes.umpire = preferences != null ? preferences.getString(getString(R.string.pref_key_umpire_name), "") : "";
                matchAttributes.shuttleCount = 1;
            }
        }
        // The spinner listener replaces this value when the user selects a config item.
        ApplicationEx.MatchConfiguration intentConfig = getIntent().getParcelableExtra(KEY_MATCH_CONFIGURATION);
        // A configuration passed in the intent wins over the saved default. The spinner still
        // shows the default position, and mIntentConfigPosition keeps the spinner's first report
        // from replacing this value.
        if (intentConfig != null) {
            mMatchConfig = intentConfig;
        }

        // Read intent parameter
        mSingles = getIntent().getBooleanExtra(KEY_SINGLES, true);

        // Find views
        mLeftTopPlayer = (AutoCompleteTextView) findViewById(R.id.setupLeftOddPlayerText);
        mLeftBottomPlayer = (AutoCompleteTextView) findViewById(R.id.setupLeftEvenPlayerText);
        mRightTopPlayer = (AutoCompleteTextView) findViewById(R.id.setupRightEvenPlayerText);
        mRightBottomPlayer = (AutoCompleteTextView) findViewById(R.id.setupRightOddPlayerText);

        mLeftTeam = (EditText) findViewById(R.id.leftTeam);
        mRightTeam = (EditText) findViewById(R.id.rightTeam);
        mCourtNumber = (EditText) findViewById(R.id.courtNumber);

        mCourtLayout = (FrameLayout) findViewById(R.id.setupCourtLayout);
        mConfigurationSpinner = (Spinner) findViewById(R.id.configurationSpinner);

        mTextViewGameType = (TextView) findViewById(R.id.textViewGameType);
        mTextViewConfiguration = (TextView) findViewById(R.id.textViewConfiguration);
        mCourtLabel = (TextView) findViewById(R.id.courtLabel);
        mHeaderLayout = (LinearLayout) findViewById(R.id.headerLayout);

        // Set auto completion for player names.
        // This is disabled for a tournament match.
        if (TextUtils.isEmpty(matchAttributes.tournamentMatchId)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            Set<String> players = preferences.getStringSet(this.getString(R.string.pref_key_player_list), new TreeSet<String>());

            if (!players.isEmpty()) {
                List<String> playerNames = new ArrayList<>(players);
                Collections.sort(playerNames);
                setupPlayerNameInput(mLeftTopPlayer, playerNames);
                setupPlayerNameInput(mLeftBottomPlayer, playerNames);
                setupPlayerNameInput(mRightTopPlayer, playerNames);
                setupPlayerNameInput(mRightBottomPlayer, playerNames);
            }
        }

        mRadioLeft = (RadioButton) findViewById(R.id.radioServeLeft);
        mRadioRight = (RadioButton) findViewById(R.id.radioServeRight);
        mRadioIndividual = (RadioButton) findViewById(R.id.radioIndividual);
        mRadioTeam = (RadioButton) findViewById(R.id.radioTeam);

        mLeftTopPlayer.setHint(Html.fromHtml(getString(R.string.enter_player_name_html)));
        mLeftBottomPlayer.setHint(Html.fromHtml(getString(R.string.enter_player_name_html)));
        mRightTopPlayer.setHint(Html.fromHtml(getString(R.string.enter_player_name_html)));
        mRightBottomPlayer.setHint(Html.fromHtml(getString(R.string.enter_player_name_html)));

        mLeftTopPlayer.addTextChangedListener(playerNameTextWatcher);
        mLeftBottomPlayer.addTextChangedListener(playerNameTextWatcher);
        mRightTopPlayer.addTextChangedListener(playerNameTextWatcher);
        mRightBottomPlayer.addTextChangedListener(playerNameTextWatcher);

        mLeftTeam.setHint(Html.fromHtml(getString(R.string.enter_left_team_html)));
        mRightTeam.setHint(Html.fromHtml(getString(R.string.enter_right_team_html)));
        mLeftTeam.addTextChangedListener(teamNameTextWatcher);
        mRightTeam.addTextChangedListener(teamNameTextWatcher);

        // Set initial court background
        setCourtBackground(
                getResources().getDrawable(
                        mRadioLeft.isChecked()
                                ? R.drawable.left_even_serving
                                : R.drawable.right_even_serving));
        setTitle((mSingles ? getString(R.string.singles) : getString(R.string.doubles)) + getString(R.string.match_setup));

        // In singles only the left bottom and right top fields are used. INVISIBLE keeps their
        // space, so the court layout does not shift.
        if (mSingles) {
            // Hide the player fields not used in singles
            mLeftTopPlayer.setVisibility(View.INVISIBLE);
            mRightBottomPlayer.setVisibility(View.INVISIBLE);
        }

        // Set match configuration spinner
        mMatchConfigAdapter = new MatchConfigAdapter(this);
        mMatchConfigAdapter.loadConfigs();

        mConfigurationSpinner.setAdapter(mMatchConfigAdapter);

        int defaultConfigPos = mMatchConfigAdapter.getPosition(PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_key_default_match_config), null));
        if (defaultConfigPos < 0) {
            defaultConfigPos = mMatchConfigAdapter.getPosition(MatchConfigsActivity.STANDARD_MATCH_CONFIG.toString());
        }
        mConfigurationSpinner.setSelection(defaultConfigPos);
        // The marker holds defaultConfigPos only when an intent configuration was taken, so the
        // spinner's initial report at that position leaves mMatchConfig alone.
        if (intentConfig != null) {
            mIntentConfigPosition = defaultConfigPos;
        }

        mConfigurationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Check for manage items
                if (mMatchConfigAdapter.getCount() == position + 1) {
                    // Open manage screen
                    Intent intent = new Intent(Setup.this, MatchConfigsActivity.class);
                    startActivityForResult(intent, ACTIVITY_CODE_MANAGE_MATCH_CONFIGS);
                } else if (position != mIntentConfigPosition) {
                    // Set scores based on selection
                    mMatchConfig = (ApplicationEx.MatchConfiguration) mMatchConfigAdapter.getItem(position);
                }
                mIntentConfigPosition = -1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        mButtonSwapPlayers = findViewById(R.id.buttonSwapSides);
        mButtonSwapPlayers.setOnClickListener(l -> {

            // In singles only the two even fields are exchanged. In doubles each left field trades
            // with the right field in the same row. In both cases the team names change sides as
            // well.
            if (mSingles) {
                String temp = mLeftBottomPlayer.getText().toString();
                mLeftBottomPlayer.setText(mRightTopPlayer.getText().toString());
                mRightTopPlayer.setText(temp);
            } else {
                String temp = mLeftTopPlayer.getText().toString();
                mLeftTopPlayer.setText(mRightTopPlayer.getText().toString());
                mRightTopPlayer.setText(temp);

                temp = mLeftBottomPlayer.getText().toString();
                mLeftBottomPlayer.setText(mRightBottomPlayer.getText().toString());
                mRightBottomPlayer.setText(temp);
            }

            String temp = mLeftTeam.getText().toString();
            mLeftTeam.setText(mRightTeam.getText().toString());
            mRightTeam.setText(temp);
        });
        mButtonSwapLeft = findViewById(R.id.buttonSwapLeftPlayers);
        // Swapping within a side only makes sense in doubles, so in singles the containers are
        // removed from the layout and no click handlers are attached.
        if (mSingles) {
            findViewById(R.id.swapLeftPlayersContainer).setVisibility(View.GONE);
        } else {
            mButtonSwapLeft.setOnClickListener(l -> {

                String temp = mLeftTopPlayer.getText().toString();
                mLeftTopPlayer.setText(mLeftBottomPlayer.getText().toString());
                mLeftBottomPlayer.setText(temp);
            });
        }

        mButtonSwapRight = findViewById(R.id.buttonSwapRightPlayers);
        if (mSingles) {
            findViewById(R.id.swapRightPlayersContainer).setVisibility(View.GONE);
        } else {
            mButtonSwapRight.setOnClickListener(l -> {

                String temp = mRightTopPlayer.getText().toString();
                mRightTopPlayer.setText(mRightBottomPlayer.getText().toString());
                mRightBottomPlayer.setText(temp);
            });
        }

        findViewById(R.id.moreButton).setOnClickListener(l -> showMoreSettingsDialog());

        Button startMatchButton = findViewById(R.id.buttonStartMatch);
        // The icon is mutated before tinting so the colour filter does not affect other uses of
        // the same drawable. A failure here only costs the icon and is logged.
        try {
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_baseline_play_circle_outline_24, null);
            if (drawable != null) {
                drawable = drawable.mutate();
                drawable.setColorFilter(getResources().getColor(R.color.theme_primary_text_color), PorterDuff.Mode.SRC_ATOP);
                startMatchButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            }
        } catch (Exception e) {
            LOGGER.warn("Exception occurred when setting icon. {}", e.getLocalizedMessage(), e);
        }

        // Populate values
        mLeftTeam.setText(matchAttributes.team1Name);
        mRightTeam.setText(matchAttributes.team2Name);
        mLeftTopPlayer.setText(matchAttributes.team1Player2);
        mLeftBottomPlayer.setText(matchAttributes.team1Player1);
        mRightTopPlayer.setText(matchAttributes.team2Player1);
        mRightBottomPlayer.setText(matchAttributes.team2Player2);
        mCourtNumber.setText(matchAttributes.courtNumber);

        mRadioTeam.setChecked(matchAttributes.isTeamEvent);
        mRadioIndividual.setChecked(!matchAttributes.isTeamEvent);

        // A tournament match locks the names it supplies and hides the game-type choice. Team name
        // fields are also hidden when the attributes do not mark a team event.
        if (!TextUtils.isEmpty(matchAttributes.tournamentMatchId)) {
            // For tournament matches we want to lock even more information fields.
            mLeftTeam.setEnabled(false);
            mRightTeam.setEnabled(false);
            mLeftTopPlayer.setEnabled(false);
            mLeftBottomPlayer.setEnabled(false);
            mRightTopPlayer.setEnabled(false);
            mRightBottomPlayer.setEnabled(false);
            mTextViewGameType.setVisibility(View.GONE);
            mRadioIndividual.setVisibility(View.GONE);
            mRadioTeam.setVisibility(View.GONE);
            if (!matchAttributes.isTeamEvent) {
                mLeftTeam.setVisibility(View.GONE);
                mRightTeam.setVisibility(View.GONE);
            }
        }

        startMatchButton.setOnClickListener(v -> onStartMatch());

        // Show help first time
        SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences("SETTINGS", MODE_PRIVATE);
        boolean helpNotShown = sharedPreferences.getBoolean("setup_help_not_shown", true);
        if (helpNotShown) {
            showHelpScreen(sharedPreferences);
        }

        // On screens smaller than normal, the game-type label and header get tighter fixed
        // margins.
        if (!ApplicationEx.getInstance().isNormalScreenOrBigger()) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 5, 0, 0);
            mTextViewGameType.setLayoutParams(layoutParams);
            LinearLayout.LayoutParams headerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            headerLayoutParams.setMargins(0, 0, 0, 10);
            mHeaderLayout.setLayoutParams(headerLayoutParams);
        }
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Without a stored preference, configuration changes are allowed for non-pro users and
        // disallowed for pro users. When disallowed, the spinner is hidden but keeps its default
        // selection. The court-number field is widened to 90dp to fill the gap.
        boolean allowGameConfigChange = defaultSharedPreferences.getBoolean(getString(R.string.pref_key_allow_game_config_change), !ApplicationEx.getInstance().isPro());
        if (!allowGameConfigChange) {
            mTextViewConfiguration.setVisibility(View.GONE);
            mConfigurationSpinner.setVisibility(View.GONE);
            ViewGroup.LayoutParams layoutParams = mCourtNumber.getLayoutParams();
            layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics());
            mCourtNumber.setLayoutParams(layoutParams);
        }
        if (!ApplicationEx.getInstance().isPro()) {
            hideProOnlyFeatures();
        }
        // Sets the swap buttons' initial enabled state from the populated fields.
        updateSwapButtons();
    }

    /**
     * The game type, team names and court number are hidden entirely for non-pro users, so
     * onStartMatch sees empty team and court fields unless they were filled before hiding.
     */
    private void hideProOnlyFeatures() {
        mTextViewGameType.setVisibility(View.GONE);
        mRadioIndividual.setVisibility(View.GONE);
        mRadioTeam.setVisibility(View.GONE);
        mLeftTeam.setVisibility(View.GONE);
        mRightTeam.setVisibility(View.GONE);
        mCourtLabel.setVisibility(View.GONE);
        mCourtNumber.setVisibility(View.GONE);
    }

    /**
     * Checks run in a fixed order and the first failure shows an alert and returns. The order is
     * missing players, duplicate players, missing team names for a team event, one-sided team
     * names, then identical team names. Only when all pass is the next activity started.
     */
    private void onStartMatch() {
        // Validate
        String leftOddPlayer = (mSingles ? mLeftBottomPlayer : mLeftTopPlayer).getText().toString().trim();
        String leftEvenPlayer = mLeftBottomPlayer.getText().toString().trim();
        String rightEvenPlayer = mRightTopPlayer.getText().toString().trim();
        String rightOddPlayer = (mSingles ? mRightTopPlayer : mRightBottomPlayer).getText().toString().trim();

        if (mSingles && (leftEvenPlayer.isEmpty() || rightEvenPlayer.isEmpty()) || !mSingles && (leftEvenPlayer.isEmpty() || leftOddPlayer.isEmpty() || rightEvenPlayer.isEmpty() || rightOddPlayer.isEmpty())) {
            // Not all names are entered
            showAlertDialog(this, getString(R.string.enter_player_names), getString(R.string.player_names_missing), getString(R.string.ok));
            return;
        }

        // compareTo(...) == 0 is exact, case-sensitive equality on the trimmed names. Singles
        // compares only the two players, while doubles checks all six pairs.
        if (mSingles && leftEvenPlayer.compareTo(rightEvenPlayer) == 0 || !mSingles && (leftEvenPlayer.compareTo(leftOddPlayer) == 0 || leftEvenPlayer.compareTo(rightEvenPlayer) == 0 || leftEvenPlayer.compareTo(rightOddPlayer) == 0 || leftOddPlayer.compareTo(rightEvenPlayer) == 0 || leftOddPlayer.compareTo(rightOddPlayer) == 0 || rightEvenPlayer.compareTo(rightOddPlayer) == 0)) {
            // Names are not unique
            showAlertDialog(this, getString(R.string.tow_players_same_name), getString(R.string.player_names_not_unique), getString(R.string.ok));
            return;
        }

        // Unchecked "individual" means a team event, which needs both team names.
        if ((!mRadioIndividual.isChecked() && (mLeftTeam.getText().toString().isEmpty() || mRightTeam.getText().toString().isEmpty()))) {
            // Team names are missing
            showAlertDialog(this, getString(R.string.enter_team_names), getString(R.string.team_names_missing), getString(R.string.ok));
            return;
        }

        // These two checks also cover individual events. Entering just one team name, for example
        // left "Club A" with an empty right, is rejected with the right-team alert.
        if (!mLeftTeam.getText().toString().isEmpty() && mRightTeam.getText().toString().isEmpty()) {
            // Right team name is missing
            showAlertDialog(this, getString(R.string.enter_right_team), getString(R.string.team_name_missing), getString(R.string.ok));
            return;
        }

        if (mLeftTeam.getText().toString().isEmpty() && !mRightTeam.getText().toString().isEmpty()) {
            // Left team name is missing
            showAlertDialog(this, getString(R.string.enter_left_team), getString(R.string.team_name_missing), getString(R.string.ok));
            return;
        }

        if (!mLeftTeam.getText().toString().isEmpty() && !mRightTeam.getText().toString().isEmpty() && mLeftTeam.getText().toString().equals(mRightTeam.getText().toString())) {
            // Team names are not unique
            showAlertDialog(this, getString(R.string.two_teams_same_name), getString(R.string.team_names_not_unique), getString(R.string.ok));
            return;
        }

        // Pass parameters to match activity
        boolean warmUp = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_key_warm_up_timer), false);
        Class<?> activityClass;
        if (warmUp) {
            // Open warm-up timer activity first...
            activityClass = WarmUpTimerActivity.class;
        } else {
            // Open match scoring activity directly
            activityClass = ScoringActivity.class;
        }
        Intent matchIntent = new Intent(Setup.this, activityClass);

        // A fresh match starts at game 1 and point index 0. In singles the top and bottom slots on
        // each side carry the same name.
        MatchState ms = new MatchState();
        ms.mLeftTopPlayer = leftOddPlayer;
        ms.mLeftBottomPlayer = leftEvenPlayer;
        ms.mRightTopPlayer = rightEvenPlayer;
        ms.mRightBottomPlayer = rightOddPlayer;
        ms.mSingles = mSingles;
        ms.mLeftServing = mRadioLeft.isChecked();
        ms.mGameNO = 1;
        ms.mPointIndex = 0;
        ms.mGameCount = mMatchConfig.mGameCount;
        ms.mGamePoint = mMatchConfig.mGamePoint;
        ms.mUltimateGamePoint = mMatchConfig.mUltimateGamePoint;
        ms.mIntervalPoint = mMatchConfig.mIntervalPoint;
        ms.mTeamEvent = !mRadioIndividual.isChecked();
        ms.mScorecardLeftPlayerName = mLeftTeam.getText().toString();
        ms.mScorecardRightPlayerName = mRightTeam.getText().toString();
        ms.mArenaCourtNumber = mCourtNumber.getText().toString();

        matchIntent.putExtra(KEY_STATE, ms);
        matchIntent.putExtra(KEY_MATCH_ATTRIBUTES, matchAttributes);

        // Add these names to the player list.
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (defaultPrefs.getBoolean(this.getString(R.string.pref_key_auto_add_players_to_list), false)) {
            SharedPreferences playerListPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            Set<String> players = new LinkedHashSet<>(playerListPreferences.getStringSet(this.getString(R.string.pref_key_player_list), new LinkedHashSet<>()));

            // The singles duplicates are skipped by addPlayerToList, so each name is added once.
            addPlayerToList(ms.mLeftBottomPlayer, players);
            addPlayerToList(ms.mLeftTopPlayer, players);
            addPlayerToList(ms.mRightBottomPlayer, players);
            addPlayerToList(ms.mRightTopPlayer, players);

            PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit().putStringSet(this.getString(R.string.pref_key_player_list), players).apply();
        }

        if (warmUp) {
            startActivityForResult(matchIntent, ACTIVITY_CODE_WARM_UP_TIMER);
        } else {
            startActivity(matchIntent);
        }
    }

    /**
     * Skips null or empty names and any name already in the set ignoring case. For example, "anna"
     * is not added when "Anna" is present. The name is added as given, untrimmed.
     */
    private void addPlayerToList(String name, Set<String> players) {
        if (!TextUtils.isEmpty(name)) {
            for (String player : players) {
                if (player.equalsIgnoreCase(name.trim())) {
                    return;
                }
            }
            players.add(name);
        }
    }

    /**
     * The flag is cleared before the size check, so help is offered only once even on small
     * screens, where no showcase is built.
     */
    private void showHelpScreen(SharedPreferences sharedPreferences) {
        // Update shared settings
        sharedPreferences.edit().putBoolean("setup_help_not_shown", false).apply();

        // Not enough space for Showcase view in small screens.
        if (ApplicationEx.getInstance().isNormalScreenOrBigger()) {

            // In portrait the title gets a leading newline so it sits lower in the overlay.
            boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            ViewTarget target = new ViewTarget(R.id.setupLeftEvenPlayerText, this);

            mShowcaseView = new ShowcaseView.Builder(this)
                    .setTarget(target)
                    .setContentTitle((portrait ? "\n" : "") + getString(R.string.enter_player_names_in_court))
                    .setContentText("")
                    .withHoloShowcase()
                    .build();
            mShowcaseView.setButtonText(getString(R.string.got_it));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the attributes are saved here; the view widgets keep their own state, and
        // mMatchConfig is derived again in onCreate.
        outState.putParcelable(KEY_MATCH_ATTRIBUTES, matchAttributes);
    }

    /**
     * The first argument becomes the dialog message and the second the title, so callers pass the
     * short prompt first and the explanation second.
     */
    private void showAlertDialog(Context context, String message, String title, String button) {
        AlertDialog.Builder bld = new AlertDialog.Builder(context);
        bld.setMessage(message);
        bld.setTitle(title);
        bld.setPositiveButton(button, null);
        bld.setCancelable(true);
        bld.create().show();
    }

    /**
     * The resource's constant state is shared by every drawable loaded from it, so
     * newDrawable().mutate() gives a private copy. Without it, setAlpha(80) (of 255) would also
     * fade other users of the resource.
     */
    private void setCourtBackground(Drawable drawable) {
        // Deep copy instance since background is shared
        drawable = drawable.getConstantState().newDrawable().mutate();
        mCourtLayout.setBackgroundDrawable(drawable);
        mCourtLayout.getBackground().setAlpha(80);
    }

    /**
     * Radio button checked state is restored by super, after onCreate set the background from the
     * layout default, so the background is recomputed here.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Set the correct background based on correct button selection after recreation events
        setCourtBackground(
                getResources().getDrawable(
                        mRadioLeft.isChecked()
                                ? R.drawable.left_even_serving : R.drawable.right_even_serving));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from configuration management reloads the list and reselects the current
        // configuration by name. If that name is gone, getPosition gives -1 and position 0 is
        // used; the spinner listener then adopts whatever config sits at the selected position.
        if (requestCode == ACTIVITY_CODE_MANAGE_MATCH_CONFIGS) {
            mMatchConfigAdapter.loadConfigs();
            mMatchConfigAdapter.notifyDataSetChanged();
            mConfigurationSpinner.setSelection(Math.max(mMatchConfigAdapter.getPosition(mMatchConfig.toString()), 0));
        } else if (requestCode == ACTIVITY_CODE_WARM_UP_TIMER && resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent(Setup.this, ScoringActivity.class);
            intent.putExtra(KEY_STATE, (Parcelable) data.getParcelableExtra(KEY_STATE));
            intent.putExtra(KEY_MATCH_ATTRIBUTES, (Parcelable) data.getParcelableExtra(KEY_MATCH_ATTRIBUTES));
            startActivity(intent);
        }
    }


    /**
     * Takes the View argument of a click handler and switches the court background to the
     * left-serving image.
     */
    public void onRadioServeLeftClicked(View view) {
        setCourtBackground(getResources().getDrawable(R.drawable.left_even_serving));
    }

    public void onRadioServeRightClicked(View view) {
        setCourtBackground(getResources().getDrawable(R.drawable.right_even_serving));
    }

    /**
     * The radio button is only ever set to team here, never back to individual, so clearing a name
     * keeps the team choice.
     */
    private void onTeamTextChanged() {
        // Select the team radio button if both team names are entered.
        if (!mLeftTeam.getText().toString().isEmpty() && !mRightTeam.getText().toString().isEmpty()) {
            mRadioTeam.setChecked(true);
        }
    }

    /**
     * Each side's swap button needs at least one name on that side, and the side-swap button needs
     * any name. In singles the hidden fields still count when they hold text.
     */
    private void updateSwapButtons() {
        mButtonSwapLeft.setEnabled(mLeftTopPlayer.getText().length() > 0 || mLeftBottomPlayer.getText().length() > 0);
        mButtonSwapRight.setEnabled(mRightTopPlayer.getText().length() > 0 || mRightBottomPlayer.getText().length() > 0);
        mButtonSwapPlayers.setEnabled(mLeftTopPlayer.getText().length() > 0 || mLeftBottomPlayer.getText().length() > 0 || mRightTopPlayer.getText().length() > 0 || mRightBottomPlayer.getText().length() > 0);
    }

    /**
     * The dialog cannot be cancelled, and the OK listener is replaced once shown so the values are
     * copied into matchAttributes before dismissing. Null attributes appear as empty text.
     */
    private void showMoreSettingsDialog() {
        View view = View.inflate(this, R.layout.additional_match_settings, null);
        AlertDialog alertDialog = new AlertDialog.Builder(this).setView(view).setTitle(R.string.additional_settings).setCancelable(false).setPositiveButton(android.R.string.ok, null).create();
        AppCompatEditText tournamentText = view.findViewById(R.id.tournamentText);
        AppCompatEditText eventText = view.findViewById(R.id.eventText);
        AppCompatEditText matchNumberText = view.findViewById(R.id.matchNumberText);
        AppCompatEditText umpireText = view.findViewById(R.id.umpireText);
        AppCompatEditText serviceJudgeText = view.findViewById(R.id.serviceJudgeText);
        AppCompatEditText scheduledDate = view.findViewById(R.id.scheduledDate);
        AppCompatEditText scheduledTime = view.findViewById(R.id.scheduledTime);
        tournamentText.setText(matchAttributes.tournamentName == null ? "" : matchAttributes.tournamentName);
        eventText.setText(matchAttributes.event == null ? "" : matchAttributes.event);
        matchNumberText.setText(matchAttributes.matchNumber == null ? "" : matchAttributes.matchNumber);
        umpireText.setText(matchAttributes.umpire == null ? "" : matchAttributes.umpire);
        serviceJudgeText.setText(matchAttributes.serviceJudge != null ? matchAttributes.serviceJudge : "");
        // One Calendar, starting at the current time rather than any stored scheduled time, is
        // shared by both pickers. The date and time choices therefore combine into the single
        // timestamp saved on OK.
        Calendar calendar = Calendar.getInstance();
        scheduledDate.setText(ApplicationEx.getFormattedDate(calendar.getTimeInMillis()));
        scheduledTime.setText(ApplicationEx.getFormattedTime(calendar.getTimeInMillis()));
        // Calendar.MONTH and the date picker both count months from 0, so March is 2 in both and
        // the value passes through unchanged.
        scheduledDate.setOnClickListener(l -> new DatePickerDialog(Setup.this, (dialog, year, month, dayOfMonth) -> {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            scheduledDate.setText(ApplicationEx.getFormattedDate(calendar.getTimeInMillis()));
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show());
        scheduledTime.setOnClickListener(l -> new TimePickerDialog(Setup.this, (dialog, hour, minute) -> {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            scheduledTime.setText(ApplicationEx.getFormattedTime(calendar.getTimeInMillis()));
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(Setup.this)).show());
        // Fields are read through getText, so a null Editable is stored as "" rather than null.
        alertDialog.setOnShowListener(dialogInterface -> alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            matchAttributes.tournamentName = getText(tournamentText);
            matchAttributes.event = getText(eventText);
            matchAttributes.matchNumber = getText(matchNumberText);
            matchAttributes.umpire = getText(umpireText);
            matchAttributes.serviceJudge = getText(serviceJudgeText);
            matchAttributes.scheduledTimestamp = calendar.getTimeInMillis();
            alertDialog.dismiss();
        }));
        alertDialog.show();
    }

    private String getText(EditText editText) {
        Editable text = editText.getText();
        return text == null ? "" : text.toString();
    }

    /**
     * The field itself is made non-focusable so a tap opens this dialog instead of the keyboard.
     * The chosen, trimmed name is written back into the field.
     */
    private void setupPlayerNameInput(AutoCompleteTextView playerName, List<String> playerNames) {
        playerName.setFocusable(false);

        playerName.setOnClickListener(l -> {
            if (mShowcaseView != null) {
                mShowcaseView.hide();
            }

            View view = LayoutInflater.from(this).inflate(R.layout.player_name_input, null, false);

            AutoCompleteTextView playerNameText = view.findViewById(R.id.playerNameText);
            View okButton = view.findViewById(R.id.okButton);
            playerNameText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.thin_dropdown_item);
            arrayAdapter.addAll(playerNames);
            playerNameText.setAdapter(arrayAdapter);

            try {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // Height in dp is pixels divided by density. For example, 800px at density 2.0 is
                // 400dp, which is under 420, so the dropdown is limited to 266px.
                if (metrics.heightPixels / metrics.density < 420) {
                    // Limit the dropdown height on short screens
                    playerNameText.setDropDownHeight(metrics.heightPixels / 3);
                }
            } catch (Exception e) {
                LOGGER.warn("Failed to set player name dropdown height. {}", e.getLocalizedMessage(), e);
            }
            final AlertDialog alertDialog = new AlertDialog.Builder(this).setView(view).create();
            Utils.setupSoftKeyboardOpenOnEditTextFocus(playerNameText, alertDialog);

            // An empty field opens straight into the suggestion list. Otherwise the current name
            // is prefilled with the cursor at its end. The dialog is pinned to the top of the
            // window, leaving room for the keyboard.
            alertDialog.setOnShowListener(dialogInterface -> {
                String currentText = Utils.safeToString(playerName.getText());
                if (TextUtils.isEmpty(currentText))
                    playerNameText.showDropDown();
                else {
                    playerNameText.setText(currentText);
                    playerNameText.setSelection(currentText.length());
                }
                Window window = alertDialog.getWindow();
                if (window != null) {
                    window.setGravity(Gravity.TOP);
                }

                final Runnable setPlayerName = () -> {
                    String name = Utils.safeToString(playerNameText.getText()).trim();
                    playerName.setText(name);
                    alertDialog.dismiss();
                };

                // The Enter key and the IME Done action both commit the name. Returning false
                // leaves the editor's default handling in place.
                playerNameText.setOnEditorActionListener((v, actionId, event) -> {
                    if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        setPlayerName.run();
                    } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                        setPlayerName.run();
                    }
                    return false;
                });
                okButton.setOnClickListener(v -> setPlayerName.run());

            });
            alertDialog.show();
        });
    }
    /**
     * Spinner adapter whose positions 0..n-1 are the configurations from ApplicationEx and whose
     * position n is the "manage" entry. getItem returns null for that entry. BaseAdapter builds
     * dropdown rows through getView.
     */
    public static class MatchConfigAdapter extends BaseAdapter implements SpinnerAdapter {
        private LayoutInflater mInflater;
        private List<ApplicationEx.MatchConfiguration> mMatchConfigurations = new ArrayList<>();

        MatchConfigAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        void addMatchConfig(ApplicationEx.MatchConfiguration mc) {
            mMatchConfigurations.add(mc);
        }

        @Override
        public int getCount() {
            // One extra item for the "manage" entry
            return 1 + mMatchConfigurations.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            if (position < mMatchConfigurations.size())
                return mMatchConfigurations.get(position);

            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                view = mInflater.inflate(R.layout.player_list_item, parent, false);
            }
            TextView textView = (TextView) view;
            // The extra last row shows the localized "manage" label instead of a configuration
            // name.
            textView.setText(mMatchConfigurations.size() > position ? getConfigName(position) : ApplicationEx.getInstance().getString(R.string.manage));

            return view;
        }

        /**
         * Duplicate names get a counter from their second occurrence. For names [A, B, A],
         * position 2 counts one earlier "A" and shows "A(2)".
         */
        private String getConfigName(final int position) {
            String theConfigName = mMatchConfigurations.get(position).toString();
            int sameNameCount = 0;
            for (int i = 0; i < position; i++) {
                String name = mMatchConfigurations.get(i).toString();
                if (name.equals(theConfigName)) {
                    sameNameCount++;
                }
            }
            return sameNameCount == 0 ? theConfigName : theConfigName + "(" + (sameNameCount + 1) + ")";
        }

        void loadConfigs() {
            // Clears first, so calling it again after management replaces the list instead of
            // appending to it.
            mMatchConfigurations.clear();

            for (ApplicationEx.MatchConfiguration mc : ApplicationEx.getInstance().getMatchConfigs()) {

                addMatchConfig(mc);
            }
        }

        /**
         * Matches on the raw toString name and returns the first hit, so a duplicated name always
         * resolves to its first position. It returns -1 when the name is absent or null.
         */
        int getPosition(String configName) {
            int i = 0;
            for (ApplicationEx.MatchConfiguration mc : mMatchConfigurations) {
                if (mc.toString().equals(configName)) {
                    return i;
                }
                i++;
            }
            return -1;
        }
    }
}
