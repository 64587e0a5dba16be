/*
 * Drives the PlayerList screen through its menu items, card buttons and dialogs, with the names
 * kept as a string set in default shared preferences. Each test seeds that set before building the
 * activity, acts on the screen, then reads the set back and looks up the cards the list shows.
 * Dialogs are shown through the main looper, so it is idled before taking the latest dialog and
 * again after pressing its button. Import and export are checked through the activity-result and
 * send intents Robolectric records.
 */
package com.alrirel.badmintonumpire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alrirel.cards.CardsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The player list screen: names added, refused, edited and deleted from its cards, and the list
 * imported from and exported to a text file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerListTest {
    private final ApplicationEx app = ApplicationEx.getInstance();
    private final String key = app.getString(R.string.pref_key_player_list);

    /**
     * Writes the names with commit, which is synchronous, before the activity is built so it reads
     * them when created; a repeated name collapses into one set entry.
     */
    private PlayerList open(String... players) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet(key, new HashSet<>(Arrays.asList(players))).commit();
        return Robolectric.buildActivity(PlayerList.class).setup().get();
    }

    private Set<String> stored() {
        // Null when the key was never written.
        return PreferenceManager.getDefaultSharedPreferences(app).getStringSet(key, null);
    }

    private static Set<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    /** The card view the list shows for a name. */
    private static View card(PlayerList activity, String name) {
        // Asks the list's adapter for each row with no view to reuse and matches on the name text,
        // so a name with no row fails the test; calling card alone asserts that the name is
        // listed.
        ListView list = ((CardsView) activity.findViewById(R.id.cardsView)).getScrollView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View view = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) view.findViewById(R.id.playerNameText)).getText().toString()))
                return view;
        }
        throw new AssertionError("no card for " + name);
    }

    /**
     * Returns the dialog so a caller can check it stayed open after a refused name.
     */
    private static AlertDialog enterInDialog(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void addedPlayerIsStoredAndShown() {
        PlayerList activity = open();

        shadowOf(activity).clickMenuItem(R.id.action_add_player);
        // The padded entry is expected stored as Ann, so surrounding spaces are dropped.
        enterInDialog(" Ann ");

        assertEquals(set("Ann"), stored());
        card(activity, "Ann");
    }

    @Test
    public void nameAlreadyInTheListIsRefused() {
        PlayerList activity = open("Ann");

        shadowOf(activity).clickMenuItem(R.id.action_add_player);
        // ann clashes with the stored Ann, so the check ignores case; the dialog stays open and
        // the toast wraps the typed name in two strings.
        AlertDialog dialog = enterInDialog("ann");

        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.player_name_already) + "ann"
                + activity.getString(R.string.player_name_already_added), ShadowToast.getTextOfLatestToast());
        assertEquals(set("Ann"), stored());
    }

    @Test
    public void editedNameReplacesTheOld() {
        PlayerList activity = open("Ann", "Bob");

        card(activity, "Ann").findViewById(R.id.editButton).performClick();
        enterInDialog("Anna");

        assertEquals(set("Anna", "Bob"), stored());
        card(activity, "Anna");
    }

    @Test
    public void deleteAsksThenRemovesThePlayer() {
        PlayerList activity = open("Ann", "Bob");

        // The delete button opens a confirmation dialog; the player is removed once its positive
        // button is pressed.
        card(activity, "Bob").findViewById(R.id.deleteButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(set("Ann"), stored());
        assertEquals(1, ((CardsView) activity.findViewById(R.id.cardsView)).getCardCount());
    }

    @Test
    public void importAddsEachLineOfTheChosenFile() throws Exception {
        PlayerList activity = open("Ann");
        File file = new File(app.getCacheDir(), "players.txt");
        // A line over 30 characters is cut to its first 30.
        Files.write(file.toPath(), "Bob\nCy\nAbcdefghij Klmnopqrst Uvwxyzabcd Efgh".getBytes(StandardCharsets.UTF_8));

        shadowOf(activity).clickMenuItem(R.id.import_players);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        // Answers the GET_CONTENT request as a picker would, with RESULT_OK and the file's Uri as
        // data.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        // Ann stays, so import adds to the list; the 37-character third line keeps its first 30,
        // ending at Uvwxyzab.
        assertEquals(set("Ann", "Bob", "Cy", "Abcdefghij Klmnopqrst Uvwxyzab"), stored());
        assertEquals(activity.getString(R.string.player_list_imported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportWritesPlayerListTxtAndSharesIt() throws Exception {
        PlayerList activity = open("Ann");
        // Clears FileProvider's cached roots first, since the share below builds a content Uri for
        // the exported file.
        MatchPlay.clearFileProviderRoots();

        shadowOf(activity).clickMenuItem(R.id.export_players);

        File file = new File(ApplicationEx.getSdCardDirectoryPath(), "player_list.txt");
        // One name per line, each ending in a newline.
        assertEquals("Ann\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The started intent carries the ACTION_SEND intent in EXTRA_INTENT, as a chooser intent
        // does.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared through a FileProvider whose authority is the package name with
        // .com.alrirel.badmintonumpire.provider appended.
        assertEquals(app.getPackageName() + ".com.alrirel.badmintonumpire.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("player_list.txt"));
    }
}
