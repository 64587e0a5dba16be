/*
 * Runs the mid-game interval screen for a badminton match. It reads the match state, interval
 * length, announcement text and invocation time from the launching intent, draws the doubles court
 * and counts the interval down. A five-second pre-start countdown, measured from the invocation
 * time, leads into the interval countdown unless the umpire starts it early. mIntervalStartTime is
 * the shared clock: zero means not started, and any positive wall-clock value drives every
 * remaining-time calculation and is saved across recreation. The screen is left only through the
 * resume button, which returns an INTERVAL_COMPLETE result to the caller.
 */
package com.alrirel.badmintonumpire;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

public class MidGameIntervalActivity extends AppCompatActivity {

	private TextToSpeech textToSpeech;

	/**
	 * Both timers are kept so that onDestroy and the start button can cancel them; the pre-start
	 * one stays null when the wait has already passed.
	 */
	private CountDownTimer mIntervalCountdownTimer = null;
	private CountDownTimer mPreIntervalStartCountdownTimer = null;

	// time in milliseconds
	private long mIntervalStartTime = 0;

	/**
	 * Interval length in seconds. The 60 is replaced in onCreate by the INTERVAL extra, which
	 * defaults to 0.
	 */
	private int mInterval = 60;

	private TextView mIntervalAnnouncement;
	private TextView mRemainingTime;
	private TextView mTwentySecondsNotification;

	private MatchState mMatchState;
	private LinearLayout mCourtLayout;
	private LinearLayout mCourtParentLayout;
	private TextView mLeftTopPlayer;
	private TextView mLeftBottomPlayer;
	private TextView mRightTopPlayer;
	private TextView mRightBottomPlayer;
	private LinearLayout mCountdownContainerLayout;
	private Button mButtonStartCountdown;
	private Button mButtonResumeGame;
	private  String mCourtNumber = "?";

	/**
	 * The window feature and flags are requested before super.onCreate and setContentView, because
	 * a window feature can no longer be requested once content has been set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// full screen
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Prevent screen from timing out
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onCreate(savedInstanceState);

		// Update language if selected
		Utils.updateLanguage(this);

		setContentView(R.layout.activity_mid_game_interval);
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		if (ApplicationEx.getInstance().isPro()) {
			// Init text to speech
			textToSpeech = Utils.createTextToSpeech(this, null);
		}

		mIntervalAnnouncement = (TextView) findViewById(R.id.intervalAnnouncement);
		mRemainingTime = (TextView) findViewById(R.id.remainingTime);
		mTwentySecondsNotification = (TextView) findViewById(R.id.twentySecondsNotification);
		mCountdownContainerLayout = (LinearLayout) findViewById(R.id.countdownContainerLayout);
		mButtonStartCountdown = (Button) findViewById(R.id.buttonStartCountdown);
		mButtonResumeGame = (Button) findViewById(R.id.buttonResumeGame);
		mCourtLayout = (LinearLayout) findViewById(R.id.midGameIntervalCourtLayout);
		mCourtParentLayout = (LinearLayout) findViewById(R.id.midGameIntervalCourtParentLayout);
		mLeftTopPlayer = (TextView) findViewById(R.id.textViewLeftTopPlayer);
		mLeftBottomPlayer = (TextView) findViewById(R.id.textViewLeftBottomPlayer);
		mRightTopPlayer =(TextView) findViewById(R.id.textViewRightTop);
		mRightBottomPlayer = (TextView) findViewById(R.id.textViewRightBottom);

		findViewById(R.id.buttonSpeak).setOnClickListener(v -> {
			Utils.speakAnnouncement(this, textToSpeech, mIntervalAnnouncement.getText().toString());
		});

		// MATCH_STATE is required, since mMatchState is dereferenced at once. A singles match
		// hides the court picture entirely.
		mMatchState = getIntent().getParcelableExtra("MATCH_STATE");
		if (mMatchState.mSingles) {
			mCourtParentLayout.setVisibility(View.GONE);
		} else {
			mLeftTopPlayer.setText(mMatchState.mLeftTopPlayer);
			mLeftBottomPlayer.setText(mMatchState.mLeftBottomPlayer);
			mRightTopPlayer.setText(mMatchState.mRightTopPlayer);
			mRightBottomPlayer.setText(mMatchState.mRightBottomPlayer);

			// The court image depends on the parity of the higher score and on the serving side.
			// At 11-8 with the left side serving, 11 is odd and left_odd_serving is shown; at
			// 10-10 with the right side serving, right_even_serving is shown.
			int higherScore = (mMatchState.mLeftScore > mMatchState.mRightScore ? mMatchState.mLeftScore : mMatchState.mRightScore);
			if (higherScore % 2 == 0) {
				mCourtLayout.setBackgroundDrawable(getResources().getDrawable(mMatchState.mLeftServing ? R.drawable.left_even_serving : R.drawable.right_even_serving));
			} else {
				mCourtLayout.setBackgroundDrawable(getResources().getDrawable(mMatchState.mLeftServing ? R.drawable.left_odd_serving : R.drawable.right_odd_serving));
			}
		}

		// A missing INTERVAL extra gives 0, so the countdown shows 0 as soon as it starts.
		mInterval = getIntent().getIntExtra("INTERVAL", 0);
		mIntervalAnnouncement.setText(getIntent().getStringExtra("ANNOUNCEMENT"));
		// An empty arena court number is shown as "?" in the twenty-seconds notice.
		mCourtNumber = mMatchState.mArenaCourtNumber.isEmpty() ? "?" : mMatchState.mArenaCourtNumber;

		if (savedInstanceState != null) {
			// Load variables from previous instance state
			mIntervalStartTime = savedInstanceState.getLong("INTERVAL_START_TIME", 0);
		}

		// Only a fresh launch works out the start. A restored non-zero start time skips straight
		// to the countdown, so rotation does not restart the interval.
		if (mIntervalStartTime == 0) {
			long invokedTime = getIntent().getLongExtra("INVOKED_TIME", 0);

			// The interval starts 5 seconds after this screen was invoked
			int secondsTillStart = 5 - (int) ((Calendar.getInstance().getTimeInMillis() - invokedTime) / 1000);

			// Elapsed whole seconds are truncated. Invoked 2.4 s ago gives 5 - 2 = 3 seconds of
			// pre-start countdown; invoked 6 s ago gives -1, and the interval begins at once.
			if (secondsTillStart > 0) {

				mPreIntervalStartCountdownTimer = new CountDownTimer(secondsTillStart * 1000, 1000) {

					public void onTick(long millisUntilFinished) {
						int timeLeft = (int) (millisUntilFinished / 1000);
						// The remaining seconds are appended to the start label, and the whole
						// label is rendered as HTML.
						mButtonStartCountdown.setText(Html.fromHtml(getString(R.string.start_countdown) + timeLeft + "</small>"));
					}

					public void onFinish() {
						mRemainingTime.setText("" + mInterval);
						// The real start time is taken when the wait ends, and the interval
						// countdown then reads it.
						mIntervalStartTime = Calendar.getInstance().getTimeInMillis();
						startIntervalCountdown();
					}
				}.start();

			} else {
				if (mPreIntervalStartCountdownTimer != null) {
					mPreIntervalStartCountdownTimer.cancel();
					mPreIntervalStartCountdownTimer = null;
				}
				mRemainingTime.setText("" + mInterval);
				// Anchoring the start at invokedTime + 5000 instead of now keeps the interval
				// aligned with when it should have begun, so a late arrival shows less time
				// remaining.
				mIntervalStartTime = invokedTime + 5000;
				startIntervalCountdown();
			}

		} else {
			startIntervalCountdown();
		}

		// Resume is ignored until the interval has started. While time is still left on the
		// display the umpire must confirm; at 0 the game resumes directly.
		mButtonResumeGame.setOnClickListener((view) -> {
			if (mIntervalStartTime> 0) {
				if (Integer.parseInt(mRemainingTime.getText().toString()) > 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext())
							.setInverseBackgroundForced(true)
							.setTitle(R.string.confirm_game_resume)
							.setMessage(R.string.are_you_sure)
							.setNegativeButton(android.R.string.no, null)
							.setPositiveButton(android.R.string.yes, (dialog, id) -> resumeGame());
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					resumeGame();
				}

			}
		});

		// Lets the umpire skip the rest of the pre-start wait. Once a start time exists the button
		// does nothing, so a second tap cannot restart the interval.
		mButtonStartCountdown.setOnClickListener((view) -> {
			if (mIntervalStartTime<=0) {
				if (mPreIntervalStartCountdownTimer != null) {
					mPreIntervalStartCountdownTimer.cancel();
					mPreIntervalStartCountdownTimer = null;
				}
				mRemainingTime.setText("" + mInterval);
				mIntervalStartTime = Calendar.getInstance().getTimeInMillis();
				startIntervalCountdown();
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_mid_game_interval, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Timers are cancelled so no tick or finish callback updates views after destruction, and text
	 * to speech lets go of its engine.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mIntervalCountdownTimer != null) {
			mIntervalCountdownTimer.cancel();
			mIntervalCountdownTimer = null;
		}

		if (mPreIntervalStartCountdownTimer != null) {
			mPreIntervalStartCountdownTimer.cancel();
			mPreIntervalStartCountdownTimer = null;
		}

		if (textToSpeech != null) {
			textToSpeech.shutdown();
		}
	}

	/**
	 * Back is swallowed so that the screen can only be left through resumeGame, which sets the
	 * result the caller expects.
	 */
	@Override
	public void onBackPressed() {
		// do nothing
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the absolute start time instead of the seconds left lets a recreated screen work
		// out the true remaining time from the clock.
		outState.putLong("INTERVAL_START_TIME", mIntervalStartTime);
	}

	/**
	 * Does nothing until mIntervalStartTime is set. Remaining time is the interval minus whole
	 * elapsed seconds: a 60-second interval started 25.7 s ago leaves 60 - 25 = 35 s for the new
	 * timer. If nothing is left, it shows 0 and blinks straight away.
	 */
	private void startIntervalCountdown() {
		if (mIntervalStartTime > 0) {
			mCountdownContainerLayout.setVisibility(View.VISIBLE);
			mButtonStartCountdown.setVisibility(View.INVISIBLE);
			mTwentySecondsNotification.setVisibility(View.GONE);
			int timeElapsed = (int) ((Calendar.getInstance().getTimeInMillis() - mIntervalStartTime)/1000);
			int remainingTime = mInterval - timeElapsed;
			if (remainingTime > 0) {
				mIntervalCountdownTimer = new CountDownTimer(remainingTime*1000, 1000) {

					public void onTick(long millisUntilFinished) {
						int secondsLeft = (int) (millisUntilFinished/1000);
						mRemainingTime.setText(""+secondsLeft);
						// Each tick that shows 19 to 22 seconds left vibrates for half a second.
						// The tick at 22 also blinks the time for 4 seconds and shows the red
						// twenty-seconds call with the court number, which is hidden again once 18
						// or fewer seconds remain.
						if (secondsLeft < 23 && secondsLeft > 18) {
							((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(500);
							if (secondsLeft == 22) {
								blinkRemainingTimeText(4);
								mTwentySecondsNotification.setText(getString(R.string.twenty_seconds_court_court) + mCourtNumber +
										getString(R.string.twenty_seconds_court) + mCourtNumber +
										getString(R.string.twenty_seconds_twenty_seconds));
								mTwentySecondsNotification.setTextColor(Color.parseColor("#FF4444"));
								mTwentySecondsNotification.setVisibility(View.VISIBLE);
							}
						}
						if (secondsLeft <= 18) {
							mTwentySecondsNotification.setVisibility(View.GONE);
						}

					}

					// On finish the display is set to 0, which also lets the resume button skip
					// its confirmation.
					public void onFinish() {
						mRemainingTime.setText("0");

						blinkRemainingTimeText(0);
					}

				}.start();
			} else {
				mRemainingTime.setText("0");
				blinkRemainingTimeText(0);
			}

		}
	}

	private void blinkRemainingTimeText(int durationInSeconds) {
		ApplicationEx.getInstance().blinkView(mRemainingTime, durationInSeconds);
	}

	/**
	 * Returns RESULT_OK with INTERVAL_COMPLETE set to true and closes the screen; the timers are
	 * cancelled in onDestroy.
	 */
	private void resumeGame() {
		Intent intent = new Intent();
		intent.putExtra("INTERVAL_COMPLETE", true);
		setResult(RESULT_OK, intent);
		finish();
	}
}
