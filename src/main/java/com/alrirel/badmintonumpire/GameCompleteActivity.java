/*
 * Shows the screen after a game or match ends, builds it from Intent extras (titles, player names,
 * MatchState, MatchAttributes, flags), and hands the umpire's choice back to the caller through
 * setResult. There are three outcomes: resume with possibly swapped player names, undo the last
 * action, or finish. For pro users in the middle of a match, it counts down the interval between
 * games, vibrating and showing a court notice near twenty seconds. A hidden MatchCard view is
 * drawn into a PNG for sharing. For tournament matches, it builds a score-sheet PDF on a worker
 * thread and then uploads scores through a Firebase callable; both stages store their progress
 * dialog in the same loadingProgressDialog field.
 */
package com.alrirel.badmintonumpire;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.firebase.functions.FirebaseFunctions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameCompleteActivity extends AppCompatActivity {
	private static final Logger LOGGER = LoggerFactory.getLogger(GameCompleteActivity.class);

	private FontFitTextView mTextViewGameCompleteTitle;
	private Scorecard mScorecard;
	private TextView mLeftTopPlayer;
	private TextView mLeftBottomPlayer;
	private TextView mRightTopPlayer;
	private TextView mRightBottomPlayer;
	private TextView mRearrangePlayers;
	private Button mButtonContinue;
	private Button mButtonFinish;
	private Button mButtonShareOnFacebook;
	private Button mButtonUndo;
	private Button mButtonScoreGraph;
	private Button mButtonGoPro;
	private TextView mRemainingTime;
	private LinearLayout mMiddleLayout;
	private LinearLayout mRearrangePlayersLayout;
	private View mSeparatorView1;
	private View mSeparatorView2;
	private View mSeparatorView3;
	private View mSeparatorView4;
	private TextView mTwentySecondsNotification;
	private LinearLayout uploadScoresContainer;
	private Button uploadScoresButton;

	/**
	 * Set only by startIntervalCountdown when interval time remains. It is cancelled in onDestroy
	 * and before an undo result is returned.
	 */
	private CountDownTimer mIntervalCountdownTimer = null;

	/**
	 * Read from the MATCH_COMPLETE extra (default false). When true it hides the middle layout,
	 * the Continue button and Go Pro, and it skips the countdown.
	 */
	private boolean mMatchComplete;
	private boolean mSingles;
	private MatchState mState;
	private View mCardView;
	private LinearLayout mButtonContainerLayout;
	/**
	 * Shared by the PDF stage and the upload stage. Each stage assigns a new dialog here, so the
	 * old one must be dismissed first or its reference is lost.
	 */
	private ProgressDialog loadingProgressDialog;
	/**
	 * onCreate reads tournamentMatchId from this without a null check, so the launching Intent
	 * must carry MATCH_ATTRIBUTES.
	 */
	private MatchAttributes matchAttributes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so these calls come ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);

		Utils.updateLanguage(this);
		setContentView(R.layout.activity_game_complete);

		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		mTextViewGameCompleteTitle = (FontFitTextView) findViewById(R.id.textGameCompleteTitle);
		mScorecard = (Scorecard) findViewById(R.id.scorecard);
		mLeftTopPlayer = (TextView) findViewById(R.id.leftOddPlayerText);
		mLeftBottomPlayer = (TextView) findViewById(R.id.leftEvenPlayerText);
		mRightTopPlayer = (TextView) findViewById(R.id.rightEvenPlayerText);
		mRightBottomPlayer = (TextView) findViewById(R.id.rightOddPlayerText);
		mRearrangePlayers = (TextView) findViewById(R.id.rearrangePlayers);
		mButtonContainerLayout = (LinearLayout) findViewById(R.id.buttonContainerLayout);
		mButtonContinue = (Button) findViewById(R.id.buttonContinue);
		mButtonFinish = (Button) findViewById(R.id.buttonFinish);
		mButtonShareOnFacebook = (Button) findViewById(R.id.buttonShareOnFacebook);
		mButtonScoreGraph = (Button) findViewById(R.id.buttonScoreGraph);
		mButtonUndo = (Button) findViewById(R.id.buttonUndoLastAction);
		mButtonGoPro = (Button) findViewById(R.id.buttonGoPro);
		mRemainingTime = (TextView) findViewById(R.id.remainingTime);
		mMiddleLayout = (LinearLayout) findViewById(R.id.middleLayout);
		mRearrangePlayersLayout = (LinearLayout) findViewById(R.id.rearrangePlayersLayout);
		mSeparatorView1 = findViewById(R.id.buttonSeperator1);
		mSeparatorView2 = findViewById(R.id.buttonSeperator2);
		mSeparatorView3 = findViewById(R.id.buttonSeperator3);
		mSeparatorView4 = findViewById(R.id.buttonSeperator4);
		mTwentySecondsNotification = (TextView) findViewById(R.id.twentySecondNotification);
		uploadScoresContainer = findViewById(R.id.uploadScoresContainer);
		uploadScoresButton = findViewById(R.id.uploadScoresButton);
		// Retries the whole pipeline, PDF generation and then upload. The container holding this
		// button is shown only after a failure.
		uploadScoresButton.setOnClickListener((view) -> generatePdfDataAndUploadScoreSheet());

		mTextViewGameCompleteTitle.setMaxTextSize(26);
		mTextViewGameCompleteTitle.setText(getIntent().getStringExtra("TITLE"));
		mLeftTopPlayer.setText(getIntent().getStringExtra("LEFT_TOP_PLAYER"));
		mLeftBottomPlayer.setText(getIntent().getStringExtra("LEFT_BOTTOM_PLAYER"));
		mRightTopPlayer.setText(getIntent().getStringExtra("RIGHT_TOP_PLAYER"));
		mRightBottomPlayer.setText(getIntent().getStringExtra("RIGHT_BOTTOM_PLAYER"));
		matchAttributes = getIntent().getParcelableExtra("MATCH_ATTRIBUTES");
		// not used at the moment
		int nextGame = getIntent().getIntExtra("NEXT_GAME", 4);
		mMatchComplete = getIntent().getBooleanExtra("MATCH_COMPLETE", false);
		// Defaults to singles, which hides the rearrange-players controls unless the caller passes
		// SINGLES false.
		mSingles = getIntent().getBooleanExtra("SINGLES", true);

		ViewGroup hiddenLayout = (ViewGroup) findViewById(R.id.gameCompleteActivityHiddenLayout);
		mState = getIntent().getParcelableExtra("MATCH_STATE");
		// The card view is added to a layout that stays invisible, so shareResultImage can measure
		// it and draw it to a bitmap without showing it on screen.
		MatchCard mc = new MatchCard(mState, hiddenLayout.getContext(), null);
		mCardView = mc.getView(null, null);
		mScorecard.setState(mState);

		// An empty court number is shown as "?" in both places the notice inserts it.
		String court = mState.mArenaCourtNumber.isEmpty() ?  "?" : mState.mArenaCourtNumber;
		mTwentySecondsNotification.setText(getString(R.string.twenty_seconds_court_court) +
				court + getString(R.string.twenty_seconds_court) +
				court +
				getString(R.string.twenty_seconds_twenty_seconds));

		mCardView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		hiddenLayout.addView(mCardView);
		hiddenLayout.setVisibility(View.INVISIBLE);

		if (mSingles) {
			mRearrangePlayersLayout.setVisibility(View.GONE);
		}

		if (mMatchComplete) {
		    mMiddleLayout.setVisibility(View.INVISIBLE);
		}

		// The swap buttons only exchange the displayed names. resumeGame sends back whatever order
		// is on screen, so swaps reach the caller only through Continue.
		findViewById(R.id.buttonSwapLeftPlayers).setOnClickListener(view -> {
			String temp = mLeftTopPlayer.getText().toString();
			mLeftTopPlayer.setText(mLeftBottomPlayer.getText().toString());
			mLeftBottomPlayer.setText(temp);
		});

		findViewById(R.id.buttonSwapRightPlayers).setOnClickListener(view -> {
			String temp = mRightTopPlayer.getText().toString();
			mRightTopPlayer.setText(mRightBottomPlayer.getText().toString());
			mRightBottomPlayer.setText(temp);
		});

		// tint the continue button's play icon with the primary text color
		Drawable drawable = getResources().getDrawable(R.drawable.ic_baseline_play_circle_outline_24).mutate();
		drawable.setColorFilter(getResources().getColor(R.color.theme_primary_text_color), PorterDuff.Mode.SRC_ATOP);
		mButtonContinue.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

		if (mMatchComplete) {
			mButtonContinue.setVisibility(View.GONE);
			mSeparatorView1.setVisibility(View.GONE);
		}

		mButtonContinue.setOnClickListener(view -> onContinue());
		mButtonFinish.setOnClickListener(view -> onFinish());
		mButtonShareOnFacebook.setOnClickListener(view -> shareResultImage());
		mButtonScoreGraph.setOnClickListener(view -> onShowScoreGraph());
		mButtonUndo.setOnClickListener(view -> onUndo());
		// Undo is enabled unless the caller passes CAN_UNDO false.
		mButtonUndo.setEnabled(getIntent().getBooleanExtra("CAN_UNDO", true));
		// Go Pro shows only for non-pro users during an unfinished match.
		mButtonGoPro.setVisibility(mMatchComplete ||
				ApplicationEx.getInstance().isPro() ? View.GONE : View.VISIBLE);

		if (mButtonGoPro.getVisibility() == View.VISIBLE) {
			// The float overload of setTextSize uses sp units.
			mRemainingTime.setTextSize(80f);
		}

		mButtonGoPro.setOnClickListener(view -> ApplicationEx.getInstance().upgradeToPro());

		// The interval countdown runs only for pro users between games, never after the match
		// ends.
		if (!mMatchComplete && ApplicationEx.getInstance().isPro()) {
			startIntervalCountdown();
		}

		// Between games, pro users see neither sharing nor the score graph, and the two matching
		// separators are hidden too.
		if (!mMatchComplete && ApplicationEx.getInstance().isPro()) {
			mButtonShareOnFacebook.setVisibility(View.GONE);
			mButtonScoreGraph.setVisibility(View.GONE);
			mSeparatorView3.setVisibility(View.GONE);
			mSeparatorView4.setVisibility(View.GONE);
		}

		// Finish is hidden between games of a tournament match. uploadTournamentScores is the only
		// code that makes it visible again.
		if (!mMatchComplete && !TextUtils.isEmpty(matchAttributes.tournamentMatchId)) {
			mButtonFinish.setVisibility(View.GONE);
			mSeparatorView1.setVisibility(View.GONE);
		}

		if (mMatchComplete && !TextUtils.isEmpty(matchAttributes.tournamentMatchId)) {
			// A finished tournament match starts the upload as soon as this screen opens.
			generatePdfDataAndUploadScoreSheet();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.game_complete, menu);
		return true;
	}

	@Override
	public void onBackPressed() {
		// disable back button
	}

	@Override
	public void onDestroy() {
		// A dialog still showing when the activity is destroyed would leak its window, so it is
		// dismissed before super.onDestroy.
		dismissLoadingProgressDialog();
		super.onDestroy();

		if (mIntervalCountdownTimer != null) {
			// Cancelling stops further ticks from touching views or vibrating after destroy.
			mIntervalCountdownTimer.cancel();
			mIntervalCountdownTimer = null;
		}
	}

	private void resumeGame() {
		Intent intent = new Intent();
		// NEED_UNDO false tells the caller to resume. The four names reflect any swaps made on
		// this screen.
		intent.putExtra("NEED_UNDO", false);
		intent.putExtra("LEFT_TOP_PLAYER", mLeftTopPlayer.getText().toString());
		intent.putExtra("LEFT_BOTTOM_PLAYER", mLeftBottomPlayer.getText().toString());
		intent.putExtra("RIGHT_TOP_PLAYER", mRightTopPlayer.getText().toString());
		intent.putExtra("RIGHT_BOTTOM_PLAYER", mRightBottomPlayer.getText().toString());
		setResult(RESULT_OK, intent);
		finish();
	}

	private void finishGame() {
		Intent intent = new Intent();
		// This result carries only MATCH_COMPLETE true, with no player names or undo flag.
		intent.putExtra("MATCH_COMPLETE", true);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void blinkRemainingTimeText(int durationInSeconds) {
		ApplicationEx.getInstance().blinkView(mRemainingTime, durationInSeconds);
	}

	private void blinkTwentySecondsNotification(int durationInSeconds) {
		ApplicationEx.getInstance().blinkView(mTwentySecondsNotification, durationInSeconds);
	}

	private void shareResultImage() {
		try {
			// Without a usable storage directory, the method shows a toast and does nothing else.
			String mediaPath = ApplicationEx.getSdCardDirectoryPath();

			if (mediaPath == null || mediaPath.isEmpty()) {
				Toast.makeText(this, R.string.unable_to_save_image, Toast.LENGTH_SHORT).show();
				return;
			}

			mCardView.setVisibility(View.VISIBLE);

			mCardView.setDrawingCacheEnabled(true);
			// Forces a layout at exactly 1000 px wide with unbounded height, then lays the view
			// out at its measured size, so the drawing cache has fixed bounds.
			mCardView.measure(
					View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			mCardView.layout(0, 0, mCardView.getMeasuredWidth(), mCardView.getMeasuredHeight());
			mCardView.buildDrawingCache(true);

			FileOutputStream fos = null;
			// The same file name is used for every share, so each share overwrites the previous
			// image.
			String path = mediaPath + "/share_image.png";
			try {
				fos = new FileOutputStream(path);
				// PNG is lossless, so the quality value of 100 has no effect on the output.
				mCardView.getDrawingCache().compress(Bitmap.CompressFormat.PNG, 100, fos);
			} catch (Exception ex){
				LOGGER.warn("Failed to save image to share. " + ex.getLocalizedMessage(), ex);
				Toast.makeText(this, R.string.unable_to_save_image, Toast.LENGTH_SHORT).show();
			}

			// The share intent is built only when the file stream was opened. If opening failed,
			// fos stays null and only the toast from the catch appears.
			if (fos != null) {
				try {
					fos.close();

					Intent i = new Intent();
					i.setAction(Intent.ACTION_SEND);
					// A file:// URI is refused by Android 7 and later, so the file goes through the
					// FileProvider, with a grant for the receiving app to read it.
					i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this,
							getApplicationContext().getPackageName() + ".com.alrirel.badmintonumpire.provider", new File(path)));
					// Without this flag, the receiving app could not read the content URI.
					i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					i.setType("image/png");

					startActivity(Intent.createChooser(i, "Share"));
				} catch (IOException ioe) {
					LOGGER.warn("Failed to close output stream. " + ioe.getLocalizedMessage(), ioe);
					Toast.makeText(this, R.string.unable_to_save_image, Toast.LENGTH_SHORT).show();
				}
			}

			// The card returns to an invisible, uncached state after a share attempt. The outer
			// catch does the same on any unexpected failure.
			mCardView.setDrawingCacheEnabled(false);
			mCardView.setVisibility(View.INVISIBLE);
		} catch (Exception ex) {
			Toast.makeText(this, R.string.cannot_share_result, Toast.LENGTH_SHORT).show();
			mCardView.setDrawingCacheEnabled(false);
			mCardView.setVisibility(View.INVISIBLE);
		}
	}

	private void startIntervalCountdown() {
		// If either extra is missing (-1), no timer starts and the remaining-time text is left as
		// it is.
		int interval = getIntent().getIntExtra("INTERVAL", -1);
		long invokedTime = getIntent().getLongExtra("INVOKED_TIME", -1);
		if (interval > -1 && invokedTime > -1) {
			long diffTimeInMilliSeconds = Calendar.getInstance().getTimeInMillis() - invokedTime;
			// Integer division truncates. Example: interval 90 and 30.7 s elapsed give elapsedTime
			// 30 and remainingTime 60, so the timer runs 60000 ms with a tick each second.
			int elapsedTime = (int)(diffTimeInMilliSeconds/1000);
			int remainingTime = interval - elapsedTime;
			if (remainingTime > 0) {
				mIntervalCountdownTimer = new CountDownTimer(remainingTime*1000, 1000) {
					@Override
					public void onTick(long millisUntilFinished) {
						// Truncates to whole seconds, so a tick at 59980 ms shows 59.
						int remainingSeconds = (int) (millisUntilFinished / 1000);
						mRemainingTime.setText("" + remainingSeconds);
						// Covers seconds 19 to 22, vibrating for 500 ms on each tick in that
						// range. At 22 it also starts a 4-second blink and shows the court notice.
						if (remainingSeconds < 23 && remainingSeconds > 18) {
							Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
							v.vibrate(500);
							if (remainingSeconds == 22) {
								blinkRemainingTimeText(4);
								mTwentySecondsNotification.setVisibility(View.VISIBLE);
							}
						}

						// The notice is hidden again once the count reaches 18 or below.
						if (remainingSeconds <= 18) {
							mTwentySecondsNotification.setVisibility(View.GONE);
						}
					}

					@Override
					public void onFinish() {
						// Leaving "0" here makes onContinue skip its confirmation dialog.
						mRemainingTime.setText("0");
						blinkRemainingTimeText(0);
					}
				}.start();
			} else {
				// The interval has already run out, so "0" is shown. onContinue then resumes
				// without asking for confirmation.
				mRemainingTime.setText("0");
				blinkRemainingTimeText(0);
			}
		}
	}

	/**
	 * A finished match closes at once. Otherwise, after confirmation, the match is marked complete
	 * in the database with a "stopped without result" note, and then the screen finishes.
	 */
	private void onFinish() {
		if (mMatchComplete) {
			finishGame();
		} else {
			new AlertDialog.Builder(this)
					.setInverseBackgroundForced(true)
					.setTitle(R.string.confirm_finish_match)
					.setMessage(R.string.are_you_sure_finish_match)
					.setNegativeButton(android.R.string.no, null)
					.setPositiveButton(android.R.string.yes, (dialogInterface, i) -> {
						ApplicationEx.getInstance().mDBHelper.markMatchAsComplete(mState.mMatchID,
								getString(R.string.match_stopped_without_result));
						finishGame();
					})
					.create()
					.show();
		}
	}

	private void onUndo() {
		new AlertDialog.Builder(this)
				.setInverseBackgroundForced(true)
				.setTitle(R.string.confirm_undo)
				.setMessage(R.string.are_you_sure)
				.setNegativeButton(android.R.string.no, null)
				.setPositiveButton(android.R.string.yes, (dialogInterface, i) -> {
					// Stops the countdown before returning, so no ticks run while the activity
					// finishes.
					if (mIntervalCountdownTimer != null)
						mIntervalCountdownTimer.cancel();

					Intent intent = new Intent();
					// NEED_UNDO true is the only extra, and the caller reverts the last action.
					intent.putExtra("NEED_UNDO", true);
					setResult(RESULT_OK, intent);
					finish();
				})
				.create()
				.show();
	}

	private void onShowScoreGraph() {
		// The statistics screen is opened for this match's ID and gets no other data.
		Intent i = new Intent(this, MatchStatisticsActivity.class);
		i.putExtra("MATCH_ID", mState.mMatchID);
		startActivity(i);
	}

	private void onContinue() {
		// && short-circuits, so non-pro users never parse the text. For pro users, "12" asks for
		// confirmation and "0" resumes at once.
		if (ApplicationEx.getInstance().isPro() &&
				Integer.parseInt(mRemainingTime.getText().toString()) > 0) {
			new AlertDialog.Builder(this)
					.setInverseBackgroundForced(true)
					.setTitle(R.string.confirm_game_resume)
					.setMessage(R.string.are_you_sure)
					.setNegativeButton(android.R.string.no, null)
					.setPositiveButton(android.R.string.yes, (dialogInterface, i) -> resumeGame())
					.create()
					.show();
		} else  {
			resumeGame();
		}
	}

	/**
	 * PDF generation runs on a worker thread. Every result is posted back to the main looper,
	 * because dialogs and view changes must happen on the UI thread.
	 */
	private void generatePdfDataAndUploadScoreSheet() {
		loadingProgressDialog = ProgressDialog.show(this, getString(R.string.uploading_scores),
				getString(R.string.please_wait), true);

		Thread t = new Thread(() -> {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				// Builds score-sheet HTML for the match and renders it as PDF bytes into baos.
				ScoreSheetUtils.saveScoreSheetPdf(baos, ScoreSheetUtils.createScoreSheetHtml(this, mState.mMatchID));
			} catch (Exception e) {
				new Handler(Looper.getMainLooper()).post(() -> {
					// On failure the retry button is revealed first. Then the umpire may upload
					// without the PDF, which passes null as the score sheet.
					uploadScoresContainer.setVisibility(View.VISIBLE);
					LOGGER.warn("Failed to generate score sheet pdf. " + e.getLocalizedMessage(), e);
					dismissLoadingProgressDialog();
					new AlertDialog.Builder(this)
							.setInverseBackgroundForced(true)
							.setTitle(getString(R.string.error_occured))
							.setMessage("Failed to generate score sheet pdf. Do you want to upload the scores to the tournament manager " +
									"webapp without the score sheet pdf? If you click \"no\", you can try again later by clicking " +
									"\"Upload Scores\" button.")
							.setPositiveButton(android.R.string.yes, (dialogInterface, i) -> {
								LOGGER.info("Uploading scores without the score sheet pdf");
								// Queues the PDF-less upload on the main thread.
								new Handler(Looper.getMainLooper()).post(() -> uploadTournamentScores(null));
							})
							.setNegativeButton(android.R.string.no, null)
							.create()
							.show();
				});
				// Stops the worker so the success path below is not posted after a failure.
				return;
			}

			new Handler(Looper.getMainLooper()).post(() -> {
				dismissLoadingProgressDialog();
				// Base64.DEFAULT wraps the output with line breaks. The dialog is dismissed first
				// because uploadTournamentScores stores a new one in the same field.
				uploadTournamentScores(Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
			});
		});
		t.start();
	}

	/**
	 * Builds the callable's parameters from the match state, maps left/right court sides to
	 * tournament team 1/2, and shows a progress dialog while the Firebase call runs.
	 */
	private void uploadTournamentScores(String scoreSheet) {
		Map<String, Object> callParams = new HashMap<>();

		// leftTeamIsTeam1 is true when the left team is team 1. Then left-side scores map to team 1,
		// and a LEFT winner is reported as winningTeam 1.
		boolean leftTeamIsTeam1 = TextUtils.equals(mState.mLeftTeamName, matchAttributes.team1Name);
		// match id
		callParams.put("id", matchAttributes.tournamentMatchId);
		// tournament id
		callParams.put("tournamentId", matchAttributes.tournamentId);
		// category id
		callParams.put("categoryId", matchAttributes.categoryId);
		// user
		callParams.put("user", matchAttributes.user);
		// game scores
		callParams.put("game1Team1Score", leftTeamIsTeam1 ? mState.mG1LeftScore : mState.mG1RightScore);
		callParams.put("game1Team2Score", leftTeamIsTeam1 ? mState.mG1RightScore : mState.mG1LeftScore);
		callParams.put("game2Team1Score", leftTeamIsTeam1 ? mState.mG2LeftScore : mState.mG2RightScore);
		callParams.put("game2Team2Score", leftTeamIsTeam1 ? mState.mG2RightScore : mState.mG2LeftScore);
		callParams.put("game3Team1Score", leftTeamIsTeam1 ? mState.mG3LeftScore : mState.mG3RightScore);
		callParams.put("game3Team2Score", leftTeamIsTeam1 ? mState.mG3RightScore : mState.mG3LeftScore);
		// shuttle count
		callParams.put("shuttleCount", matchAttributes.shuttleCount);
		// court
		callParams.put("court", matchAttributes.courtNumber);
		// scoreSheet
		if (!TextUtils.isEmpty(scoreSheet)) {
			callParams.put("scoreSheet", scoreSheet);
		}

		// Passes the first and second players of whichever team is on the right side: team 2 when
		// the left is team 1, otherwise team 1.
		MatchState.Winner winner = mState.getWinner(this,
				leftTeamIsTeam1 ? matchAttributes.team2Player1 : matchAttributes.team1Player1,
				leftTeamIsTeam1 ? matchAttributes.team2Player2 : matchAttributes.team1Player2);
		if (winner == MatchState.Winner.LEFT) {
			// left team won
			callParams.put("winningTeam", leftTeamIsTeam1 ? 1 : 2);
		} else if (winner == MatchState.Winner.RIGHT) {
			// right team won
			callParams.put("winningTeam", leftTeamIsTeam1 ? 2 : 1);
		} else {
			// With no winner, winningTeam is left out but the upload still goes ahead.
			LOGGER.warn("uploadTournamentScores - no team won. {}, {}", mState, matchAttributes);
		}

		// The previous dialog was already dismissed by the caller, so this assignment does not
		// orphan one.
		loadingProgressDialog = ProgressDialog.show(this, getString(R.string.uploading_scores),
				getString(R.string.please_wait), true);

		FirebaseFunctions.getInstance().getHttpsCallable("setTournamentMatchScores")
				.call(callParams)
				.continueWith(task -> {
					dismissLoadingProgressDialog();
					// Success needs both a successful task and a non-null result. Only then is
					// Finish shown and the retry container hidden.
					if (task.isSuccessful() && task.getResult() != null) {
						Toast.makeText(this, getString(R.string.scores_uploaded), Toast.LENGTH_SHORT).show();
						mButtonFinish.setVisibility(View.VISIBLE);
						mSeparatorView2.setVisibility(View.VISIBLE);
						uploadScoresContainer.setVisibility(View.GONE);
					} else {
						Exception exception = task.getException();
						LOGGER.warn("Failed to upload scores. "  + (exception != null ?
								exception.getLocalizedMessage() : "no exception"), exception);
						// On failure, the retry button appears and Finish is hidden, so the umpire
						// must upload again before leaving through Finish.
						uploadScoresContainer.setVisibility(View.VISIBLE);
						mButtonFinish.setVisibility(View.GONE);
						mSeparatorView2.setVisibility(View.GONE);
						new AlertDialog.Builder(this)
								.setInverseBackgroundForced(true)
								.setTitle(getString(R.string.error_occured))
								.setMessage("Failed to upload scores. Please try again later by clicking \"Upload Scores\" button.")
								.setPositiveButton(android.R.string.ok, null)
								.create()
								.show();
					}

					return null;
		});
	}

	/**
	 * The null check and the reset make repeated calls harmless, for example from onDestroy after
	 * an upload has already dismissed the dialog.
	 */
	private void dismissLoadingProgressDialog() {
		if (loadingProgressDialog != null) {
			Utils.safeDismissDialog(loadingProgressDialog);
			loadingProgressDialog = null;
		}
	}
}
