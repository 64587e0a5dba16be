package com.alrirel.badmintonumpire;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.tool.xml.XMLWorkerHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds a match's score sheet as XHTML from the database, and renders that XHTML as a PDF. The
 * XHTML must stay well-formed, because the PDF renderer parses it as XML.
 */
public class ScoreSheetUtils {

    // Rallies per table row pair, so long games wrap instead of squeezing the columns.
    private static final int RALLIES_PER_ROW = 30;

    /**
     * Returns null when the match has no rows.
     */
    public static String createScoreSheetHtml(Context context, int matchId) {
        DatabaseHelper db = ApplicationEx.getInstance().mDBHelper;
        MatchState finalState = db.getFinalMatchState(matchId);
        if (finalState == null) {
            return null;
        }
        MatchAttributes attributes = db.getMatchAttributes(matchId);
        if (attributes == null) {
            attributes = new MatchAttributes();
        }
        MatchTimes times = new MatchTimes(finalState.mGameTimes == null ? "" : finalState.mGameTimes);
        // Team events are named by team and players, other matches by the scorecard names.
        String side1 = finalState.mTeamEvent ?
                finalState.mLeftTeamName + " (" + finalState.mScorecardLeftPlayerName + ")" : finalState.mScorecardLeftPlayerName;
        String side2 = finalState.mTeamEvent ?
                finalState.mRightTeamName + " (" + finalState.mScorecardRightPlayerName + ")" : finalState.mScorecardRightPlayerName;

        StringBuilder html = new StringBuilder("<html><head><style type=\"text/css\">"
                + "table { border-collapse: collapse; margin-bottom: 10px; } "
                + "td { border: 1px solid #000000; padding: 2px; font-size: 9pt; }"
                + "</style></head><body>");
        html.append("<h2>").append(esc(context.getString(R.string.score_sheet))).append("</h2>");
        html.append("<h3>").append(esc(side1 + context.getString(R.string.vs) + side2)).append("</h3>");

        html.append("<table>");
        row(html, context.getString(R.string.tournament), attributes.tournamentName, context.getString(R.string.event), attributes.event);
        row(html, context.getString(R.string.match_number), attributes.matchNumber, context.getString(R.string.court), TextUtils.isEmpty(finalState.mArenaCourtNumber) ?
                context.getString(R.string.not_available) : finalState.mArenaCourtNumber);
        row(html, context.getString(R.string.date), ApplicationEx.getFormattedDate(times.mMatchStartTime),
                context.getString(R.string.scheduled_time), ApplicationEx.getFormattedTime(attributes.scheduledTimestamp));
        row(html, context.getString(R.string.umpire), attributes.umpire, context.getString(R.string.service_judge), attributes.serviceJudge);
        // As on the summary page, the end time is shown only for a completed match.
        row(html, context.getString(R.string.start_time), ApplicationEx.getFormattedTime(times.mMatchStartTime),
                context.getString(R.string.end_time), finalState.mMatchCompleted ? ApplicationEx.getFormattedTime(times.mMatchEndTime) : "");
        row(html, context.getString(R.string.duration), times.getMatchDuration(), context.getString(R.string.shuttles_used), "" + db.getShuttleCount(matchId));
        html.append("</table>");

        // Each row's G<n> scores are team 1 (left) and team 2 (right) scores, whichever end they
        // play from, so a rise in one of them is a rally won by that side.
        List<List<int[]>> games = new ArrayList<>();
        int[][] lastScores = new int[6][2];
        Cursor cursor = db.getReadableDatabase().rawQuery(
                "SELECT * FROM BADMINTON_MATCH WHERE MATCH_ID = ? ORDER BY POINT_INDEX ASC",
                new String[]{String.valueOf(matchId)});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            MatchState state = db.unpackMatchState(cursor);
            int game = state.mGameNO;
            int[] scores = game >= 1 && game <= 5 ? getGameScores(state, game) : null;
            // The completion row has the next game number and no score for it, so it is skipped.
            if (scores != null) {
                while (games.size() < game) {
                    games.add(new ArrayList<>());
                }
                for (int side = 0; side < 2; side++) {
                    if (scores[side] > lastScores[game][side]) {
                        games.get(game - 1).add(new int[]{side, scores[side]});
                    }
                }
                lastScores[game] = scores;
            }
            cursor.moveToNext();
        }
        cursor.close();

        for (int g = 1; g <= games.size(); g++) {
            List<int[]> rallies = games.get(g - 1);
            if (rallies.isEmpty()) {
                continue;
            }
            int[] score = lastScores[g];
            String gameLine = context.getString(R.string.game_no) + g + ": " + score[0] + " - " + score[1];
            // A game is over at the game point with a two-point lead, or at the ultimate point.
            int high = Math.max(score[0], score[1]);
            if ((high >= finalState.mGamePoint && Math.abs(score[0] - score[1]) >= 2) || high == finalState.mUltimateGamePoint) {
                gameLine += ", " + (score[0] > score[1] ? side1 : side2) + " won";
            }
            html.append("<p><b>").append(esc(gameLine)).append("</b></p><table>");
            int columns = Math.min(rallies.size(), RALLIES_PER_ROW);
            for (int start = 0; start < rallies.size(); start += RALLIES_PER_ROW) {
                for (int side = 0; side < 2; side++) {
                    html.append("<tr><td>").append(esc(side == 0 ? side1 : side2)).append("</td>");
                    for (int i = start; i < start + columns; i++) {
                        html.append("<td>");
                        if (i < rallies.size() && rallies.get(i)[0] == side) {
                            html.append(rallies.get(i)[1]);
                        }
                        html.append("</td>");
                    }
                    html.append("</tr>");
                }
            }
            html.append("</table>");
        }

        // The result line is the completion row's announcement, as on the summary page.
        if (finalState.mMatchCompleted && !TextUtils.isEmpty(finalState.mAnnouncement)) {
            html.append("<p><b>").append(esc(finalState.mAnnouncement)).append("</b></p>");
        }

        Map<MatchStateExtra, MatchState> incidents = db.getIncidents(matchId);
        if (!incidents.isEmpty()) {
            html.append("<h3>").append(esc(context.getString(R.string.incidents))).append("</h3><table>");
            row(html, context.getString(R.string.time), context.getString(R.string.incident), context.getString(R.string.player));
            for (MatchStateExtra extra : incidents.keySet()) {
                String time = ApplicationEx.getFormattedTimeLong(extra.mTimestamp);
                if (extra.mInjuryEndTimestamp > 0) {
                    time += " to " + ApplicationEx.getFormattedTimeLong(extra.mInjuryEndTimestamp);
                }
                row(html, time, describeIncident(context, extra), extra.mPlayer);
            }
            html.append("</table>");
        }
        html.append("</body></html>");
        return html.toString();
    }

    public static void saveScoreSheetPdf(String path, String html) throws IOException, DocumentException {
        try (OutputStream outputStream = new FileOutputStream(path)) {
            saveScoreSheetPdf(outputStream, html);
        }
    }

    /**
     * Closes the stream when done.
     */
    public static void saveScoreSheetPdf(OutputStream outputStream, String html) throws IOException, DocumentException {
        if (html == null) {
            throw new IOException("No score sheet for this match");
        }
        // Landscape leaves room for a row of rallies.
        Document document = new Document(PageSize.A4.rotate());
        PdfWriter writer = PdfWriter.getInstance(document, outputStream);
        document.open();
        XMLWorkerHelper.getInstance().parseXHtml(writer, document, new StringReader(html));
        document.close();
    }

    /**
     * Team 1 and team 2 scores of the given game, or null when the state holds none for it.
     */
    private static int[] getGameScores(MatchState state, int game) {
        String[] left = {state.mG1LeftScore, state.mG2LeftScore, state.mG3LeftScore, state.mG4LeftScore, state.mG5LeftScore};
        String[] right = {state.mG1RightScore, state.mG2RightScore, state.mG3RightScore, state.mG4RightScore, state.mG5RightScore};
        try {
            return new int[]{Integer.parseInt(left[game - 1]), Integer.parseInt(right[game - 1])};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // Incidents are named as the incidents page names them.
    private static String describeIncident(Context context, MatchStateExtra extra) {
        switch (extra.mType) {
            case TYPE_WARNING:
                return extra.mWarning + " " + context.getString(R.string.card);
            case TYPE_INJURED:
                return context.getString(R.string.player_injured).trim()
                        + (TextUtils.isEmpty(extra.mInjury) ? "" : ": " + extra.mInjury);
            case TYPE_RETIRED:
                return context.getString(R.string.player_retired).trim();
            case TYPE_SUSPEND:
                return context.getString(R.string.match_suspended);
            case TYPE_REFEREE_CALLED:
                return context.getString(R.string.referee_called);
            case TYPE_SERVICE_COURT_CORRECTION:
                return context.getString(R.string.service_court_corrected);
            case TYPE_OVERRULE_LINE_JUDGE:
                return context.getString(R.string.line_judge_overruled);
            case TYPE_FAULT:
                return extra.mFault;
            default:
                return extra.mNote;
        }
    }

    private static void row(StringBuilder html, String... cells) {
        html.append("<tr>");
        for (String cell : cells) {
            html.append("<td>").append(esc(cell)).append("</td>");
        }
        html.append("</tr>");
    }

    private static String esc(String text) {
        return text == null ? "" : TextUtils.htmlEncode(text);
    }
}
