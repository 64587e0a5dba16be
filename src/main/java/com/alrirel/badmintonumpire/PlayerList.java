/*
 * Keeps the umpire's list of player names, stored as a string set in the default shared
 * preferences and mirrored in the insertion-ordered mPlayers. Each change goes through mPlayers:
 * adding or editing through dialogs, deleting from a card, and importing names from a picked text
 * file. After the change the whole set is written back, and reloadCardsView rebuilds every card.
 * Each PlayerNameCard calls back into deletePlayerName or showEditPlayerNameDialog. Exporting
 * writes the names one per line to a file, in the same line format that import reads, and shares
 * it through a FileProvider.
 */
package com.alrirel.badmintonumpire;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.alrirel.cards.CardsView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerList extends AppCompatActivity {

	private static final int ACTIVITY_CODE_OPEN_PLAYER_FILE = 1;
	/**
	 * Names kept in insertion order with exact-string uniqueness. This is the copy that gets
	 * edited, and it is written whole to preferences after each change.
	 */
	Set<String> mPlayers;


	private static final Logger LOGGER = LoggerFactory.getLogger(PlayerList.class);
	private CardsView cardsView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Update language if selected
		Utils.updateLanguage(this);

		setContentView(R.layout.activity_player_list);

		// The stored set is copied into a new LinkedHashSet because a set returned by getStringSet
		// must not be modified. The copy follows whatever order the stored set iterates in.
		mPlayers = new LinkedHashSet<>(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
				getStringSet(getString(R.string.pref_key_player_list), new LinkedHashSet<>()));

		// Setup toolbar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		cardsView = (CardsView)findViewById(R.id.cardsView);
		cardsView.setEmptyLabel(getString(R.string.no_players_added_yet));
		cardsView.setInstructionLabel(getString(R.string.add_players_instruction));
		reloadCardsView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_player_list, menu);

		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context_menu_player_list, menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		if (id == R.id.action_add_player) {
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			// Adds one name through a text dialog, which stays open until a valid new name is
			// entered or the dialog is cancelled.
			final View rootView = layoutInflater.inflate(R.layout.dialog_text_input, null, false);
			final EditText editText = (EditText)rootView.findViewById(R.id.editText);
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setView(rootView)
					.setTitle(R.string.add_player)
					.setMessage(R.string.enter_player_name)
					.setPositiveButton(android.R.string.ok, null)
					.setNegativeButton(android.R.string.cancel, null);
			final AlertDialog alertDialog = builder.create();
			Utils.setupSoftKeyboardOpenOnEditTextFocus(editText, alertDialog);

			// The positive button's click listener is replaced after the dialog is shown, because
			// getButton returns null before then. Replacing it removes the automatic dismiss, so
			// the dialog stays open after an invalid name.
			alertDialog.setOnShowListener(dialog -> {

				Runnable actionRunnable = () -> {
					String name = editText.getText().toString().trim();
					if (name.isEmpty()) {
						Toast.makeText(PlayerList.this, R.string.enter_name, Toast.LENGTH_SHORT).show();
						return;
					}

					// Duplicates are caught ignoring case and surrounding spaces: entering "anna"
					// when "Anna " is stored is rejected.
					for (String existingName : mPlayers) {
						if (name.equalsIgnoreCase(existingName.trim())) {
							Toast.makeText(PlayerList.this, getString(R.string.player_name_already)
											+ editText.getText().toString() + getString(R.string.player_name_already_added),
									Toast.LENGTH_SHORT).show();
							return;
						}
					}
					mPlayers.add(name);
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
							.edit()
							.putStringSet(getString(R.string.pref_key_player_list), mPlayers)
							.apply();
					reloadCardsView();
					alertDialog.dismiss();
				};

				editText.setOnEditorActionListener((textView, actionId, keyEvent) -> {
					// && binds tighter than ||, so this fires on a non-null Enter key event or on
					// the Done action. Returning false lets the editor keep its default handling.
					if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
						actionRunnable.run();
					}
					return false;
				});

				Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				// The keyboard action and the OK button run the same validation and save.
				b.setOnClickListener(view -> actionRunnable.run());
			});

			alertDialog.show();

			return true;
		} else if (id == R.id.import_players) {
			// The picked file comes back in onActivityResult under ACTIVITY_CODE_OPEN_PLAYER_FILE.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("text/plain");
			startActivityForResult(intent, ACTIVITY_CODE_OPEN_PLAYER_FILE);
			return true;
		} else if (id == R.id.export_players) {
			exportPlayerList();
			return  true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		// Only a successful result for the import request is handled. A null result intent is
		// ignored without a message, while a missing data URI shows the read-failure toast.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == ACTIVITY_CODE_OPEN_PLAYER_FILE) {
				if (resultData != null) {
					Uri uri = resultData.getData();
					if (uri != null) {
						try {
							InputStream inputStream = getContentResolver().openInputStream(uri);
							// The \A delimiter matches only at the start of input, so the single
							// token is the whole file. An empty file yields "" and adds nothing.
							Scanner s = new Scanner(inputStream).useDelimiter("\\A");
							String content = s.hasNext() ? s.next() : "";
							// Closing the scanner closes the stream too.
							s.close();
							// Lines are split on "\n" and trimmed, which drops a Windows "\r"; blank
							// lines are skipped as an empty name is elsewhere. The set drops exact
							// duplicates.
							String[] newPlayers = content.split(Pattern.quote("\n"));

							for (String name : newPlayers) {
								name = name.trim();
								if (name.isEmpty()) {
									continue;
								}
								// A name longer than 30 characters keeps its first 30.
								mPlayers.add(name.length() > 30 ? name.substring(0, 30) : name);
							}
							PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
									.edit()
									.putStringSet(getString(R.string.pref_key_player_list), mPlayers)
									.apply();
							reloadCardsView();
							Toast.makeText(this, R.string.player_list_imported, Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							// A failure while opening or reading happens before any name is added,
							// so mPlayers and preferences stay as they were and only a toast is
							// shown.
							Log.w("PlayerImport", "Player import failed. " + e.getLocalizedMessage(), e);
							Toast.makeText(this, R.string.failed_to_read_file, Toast.LENGTH_SHORT).show();
						}
					} else {
						Log.w("PlayerImport", "Player import failed. No data uri.");
						Toast.makeText(this, R.string.failed_to_read_file, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the whole card list from mPlayers, one card per name in set order, each card wired
	 * to delete or edit its own name.
	 */
	private void reloadCardsView() {
		cardsView.clearCards();
		for (String playerName :  mPlayers) {
			PlayerNameCard playerNameCard = new PlayerNameCard(playerName, new PlayerNameCard.EventListener() {
				@Override
				public void onDelete(PlayerNameCard card) {
					PlayerList.this.deletePlayerName(card.getPlayerName());
				}

				@Override
				public void onEdit(PlayerNameCard card) {
					PlayerList.this.showEditPlayerNameDialog(card.playerName);
				}
			});
			cardsView.addCard(playerNameCard, false);
		}
	}

	/**
	 * Removes only the exact string, then saves and redraws.
	 */
	private void deletePlayerName(String playerName) {
		mPlayers.remove(playerName);
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.edit()
				.putStringSet(getString(R.string.pref_key_player_list), mPlayers)
				.apply();
		reloadCardsView();
	}

	/**
	 * The new name is checked against the others by exact, case-sensitive equality. Keeping the
	 * same name passes the check and simply saves the unchanged list.
	 */
	private void showEditPlayerNameDialog(String playerName) {
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		final View rootView = layoutInflater.inflate(R.layout.dialog_text_input, null, false);
		final EditText editText = (EditText)rootView.findViewById(R.id.editText);
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		editText.setText(playerName);

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setView(rootView)
				.setTitle(R.string.edit_player)
				.setMessage(R.string.enter_player_name)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, null);
		final AlertDialog alertDialog = builder.create();
		Utils.setupSoftKeyboardOpenOnEditTextFocus(editText, alertDialog);

		alertDialog.setOnShowListener(dialog -> {

			Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			b.setOnClickListener(view -> {
				String newName = Utils.safeToString(editText.getText()).trim();
				if (newName.isEmpty()) {
					Toast.makeText(PlayerList.this, R.string.enter_name, Toast.LENGTH_SHORT).show();
					return;
				}

				if (!newName.equals(playerName)) {
					if (mPlayers.contains(newName)) {
						Toast.makeText(PlayerList.this,
								getString(R.string.player_name_already) + newName + getString(R.string.player_name_already_added),
								Toast.LENGTH_SHORT).show();
						return;
					}
				}

				// Replace old name with new name, maintaining the order
				List<String> finalList = new ArrayList<>();
				for (String existingName : mPlayers) {
					if (existingName.equals(playerName)) {
						finalList.add(newName);
					} else {
						finalList.add(existingName);
					}
				}
				// Rebuilding through a list keeps the renamed entry at its old position: [A, B, C]
				// with B renamed to D becomes [A, D, C]. The new set replaces the field instead of
				// being edited in place.
				mPlayers = new LinkedHashSet<>(finalList);

				PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
						.edit()
						.putStringSet(getString(R.string.pref_key_player_list), mPlayers)
						.apply();
				reloadCardsView();
				alertDialog.dismiss();
			});
		});

		alertDialog.show();
	}

	/**
	 * Create a file with list of players and export the file.
	 */
	private void exportPlayerList() {
		// Create the file in a directory that is accessible to other apps in the file system
		final String sdCardRootDir = ApplicationEx.getSdCardDirectoryPath();
		// Export stops with a toast when no storage directory path is available.
		if (sdCardRootDir == null || sdCardRootDir.isEmpty()) {
			Toast.makeText(this, R.string.unable_to_save_player_list_in_storage, Toast.LENGTH_LONG).show();
			return;
		}
		// Each run overwrites the same player_list.txt. Every name is followed by a newline,
		// matching the split that import uses.
		final String filePath = sdCardRootDir + "/player_list.txt";
		StringBuilder playerListText = new StringBuilder();
		for (String player : mPlayers) {
			playerListText.append(player).append("\n");
		}
		try (FileOutputStream s = new FileOutputStream(filePath)) {
			// getBytes() with no argument encodes in the platform default charset.
			s.write(playerListText.toString().getBytes());
		} catch (IOException e) {
			LOGGER.warn("Failed to create player list file. {}", e.getLocalizedMessage(), e);
			Toast.makeText(this, R.string.error_occured, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);

		// The file is shared as a content URI whose authority is the package name plus a fixed
		// suffix. The read-permission flag lets the chosen app open it.
		intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
				this, getApplicationContext().getPackageName() + ".com.alrirel.badmintonumpire.provider",
				new File(filePath)));

		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setType("text/plain");
		startActivity(Intent.createChooser(intent, getString(R.string.share)));
	}
}
