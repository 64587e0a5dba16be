/*
 * Shows a running warm-up chronometer while the umpire rearranges players, team sides and the
 * first server before a match. onCreate reads a MatchState from the launching intent and fills the
 * court views from it. The swap buttons and serve radios then change only those views. startMatch
 * writes the views back into the state read from the intent and returns it, with the match
 * attributes, as the activity result. The chronometer's start time is saved across recreation, so
 * the warm-up count is not reset by a rotation.
 */
package com.alrirel.badmintonumpire;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity for arranging players before match start and displaying a warm up timer
 */
public class WarmUpTimerActivity extends AppCompatActivity {
    private static final String KEY_STARTED_TIME = "STARTED_TIME";

    private TextView mLeftTopPlayer;
    private TextView mLeftBottomPlayer;
    private TextView mRightTopPlayer;
    private TextView mRightBottomPlayer;
    private TextView mLeftTeam;
    private TextView mRightTeam;
    private RadioButton mServeLeftRadio;
    private RadioButton mServeRightRadio;
    private FrameLayout mCourtLayout;
    private MatchState mMatchState;
    private Long mStartedTime;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        //full screen activity
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window flags and requestWindowFeature come before setContentView, because Android
        // rejects feature requests once content has been added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //stay active
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        Utils.updateLanguage(this);
        // Every later step in onCreate dereferences this state, so the caller must always put a
        // Setup.KEY_STATE extra in the intent.
        mMatchState = getIntent().getParcelableExtra(Setup.KEY_STATE);

        setContentView(R.layout.activity_warm_up_timer);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        mCourtLayout = findViewById(R.id.courtLayout);
        mLeftTopPlayer = findViewById(R.id.leftOddPlayerText);
        mLeftBottomPlayer = findViewById(R.id.leftEvenPlayerText);
        // On the right side the top field is bound to the even view and the bottom field to the
        // odd view, which is the reverse of the left side.
        mRightTopPlayer = findViewById(R.id.rightEvenPlayerText);
        mRightBottomPlayer = findViewById(R.id.rightOddPlayerText);
        mLeftTeam = findViewById(R.id.leftTeam);
        mRightTeam = findViewById(R.id.rightTeam);
        ImageButton buttonSwapLeft = findViewById(R.id.buttonSwapLeftPlayers);
        ImageButton buttonSwapRight = findViewById(R.id.buttonSwapRightPlayers);
        ImageButton buttonSwapSides = findViewById(R.id.buttonSwapSides);
        mServeLeftRadio = findViewById(R.id.leftServing);
        mServeRightRadio = findViewById(R.id.rightServing);

        Button buttonStartMatch = findViewById(R.id.buttonStartMatch);
        Chronometer chronometer = findViewById(R.id.chronometer);

        // Only the positive button of the confirmation dialog calls startMatch. The negative
        // button just closes the dialog.
        buttonStartMatch.setOnClickListener(v -> {
            new AlertDialog.Builder(WarmUpTimerActivity.this)
                    .setInverseBackgroundForced(true)
                    .setTitle(R.string.start_match)
                    .setMessage(R.string.confirm_start_match)
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> startMatch()).create().show();
        });

        buttonSwapLeft.setOnClickListener(v -> onSwapLeft());
        buttonSwapRight.setOnClickListener(v -> onSwapRight());
        buttonSwapSides.setOnClickListener(v -> onSwapHorizontal());

        mLeftTopPlayer.setText(mMatchState.mLeftTopPlayer);
        mLeftBottomPlayer.setText(mMatchState.mLeftBottomPlayer);
        mRightTopPlayer.setText(mMatchState.mRightTopPlayer);
        mRightBottomPlayer.setText(mMatchState.mRightBottomPlayer);
        mLeftTeam.setText(mMatchState.mScorecardLeftPlayerName);
        mRightTeam.setText(mMatchState.mScorecardRightPlayerName);

        // Both radios are set explicitly, so exactly one of them is checked when the screen opens.
        mServeLeftRadio.setChecked(mMatchState.mLeftServing);
        mServeRightRadio.setChecked(!mMatchState.mLeftServing);

        // The serve handlers ignore their View argument, so null is passed here only to paint the
        // court background for the initial server.
        if (mMatchState.mLeftServing)
            onRadioServeLeftClicked(null);
        else
            onRadioServeRightClicked(null);

        // In singles only the left bottom and right top names stay visible. Each side has one
        // player, so there is nothing to swap within a side.
        if (mMatchState.mSingles) {
            mLeftTopPlayer.setVisibility(View.INVISIBLE);
            mRightBottomPlayer.setVisibility(View.INVISIBLE);
            buttonSwapLeft.setVisibility(View.INVISIBLE);
            buttonSwapRight.setVisibility(View.INVISIBLE);
        }

        // SystemClock.elapsedRealtime counts from boot, so a restored base stays valid after
        // recreation and the chronometer keeps counting from the original start.
        if (savedInstanceState != null)
            mStartedTime = savedInstanceState.getLong(KEY_STARTED_TIME);
        else
            mStartedTime = SystemClock.elapsedRealtime();

        // A Chronometer displays elapsedRealtime minus its base, so it starts near 00:00 on a
        // fresh start.
        chronometer.setBase(mStartedTime);
        chronometer.start();
    }

    private void onSwapLeft() {
        String temp = mLeftTopPlayer.getText().toString();
        mLeftTopPlayer.setText(mLeftBottomPlayer.getText());
        mLeftBottomPlayer.setText(temp);
    }

    private void onSwapRight() {
        String swap = mRightTopPlayer.getText().toString();
        mRightTopPlayer.setText(mRightBottomPlayer.getText());
        mRightBottomPlayer.setText(swap);
    }

    /**
     * In doubles each player keeps the same row when changing sides. In singles the rows cross.
     * For example, with visible left bottom "A" and right top "B", after the swap left bottom is
     * "B" and right top is "A", so the two visible players trade places.
     */
    private void onSwapHorizontal() {
        //swap teams in score card
        String temp = mLeftTeam.getText().toString();
        mLeftTeam.setText(mRightTeam.getText());
        mRightTeam.setText(temp);

        //swap players
        String leftTopTemp = mLeftTopPlayer.getText().toString();
        String leftBottomTemp = mLeftBottomPlayer.getText().toString();
        //set left
        mLeftTopPlayer.setText((mMatchState.mSingles ? mRightBottomPlayer : mRightTopPlayer).getText());
        mLeftBottomPlayer.setText((mMatchState.mSingles ? mRightTopPlayer : mRightBottomPlayer).getText());
        //set right
        mRightTopPlayer.setText(mMatchState.mSingles ? leftBottomTemp : leftTopTemp);
        mRightBottomPlayer.setText(mMatchState.mSingles ? leftTopTemp : leftBottomTemp);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the chronometer base is saved. The player arrangement is rebuilt from the intent's
        // state in onCreate.
        outState.putLong(KEY_STARTED_TIME, mStartedTime);
    }

    /**
     * Going back needs confirmation. Only "yes" reaches the default back handling, and no result
     * is set on that path, so the caller gets RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        //confirm before goto previous activity
        new AlertDialog.Builder(WarmUpTimerActivity.this)
                .setInverseBackgroundForced(true)
                .setTitle(R.string.confirm)
                .setMessage(R.string.confirm_go_back)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> WarmUpTimerActivity.super.onBackPressed()).create().show();
    }

    private void startMatch() {
        // Fields that are not shown on this screen carry over unchanged from the intent's state.
        // Only the arrangement fields below are overwritten.
        MatchState state = getIntent().getParcelableExtra(Setup.KEY_STATE);
        MatchAttributes matchAttributes = getIntent().getParcelableExtra(Setup.KEY_MATCH_ATTRIBUTES);
        //update state with selected values
        state.mLeftTopPlayer = mLeftTopPlayer.getText().toString();
        state.mLeftBottomPlayer = mLeftBottomPlayer.getText().toString();
        state.mRightTopPlayer = mRightTopPlayer.getText().toString();
        state.mRightBottomPlayer = mRightBottomPlayer.getText().toString();
        // Only the left radio is read, because the right radio is treated as its complement.
        state.mLeftServing = mServeLeftRadio.isChecked();
        state.mScorecardLeftPlayerName = mLeftTeam.getText().toString();
        state.mScorecardRightPlayerName = mRightTeam.getText().toString();

        Intent intent = new Intent();
        intent.putExtra(Setup.KEY_STATE, state);
        intent.putExtra(Setup.KEY_MATCH_ATTRIBUTES, matchAttributes);
        // Both the updated state and the unchanged attributes go back to the caller, together with
        // RESULT_OK.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public void onRadioServeLeftClicked(View view) {
        setCourtBackground(getResources().getDrawable(R.drawable.left_even_serving));
    }

    public void onRadioServeRightClicked(View view) {
        setCourtBackground(getResources().getDrawable(R.drawable.right_even_serving));
    }

    private void setCourtBackground(Drawable background) {
        // mutate on a new instance keeps setAlpha from changing other users of the same drawable
        // resource. The alpha of 80 out of 255 dims the court image to about a third.
        Drawable bg = background.getConstantState().newDrawable().mutate();
        mCourtLayout.setBackgroundDrawable(bg);
        mCourtLayout.getBackground().setAlpha(80);
    }
}
