/*
 * Provides a form for creating a new match scoring configuration or editing an existing one,
 * depending on whether createIntent received a configuration. onCreate fills the fields from the
 * configuration in the MATCH_CONFIG extra. onAdd, reached from the add button or the action-bar
 * item, validates the input, builds a new configuration and asks the application object to add it
 * or to replace the original. On success the new configuration goes back to the caller in the same
 * extra with RESULT_OK; cancel returns RESULT_CANCELED with an empty intent.
 */
package com.alrirel.badmintonumpire;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class MatchConfigActivity extends AppCompatActivity
{
	public static final String MATCH_CONFIG = "MATCH_CONFIG";
	private EditText mGamePointText;
	private EditText mIntervalPointText;
	private EditText mUltimateGamePointText;
	private Spinner mGameCountSpinner;
	private ApplicationEx.MatchConfiguration originalMatchConfiguration;

	public static Intent createIntent(Context context, ApplicationEx.MatchConfiguration matchConfiguration) {
		Intent intent = new Intent(context, MatchConfigActivity.class);
		// A null configuration adds no extra, which makes the screen behave as create rather than
		// edit.
		if (matchConfiguration != null) intent.putExtra(MATCH_CONFIG, matchConfiguration);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Utils.updateLanguage(this);
		setContentView(R.layout.activity_match_config);

		mGamePointText = findViewById(R.id.editTextGamePoint);
		mIntervalPointText = findViewById(R.id.editTextInterval);
		mUltimateGamePointText = findViewById(R.id.editTextUltimateGamePoint);
		mGameCountSpinner = findViewById(R.id.spinnerGameCount);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.match_count, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mGameCountSpinner.setAdapter(adapter);
		// Preselects the second entry of the game-count list for new configurations; an edited
		// configuration overrides this below.
		mGameCountSpinner.setSelection(1);

		if (getIntent().hasExtra(MATCH_CONFIG)) {
			originalMatchConfiguration = getIntent().getParcelableExtra(MATCH_CONFIG);
			if (originalMatchConfiguration != null) {
				mGamePointText.setText(String.valueOf(originalMatchConfiguration.mGamePoint));
				// Values meaning no limit are shown as empty fields. These are an interval above
				// the game point, such as the Integer.MAX_VALUE onAdd stores for an empty field,
				// or an ultimate game point above 1000. So with game point 21, an interval of 11
				// shows "11" and an unset interval shows blank.
				mIntervalPointText.setText(originalMatchConfiguration.mIntervalPoint > originalMatchConfiguration.mGamePoint ? "" : String.valueOf(originalMatchConfiguration.mIntervalPoint));
				mUltimateGamePointText.setText(originalMatchConfiguration.mUltimateGamePoint > 1000 ? "" : String.valueOf(originalMatchConfiguration.mUltimateGamePoint));
				// Selects the spinner entry whose text equals the game count, so a count of 3
				// selects the entry "3".
				mGameCountSpinner.setSelection(adapter.getPosition(String.valueOf(originalMatchConfiguration.mGameCount)));
			}
		}

		this.setTitle(getString(originalMatchConfiguration == null ? R.string.title_activity_match_config : R.string.title_activity_match_config_edit));

		findViewById(R.id.buttonAdd).setOnClickListener(view -> onAdd());
		findViewById(R.id.buttonCancel).setOnClickListener(view -> {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        });
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_match_config, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id == R.id.actionAdd)
		{
			onAdd();
		}

		// onAdd may already have finished the activity; the superclass still handles the item
		// afterwards.
		return super.onOptionsItemSelected(item);
	}

	private void onAdd() {
		if (mGamePointText.getText().toString().isEmpty()) {
			Toast.makeText(MatchConfigActivity.this, R.string.enter_game_point, Toast.LENGTH_LONG).show();
			return;
		}
		if (mGameCountSpinner.getSelectedItem().toString().isEmpty()) {
			Toast.makeText(MatchConfigActivity.this, R.string.select_game_count, Toast.LENGTH_LONG).show();
			return;
		}

		int gamePoint = Integer.parseInt(mGamePointText.getText().toString());
		// Empty interval or ultimate fields become Integer.MAX_VALUE, which the display code
		// treats as none. Game point and game count are parsed directly because both were checked
		// to be non-empty above.
		int ultimateGamePoint = mUltimateGamePointText.getText().toString().isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(mUltimateGamePointText.getText().toString());
		int gameCount = Integer.parseInt(mGameCountSpinner.getSelectedItem().toString());
		int intervalPoint = mIntervalPointText.getText().toString().isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(mIntervalPointText.getText().toString());
		ApplicationEx.MatchConfiguration matchConfiguration = new ApplicationEx.MatchConfiguration(gamePoint, ultimateGamePoint, intervalPoint, gameCount);

		// Adds the configuration when creating, or replaces originalMatchConfiguration when
		// editing. A false result means a similar configuration is already stored, and the screen
		// stays open for correction.
		if (originalMatchConfiguration == null ? !ApplicationEx.getInstance().addMatchConfiguration(matchConfiguration) : !ApplicationEx.getInstance().editMatchConfiguration(originalMatchConfiguration, matchConfiguration)) {
			Toast.makeText(MatchConfigActivity.this, R.string.similar_match_config_exists, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent();
		intent.putExtra(MATCH_CONFIG, matchConfiguration);
		setResult(RESULT_OK, intent);
		finish();
	}
}
