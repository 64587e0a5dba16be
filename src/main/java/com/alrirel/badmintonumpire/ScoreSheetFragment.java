/*
 * Shows a match's score sheet in a WebView and lets the user save it as a PDF, then either share
 * the file or see where it was saved, with an option to email it. newInstance puts the match id in
 * the arguments and onCreate reads it back. onCreateView builds the HTML once through
 * ScoreSheetUtils and passes that same string to the display and to both button handlers. Saving
 * is gated by the Pro check, needs a storage directory and the final match state from the
 * database, and reports each failure with a toast.
 */
package com.alrirel.badmintonumpire;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScoreSheetFragment extends Fragment {
  private static final Logger LOGGER = LoggerFactory.getLogger(ScoreSheetFragment.class);

  /**
   * The match to render; it stays 0 if the fragment was created without arguments.
   */
  private int mMatchId;

  private static final String ARG_MATCH_ID = "MATCH_ID";

  /**
   * Putting the id in the argument bundle lets it survive when the framework re-creates the
   * fragment.
   */
  public static ScoreSheetFragment newInstance(int matchId) {
    ScoreSheetFragment fragment = new ScoreSheetFragment();
    Bundle args = new Bundle();
    args.putInt(ARG_MATCH_ID, matchId);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getArguments() != null) {
      mMatchId = getArguments().getInt(ARG_MATCH_ID);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_score_sheet, container, false);

    WebView webView = (WebView) view.findViewById(R.id.webView);

    // HTML that contains score sheet
    String html = ScoreSheetUtils.createScoreSheetHtml(inflater.getContext(), mMatchId);

    // Embed HTML to WebView
    if (html != null && !html.isEmpty()) {
      // Base64 lets loadData carry characters such as '#' and '%' that would otherwise be read as
      // URL syntax. A null or empty sheet leaves the WebView blank.
      webView.loadData(Base64.encodeToString(html.getBytes(), Base64.NO_PADDING), "text/html", "base64");
    }

    Button saveButton = (Button) view.findViewById(R.id.saveButton);
    // Both buttons share one handler, and the flag chooses sharing over the saved-file dialog.
    saveButton.setOnClickListener(v -> onSaveScoreSheet(v, html, false));

    Button shareButton = (Button) view.findViewById(R.id.shareButton);
    shareButton.setOnClickListener(v -> onSaveScoreSheet(v, html, true));

    return view;
  }

  /**
   * Save score sheet in Sd Card and either share it or show a message
   *
   * @param v        view
   * @param html     score sheet HTML string to be saved
   * @param share    share the saved file instead of showing a message
   */
  private void onSaveScoreSheet(View v, String html, boolean share) {
    // Return if the Pro version is not enabled
    if (!ApplicationEx.getInstance().isPro()) {
      ApplicationEx.showUpgradeToProDialog(v.getContext(),
          v.getContext().getString(R.string.unlock_feature_upgrade),
          v.getContext().getString(R.string.feature_locked));
      return;
    }

    if (html == null) {
      Toast.makeText(v.getContext(), R.string.score_sheet_empty, Toast.LENGTH_LONG).show();
      return;
    }

    // Prepare directory path in SD Card to save score sheet
    String scoreSheetDirectory = ApplicationEx.getSdCardDirectoryPath();
    if (scoreSheetDirectory == null || scoreSheetDirectory.isEmpty()) {
      Toast.makeText(v.getContext(),
          R.string.unable_to_save_scoresheet_in_storage, Toast.LENGTH_LONG).show();
      return;
    }

    // Get details of the match, for naming the file and preparing email text
    MatchState matchState = ApplicationEx.getInstance().mDBHelper.getFinalMatchState(mMatchId);
    if (matchState == null) {
      Toast.makeText(v.getContext(), R.string.unable_to_read_db, Toast.LENGTH_LONG).show();
      return;
    }

    // File names cannot contain /
    String match = matchState.mLeftTeamName.replace("/", "-") +
        " vs " +
        matchState.mRightTeamName.replace("/", "-");
    String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    // Teams "A/B" and "C" give today's yyyy-MM-dd date followed by "_A-B vs C_score_sheet.pdf".
    // The same name is used for the path, the dialog text and the email subject, so a second save
    // on the same day targets the same path.
    String fileName = date + "_" + match + "_score_sheet.pdf";
    String fullPath = scoreSheetDirectory + "/" + fileName;

    try {
      // Convert HTML to PDF and save
      ScoreSheetUtils.saveScoreSheetPdf(fullPath, html);

      if (share) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM,
            FileProvider.getUriForFile(
                getContext(),
                getContext().getApplicationContext().getPackageName() + ".com.alrirel.badmintonumpire.provider",
                new File(fullPath)));
        // Grants the receiving app read access to the content URI; without it, the target could
        // not open the file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("application/pdf");
        startActivity(
            Intent.createChooser(intent, v.getContext().getString(R.string.share)));
        // Sharing ends here, so the saved-location dialog appears only for plain saves.
        return;
      }

      // Show info dialog
      File externalStorageDirectory = Environment.getExternalStorageDirectory();
      String base = externalStorageDirectory == null ?
          null : externalStorageDirectory.getAbsolutePath();
      // Replaces the external storage root with "SDCard" for display. For example, root /storage/x
      // and directory /storage/x/Sheets print as SDCard/Sheets; a directory outside the root is
      // shown unchanged.
      String printablePath = base != null && scoreSheetDirectory.startsWith(base) ?
          "SDCard" + scoreSheetDirectory.substring(base.length()) : scoreSheetDirectory;
      new AlertDialog.Builder(v.getContext())
          .setTitle(R.string.score_sheet_saved)
          .setMessage(v.getContext().getString(R.string.score_sheet_saved_to)
              + printablePath + "/" + fileName)
          .setNegativeButton(R.string.close, null)
          .setPositiveButton(R.string.email, (dialog, which) -> {
            try {
              final String emailBody = "<h4>" + "Score sheet: " + fileName + "</h4>";

              // Email the file
              final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                  "mailto", "", null));
              emailIntent.putExtra(Intent.EXTRA_SUBJECT, fileName);
              emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody));
              emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(v.getContext(),
                  v.getContext().getApplicationContext().getPackageName() + ".com.alrirel.badmintonumpire.provider",
                  new File(fullPath)));
              emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              startActivity(Intent.createChooser(emailIntent, v.getContext()
                  .getString(R.string.email_score_sheet)));
            } catch (Exception e) {
              Toast.makeText(v.getContext(), R.string.failed_to_email_scoresheet,
                  Toast.LENGTH_LONG).show();
              LOGGER.warn("Failed to email scoresheet. " + e.getLocalizedMessage(), e);
            }
          })
          .create()
          .show();
    } catch (Exception e) {
      Toast.makeText(v.getContext(),
          v.getContext().getString(R.string.unable_to_save_score_sheet)
              + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();

      LOGGER.warn("Exception occurred when writing PDF. " + e.getLocalizedMessage(), e);
    }
  }
}
