/*
 * Holds one snapshot of a badminton match's scoreboard: player and team names, per-game scores,
 * serving side, game counts, rule thresholds and the announcement text. A snapshot can be copied,
 * sent through an Android Parcel or written out as a single XML element string. The private Parcel
 * constructor must read fields in exactly the order writeToParcel writes them, so any new field
 * has to be added to the copy constructor, both parcel methods and toXmlString together. getWinner
 * first looks for a misconduct, retirement or injury status in the announcement and otherwise
 * compares games won by each side.
 */
package com.alrirel.badmintonumpire;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class MatchState implements Parcelable {
    int mMatchID;
    int mPointIndex;
    public String mLeftTopPlayer, mLeftBottomPlayer, mRightTopPlayer, mRightBottomPlayer;
    public boolean mSingles, mLeftServing, mGameInProgress;
    /**
     * mLeftWinCount counts games won by the left side; getWinner takes mGameCount minus this as
     * the right side's count.
     */
    public int mLeftScore, mRightScore, mGameNO, mLeftWinCount;
    public String mScorecardLeftPlayerName, mScorecardRightPlayerName;
    /**
     * Per-game scores are held as text, not numbers, and start as empty strings; toXmlString
     * copies them as they are.
     */
    public String mG1LeftScore, mG2LeftScore, mG3LeftScore, mG1RightScore, mG2RightScore, mG3RightScore;
    public String mAnnouncement;
    public int mGameCount, mGamePoint, mIntervalPoint, mUltimateGamePoint;
    public String mG4LeftScore, mG5LeftScore, mG4RightScore, mG5RightScore, mGameTimes, mNotes;
    public boolean mTeamEvent;
    public String mArenaCourtNumber;
    public String mLeftTeamName, mRightTeamName;
    public boolean mMatchCompleted;

    /**
     * Starts as singles with left serving, every score and count at zero and every string empty
     * rather than null.
     */
    public MatchState() {
        mMatchID = 0;
        // The point index starts at -1, unlike MatchStateExtra, whose default is 0.
        mPointIndex = -1;
        mLeftTopPlayer = "";
        mLeftBottomPlayer = "";
        mRightTopPlayer = "";
        mRightBottomPlayer = "";
        mSingles = true;
        mLeftServing = true;
        mLeftScore = 0;
        mRightScore = 0;
        mGameNO = 0;
        mLeftWinCount = 0;
        mScorecardLeftPlayerName = "";
        mScorecardRightPlayerName = "";
        mG1LeftScore = "";
        mG2LeftScore = "";
        mG3LeftScore = "";
        mG1RightScore = "";
        mG2RightScore = "";
        mG3RightScore = "";
        mAnnouncement = "";
        mGameCount = 0;
        mGamePoint = 0;
        mIntervalPoint = 0;
        mUltimateGamePoint = 0;
        mG4LeftScore = "";
        mG5LeftScore = "";
        mG4RightScore = "";
        mG5RightScore = "";
        mGameTimes = "";
        mNotes = "";
        mGameInProgress = false;
        mTeamEvent = false;
        mArenaCourtNumber = "";
        mLeftTeamName = "";
        mRightTeamName = "";
        mMatchCompleted = false;
    }

    /**
     * Copies field by field; strings are shared by reference, which has no visible effect because
     * Java strings are immutable.
     */
    public MatchState(MatchState copyOf) {
        mMatchID = copyOf.mMatchID;
        mPointIndex = copyOf.mPointIndex;
        mLeftTopPlayer = copyOf.mLeftTopPlayer;
        mLeftBottomPlayer = copyOf.mLeftBottomPlayer;
        mRightTopPlayer = copyOf.mRightTopPlayer;
        mRightBottomPlayer = copyOf.mRightBottomPlayer;
        mSingles = copyOf.mSingles;
        mLeftServing = copyOf.mLeftServing;
        mLeftScore = copyOf.mLeftScore;
        mRightScore = copyOf.mRightScore;
        mGameNO = copyOf.mGameNO;
        mLeftWinCount = copyOf.mLeftWinCount;
        mScorecardLeftPlayerName = copyOf.mScorecardLeftPlayerName;
        mScorecardRightPlayerName = copyOf.mScorecardRightPlayerName;
        mG1LeftScore = copyOf.mG1LeftScore;
        mG2LeftScore = copyOf.mG2LeftScore;
        mG3LeftScore = copyOf.mG3LeftScore;
        mG1RightScore = copyOf.mG1RightScore;
        mG2RightScore = copyOf.mG2RightScore;
        mG3RightScore = copyOf.mG3RightScore;
        mAnnouncement = copyOf.mAnnouncement;
        mGameCount = copyOf.mGameCount;
        mGamePoint = copyOf.mGamePoint;
        mIntervalPoint = copyOf.mIntervalPoint;
        mUltimateGamePoint = copyOf.mUltimateGamePoint;
        mG4LeftScore = copyOf.mG4LeftScore;
        mG5LeftScore = copyOf.mG5LeftScore;
        mG4RightScore = copyOf.mG4RightScore;
        mG5RightScore = copyOf.mG5RightScore;
        mGameTimes = copyOf.mGameTimes;
        mNotes = copyOf.mNotes;
        mGameInProgress = copyOf.mGameInProgress;
        mTeamEvent = copyOf.mTeamEvent;
        mArenaCourtNumber = copyOf.mArenaCourtNumber;
        mLeftTeamName = copyOf.mLeftTeamName;
        mRightTeamName = copyOf.mRightTeamName;
        mMatchCompleted = copyOf.mMatchCompleted;
    }

    /**
     * Rebuilds a snapshot from a parcel written by writeToParcel, in the same field order; each
     * boolean comes back as a byte where any nonzero value means true.
     */
    private MatchState(Parcel in) {
        mMatchID = in.readInt();
        mPointIndex = in.readInt();
        mLeftTopPlayer = in.readString();
        mLeftBottomPlayer = in.readString();
        mRightTopPlayer = in.readString();
        mRightBottomPlayer = in.readString();
        mSingles = (in.readByte() != 0);
        mLeftServing = (in.readByte() != 0);
        mLeftScore = in.readInt();
        mRightScore = in.readInt();
        mGameNO = in.readInt();
        mLeftWinCount = in.readInt();
        mScorecardLeftPlayerName = in.readString();
        mScorecardRightPlayerName = in.readString();
        mG1LeftScore = in.readString();
        mG2LeftScore = in.readString();
        mG3LeftScore = in.readString();
        mG1RightScore = in.readString();
        mG2RightScore = in.readString();
        mG3RightScore = in.readString();
        mAnnouncement = in.readString();
        mGameCount = in.readInt();
        mGamePoint = in.readInt();
        mIntervalPoint = in.readInt();
        mUltimateGamePoint = in.readInt();
        mG4LeftScore = in.readString();
        mG5LeftScore = in.readString();
        mG4RightScore = in.readString();
        mG5RightScore = in.readString();
        mGameTimes = in.readString();
        mNotes = in.readString();
        mGameInProgress = (in.readByte() != 0);
        mTeamEvent = (in.readByte() != 0);
        mArenaCourtNumber = in.readString();
        mLeftTeamName = in.readString();
        mRightTeamName = in.readString();
        mMatchCompleted = (in.readByte() != 0);
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the wire format; changing it without changing the Parcel
        // constructor would shift every later field.
        dest.writeInt(mMatchID);
        dest.writeInt(mPointIndex);
        dest.writeString(mLeftTopPlayer);
        dest.writeString(mLeftBottomPlayer);
        dest.writeString(mRightTopPlayer);
        dest.writeString(mRightBottomPlayer);
        // Booleans are written as one byte, 1 for true and 0 for false.
        dest.writeByte((byte) (mSingles ? 1 : 0));
        dest.writeByte((byte) (mLeftServing ? 1 : 0));
        dest.writeInt(mLeftScore);
        dest.writeInt(mRightScore);
        dest.writeInt(mGameNO);
        dest.writeInt(mLeftWinCount);
        dest.writeString(mScorecardLeftPlayerName);
        dest.writeString(mScorecardRightPlayerName);
        dest.writeString(mG1LeftScore);
        dest.writeString(mG2LeftScore);
        dest.writeString(mG3LeftScore);
        dest.writeString(mG1RightScore);
        dest.writeString(mG2RightScore);
        dest.writeString(mG3RightScore);
        dest.writeString(mAnnouncement);
        dest.writeInt(mGameCount);
        dest.writeInt(mGamePoint);
        dest.writeInt(mIntervalPoint);
        dest.writeInt(mUltimateGamePoint);
        dest.writeString(mG4LeftScore);
        dest.writeString(mG5LeftScore);
        dest.writeString(mG4RightScore);
        dest.writeString(mG5RightScore);
        dest.writeString(mGameTimes);
        dest.writeString(mNotes);
        dest.writeByte((byte) (mGameInProgress ? 1 : 0));
        dest.writeByte((byte) (mTeamEvent ? 1 : 0));
        dest.writeString(mArenaCourtNumber);
        dest.writeString(mLeftTeamName);
        dest.writeString(mRightTeamName);
        dest.writeByte((byte) (mMatchCompleted ? 1 : 0));
    }

    @SuppressWarnings("unused")
    public static final Creator<MatchState> CREATOR = new Creator<MatchState>() {
        @Override
        public MatchState createFromParcel(Parcel in) {
            return new MatchState(in);
        }

        @Override
        public MatchState[] newArray(int size) {
            return new MatchState[size];
        }
    };

    /**
     * Builds a DOM document whose only element, MatchState, carries every field as an attribute,
     * then serializes it to text, for example <MatchState matchId="3" pointIndex="-1" .../>. Some
     * attribute names differ from field names, such as courtNumber for mArenaCourtNumber. Returns
     * null on any exception.
     */
    public String toXmlString() {
        try
        {
            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document document = documentBuilder.newDocument();
            Element root = document.createElement("MatchState");
            document.appendChild(root);

            // Formatting an int with %s gives its decimal text, so 21 becomes "21".
            root.setAttribute("matchId", String.format("%s", mMatchID));
            root.setAttribute("pointIndex", String.format("%s", mPointIndex));
            root.setAttribute("leftTopPlayer", mLeftTopPlayer);
            root.setAttribute("leftBottomPlayer", mLeftBottomPlayer);
            root.setAttribute("rightTopPlayer", mRightTopPlayer);
            root.setAttribute("rightBottomPlayer", mRightBottomPlayer);
            // Booleans are stored as the literal words true and false.
            root.setAttribute("singles", mSingles ? "true" : "false");
            root.setAttribute("leftServing", mLeftServing ? "true" : "false");
            root.setAttribute("leftScore", String.format("%s", mLeftScore));
            root.setAttribute("rightScore", String.format("%s", mRightScore));
            root.setAttribute("gameNo", String.format("%s", mGameNO));
            root.setAttribute("leftWinCount", String.format("%s", mLeftWinCount));
            root.setAttribute("scorecardLeftPlayerName", mScorecardLeftPlayerName);
            root.setAttribute("scorecardRightPlayerName", mScorecardRightPlayerName);

            // These scores are already strings, so %s passes them through unchanged, except that a
            // null score becomes the text "null".
            root.setAttribute("g1LeftScore", String.format("%s", mG1LeftScore));
            root.setAttribute("g2LeftScore", String.format("%s", mG2LeftScore));
            root.setAttribute("g3LeftScore", String.format("%s", mG3LeftScore));
            root.setAttribute("g4LeftScore", String.format("%s", mG4LeftScore));
            root.setAttribute("g5LeftScore", String.format("%s", mG5LeftScore));
            root.setAttribute("g1RightScore", String.format("%s", mG1RightScore));
            root.setAttribute("g2RightScore", String.format("%s", mG2RightScore));
            root.setAttribute("g3RightScore", String.format("%s", mG3RightScore));
            root.setAttribute("g4RightScore", String.format("%s", mG4RightScore));
            root.setAttribute("g5RightScore", String.format("%s", mG5RightScore));

            root.setAttribute("announcement", mAnnouncement);
            root.setAttribute("gameCount", String.format("%s", mGameCount));
            root.setAttribute("gamePoint", String.format("%s", mGamePoint));
            root.setAttribute("intervalPoint", String.format("%s", mIntervalPoint));
            root.setAttribute("ultimateGamePoint", String.format("%s", mUltimateGamePoint));

            root.setAttribute("gameTimes", mGameTimes);
            root.setAttribute("notes", mNotes);

            root.setAttribute("gameInProgress", mGameInProgress ? "true" : "false");
            root.setAttribute("teamEvent", mTeamEvent ? "true" : "false");
            root.setAttribute("courtNumber", mArenaCourtNumber);
            root.setAttribute("leftTeamName", mLeftTeamName);
            root.setAttribute("rightTeamName", mRightTeamName);
            root.setAttribute("matchCompleted", mMatchCompleted ? "true" : "false");

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            // Without the declaration the returned text starts directly with the MatchState
            // element.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(document);
            transformer.transform(source, result);

            return sw.getBuffer().toString();
        }
        catch (Exception ex) {
            // Any failure in building or serializing the document returns null, so callers must
            // check for null.
            return null;
        }
    }

    /**
     * Decides the winner. The announcement is matched case-insensitively against three localized
     * status texts; if one is found, the text before it is taken as the loser's name. For example,
     * if the retired text is "retired", the announcement "Player X retired" gives the loser
     * "Player X". Without a status, the side with more games won wins, and a tie gives NONE.
     */
    public Winner getWinner(Context context, String rightPlayer1, String rightPlayer2)
    {
        // Resource texts are trimmed and upper-cased so that surrounding spaces and letter case in
        // the announcement do not prevent a match.
        String disqualifiedForMisconduct =
                context.getString(R.string.disqualified_for_misconduct).trim().toUpperCase();
        String playerRetired = context.getString(R.string.player_retired).trim().toUpperCase();
        String playerInjured = context.getString(R.string.player_injured).trim().toUpperCase();

        if (mAnnouncement != null && (mAnnouncement.toUpperCase().contains(disqualifiedForMisconduct)
                || mAnnouncement.toUpperCase().contains(playerRetired) ||
                mAnnouncement.toUpperCase().contains(playerInjured)))
        {
            String matchedStatus;
            // When several status texts appear, misconduct takes priority over retirement and
            // retirement over injury.
            if (mAnnouncement.toUpperCase().contains(disqualifiedForMisconduct)) {
                matchedStatus = disqualifiedForMisconduct;
            } else if (mAnnouncement.toUpperCase().contains(playerRetired)) {
                matchedStatus = playerRetired;
            } else {
                matchedStatus = playerInjured;
            }

            // The index comes from the upper-cased announcement but is applied to the original, so
            // the loser's name keeps its original letter case.
            String loser = mAnnouncement.substring(0, mAnnouncement.toUpperCase().indexOf(matchedStatus)).trim();

            // In singles the loser is compared with the right scorecard name, and in doubles with
            // the two right player names passed in. A loser on the right means LEFT wins, and any
            // other name, including an empty one, gives RIGHT.
            return (mSingles && loser.equals(mScorecardRightPlayerName)) ||
                    (!mSingles &&
                            (loser.equals(rightPlayer1) || loser.equals(rightPlayer2))) ?
                    Winner.LEFT : Winner.RIGHT;
        }
        else if (mLeftWinCount > (mGameCount - mLeftWinCount))
        {
            return Winner.LEFT;
        }
        else if (mLeftWinCount < (mGameCount - mLeftWinCount))
        {
            return Winner.RIGHT;
        }
        else
        {
            return Winner.NONE;
        }
    }

    /**
     * NONE is returned only when there is no status announcement and games won are level.
     */
    enum Winner {
        NONE, LEFT, RIGHT
    }
}
