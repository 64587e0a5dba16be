/*
 * Carries the descriptive details of one umpired match as public fields and lets them travel
 * between Android components as a Parcelable. These details are identifiers, tournament and event
 * names, schedule time, officials, team and player names, court and shuttle count. A Parcel round
 * trip goes through writeToParcel and the Parcel constructor, which must read every value back in
 * exactly the order it was written. So a new field has to be added in three places: the copy
 * constructor, the Parcel constructor and writeToParcel, at matching positions in the last two.
 */
package com.alrirel.badmintonumpire;

import android.os.Parcel;
import android.os.Parcelable;

public class MatchAttributes implements Parcelable
{
    public int matchId;
    public String tournamentId;
    public String categoryId;
    public String tournamentMatchId;

    public String user;
    public String matchNumber;
    public int shuttleCount;
    public String tournamentName;
    public String event;
    public long scheduledTimestamp;
    public String umpire;
    public String serviceJudge;
    public boolean isTeamEvent;
    public String team1Name;
    public String team2Name;
    public String team1Player1;
    public String team1Player2;
    public String team2Player1;
    public String team2Player2;
    public String courtNumber;

    public MatchAttributes() {

    }
    /**
     * Copies every field one by one; the String fields end up sharing the same immutable String
     * objects as the source, so no deeper copy is needed. Passing null throws NullPointerException
     * on the first read.
     */
    public MatchAttributes(MatchAttributes attributes) {
        this.matchId = attributes.matchId;
        this.tournamentId = attributes.tournamentId;
        this.categoryId = attributes.categoryId;
        this.tournamentMatchId = attributes.tournamentMatchId;

        this.user = attributes.user;
        this.matchNumber = attributes.matchNumber;
        this.shuttleCount = attributes.shuttleCount;
        this.tournamentName = attributes.tournamentName;
        this.event = attributes.event;
        this.scheduledTimestamp = attributes.scheduledTimestamp;
        this.umpire = attributes.umpire;
        this.serviceJudge = attributes.serviceJudge;
        this.isTeamEvent = attributes.isTeamEvent;
        this.team1Name = attributes.team1Name;
        this.team2Name = attributes.team2Name;
        this.team1Player1 = attributes.team1Player1;
        this.team1Player2 = attributes.team1Player2;
        this.team2Player1 = attributes.team2Player1;
        this.team2Player2 = attributes.team2Player2;
        this.courtNumber = attributes.courtNumber;
    }

    /**
     * Reads values in the same sequence writeToParcel writes them; swapping two readString calls
     * would silently put, say, the umpire into serviceJudge rather than fail.
     */
    public MatchAttributes(Parcel in) {
        this.matchId = in.readInt();
        this.tournamentId = in.readString();
        this.categoryId = in.readString();
        this.tournamentMatchId = in.readString();
        this.user = in.readString();
        this.matchNumber = in.readString();
        this.shuttleCount = in.readInt();
        this.tournamentName = in.readString();
        this.event = in.readString();
        this.scheduledTimestamp = in.readLong();
        this.umpire = in.readString();
        this.serviceJudge = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false, so any non-zero byte reads
        // back as true.
        this.isTeamEvent = (in.readByte() != 0);
        this.team1Name = in.readString();
        this.team2Name = in.readString();
        this.team1Player1 = in.readString();
        this.team1Player2 = in.readString();
        this.team2Player1 = in.readString();
        this.team2Player2 = in.readString();
        this.courtNumber = in.readString();
    }

    /**
     * Returns 0 because none of the fields holds a file descriptor.
     */
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(matchId);
        parcel.writeString(tournamentId);
        parcel.writeString(categoryId);
        parcel.writeString(tournamentMatchId);
        parcel.writeString(user);
        parcel.writeString(matchNumber);
        parcel.writeInt(shuttleCount);
        parcel.writeString(tournamentName);
        parcel.writeString(event);
        parcel.writeLong(scheduledTimestamp);
        parcel.writeString(umpire);
        parcel.writeString(serviceJudge);
        parcel.writeByte((byte) (isTeamEvent ? 1 : 0));
        parcel.writeString(team1Name);
        parcel.writeString(team2Name);
        parcel.writeString(team1Player1);
        parcel.writeString(team1Player2);
        parcel.writeString(team2Player1);
        parcel.writeString(team2Player2);
        parcel.writeString(courtNumber);
    }

    /**
     * Android uses this static CREATOR to rebuild instances from a Parcel; newArray only allocates
     * an empty array of the given size.
     */
    public static final Parcelable.Creator<MatchAttributes> CREATOR = new Parcelable.Creator<MatchAttributes>() {
        public MatchAttributes createFromParcel(Parcel in) {
            return new MatchAttributes(in);
        }

        public MatchAttributes[] newArray(int size) {
            return new MatchAttributes[size];
        }
    };
}
