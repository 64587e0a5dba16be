/*
 * Plays Ann against Bea from Setup by clicking the scoring buttons directly, takes the stored
 * completed match and opens the statistics screen for its ID on the last pager page, the score
 * sheet WebView. One test decodes the HTML loaded into the WebView; the other checks that the save
 * button opens the feature-locked dialog, then writes the PDF through ScoreSheetUtils itself and
 * reads page 1 back with iText.
 */
package com.alrirel.badmintonumpire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * Plays a one-game match to 5 points through Setup and ScoringActivity, then reads its score sheet
 * from the statistics screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoreSheetTest {

    /**
     * Ann 5 - Bea 1, with the ends changed at the interval (3) of the only game. Returns the
     * statistics screen's score-sheet WebView.
     */
    private WebView playMatchAndOpenScoreSheet() {
        ApplicationEx app = (ApplicationEx) RuntimeEnvironment.getApplication();
        // The clicks go straight to the scoring screen's buttons; no screen it starts is opened
        // here.
        ScoringActivity activity = MatchPlay.startSinglesMatch("Ann", "Bea", new ApplicationEx.MatchConfiguration(5, 7, 3, 1));
        // Ann is on the left until she reaches 3, then on the right.
        for (int button : new int[]{R.id.buttonLeftScore, R.id.buttonRightScore, R.id.buttonLeftScore,
                R.id.buttonLeftScore, R.id.buttonRightScore, R.id.buttonRightScore}) {
            activity.findViewById(button).performClick();
        }
        // Only one match is played in this test, so the first completed match is that one.
        MatchState finalState = app.mDBHelper.getCompletedMatches().get(0);

        MatchStatisticsActivity statistics = Robolectric.buildActivity(MatchStatisticsActivity.class,
                new Intent(app, MatchStatisticsActivity.class).putExtra("MATCH_ID", finalState.mMatchID)).setup().get();
        ViewPager pager = statistics.findViewById(R.id.pager);
        // The last page is the score sheet.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return statistics.findViewById(R.id.webView);
    }

    @Test
    public void scoreSheetPageShowsNamesAndRallies() {
        WebView webView = playMatchAndOpenScoreSheet();

        // The WebView's last loaded data is Base64-encoded, so it is decoded back to HTML first.
        String html = new String(Base64.decode(shadowOf(webView).getLastLoadData().data, Base64.DEFAULT));
        assertTrue(html, html.contains("Ann vs Bea"));
        // One column per rally: Ann scores rallies 1, 3, 4, 5, 6 and Bea rally 2.
        assertTrue(html, html.contains("<tr><td>Ann</td><td>1</td><td></td><td>2</td><td>3</td><td>4</td><td>5</td></tr>"
                + "<tr><td>Bea</td><td></td><td>1</td><td></td><td></td><td></td><td></td></tr>"));
        assertTrue(html, html.contains("Game 1: 5 - 1"));
        assertTrue(html, html.contains("Match won by Ann"));
    }

    @Test
    public void scoreSheetPdfHoldsNamesAndGameScore() throws Exception {
        WebView webView = playMatchAndOpenScoreSheet();
        ApplicationEx app = (ApplicationEx) RuntimeEnvironment.getApplication();

        // The free build keeps saving behind the upgrade dialog.
        webView.getRootView().findViewById(R.id.saveButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.feature_locked), shadowOf(dialog).getTitle().toString());

        int matchId = app.mDBHelper.getCompletedMatches().get(0).mMatchID;
        File pdf = new File(app.getFilesDir(), "score_sheet.pdf");
        // Builds the score sheet HTML from the stored match by its ID and writes it as a PDF in
        // the files folder.
        ScoreSheetUtils.saveScoreSheetPdf(pdf.getAbsolutePath(), ScoreSheetUtils.createScoreSheetHtml(app, matchId));

        PdfReader reader = new PdfReader(pdf.getAbsolutePath());
        // Text of page 1 only; the names and game score are expected there.
        String text = PdfTextExtractor.getTextFromPage(reader, 1);
        reader.close();
        assertTrue(text, text.contains("Ann vs Bea"));
        assertTrue(text, text.contains("Game 1: 5 - 1"));
    }
}
