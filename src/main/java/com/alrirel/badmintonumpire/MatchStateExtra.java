/*
 * Records one event attached to a match and point index, such as a fault, warning, note,
 * suspension or injury, with timestamps and type-specific text fields, and passes it through an
 * Android Parcel. ExtraType gives each kind a numeric code. That code, rather than the enum's
 * position, goes into the parcel and is mapped back when reading.
 */
package com.alrirel.badmintonumpire;

import android.os.Parcel;
import android.os.Parcelable;

public class MatchStateExtra implements Parcelable {
    /**
     * The codes run from 1 to 9 and form the parcel encoding, so reordering the constants does not
     * change what gets written.
     */
    public enum ExtraType {
        TYPE_FAULT(1),
        TYPE_RETIRED(2),
        TYPE_WARNING(3),
        TYPE_NOTE(4),
        TYPE_SUSPEND(5),
        TYPE_REFEREE_CALLED(6),
        TYPE_SERVICE_COURT_CORRECTION(7),
        TYPE_OVERRULE_LINE_JUDGE(8),
        TYPE_INJURED(9);

        private int mNumVal;

        ExtraType(int numVal) {
            mNumVal = numVal;
        }

        public int getNumVal() {
            return mNumVal;
        }

        /**
         * This changes the code on the shared enum constant itself, so writeToParcel and the
         * parcel lookup both see the new value.
         */
        public void setNumVal(int numVal) {
            mNumVal = numVal;
        }
    }

    int mMatchID;
    int mPointIndex;
    long mTimestamp;
    ExtraType mType;
    String mPlayer;
    String mFault;
    String mInjury;
    String mWarning;
    long mInjuryEndTimestamp;
    String mNote;

    /**
     * Defaults to a note with zero ids and timestamps and empty strings.
     */
    public MatchStateExtra() {
        mMatchID = 0;
        mPointIndex = 0;
        mTimestamp = 0;
        mType = ExtraType.TYPE_NOTE;
        mPlayer = "";
        mFault = "";
        mInjury = "";
        mWarning = "";
        mInjuryEndTimestamp = 0L;
        mNote = "";
    }

    public MatchStateExtra(MatchStateExtra copyOf) {
        mMatchID = copyOf.mMatchID;
        mPointIndex = copyOf.mPointIndex;
        mTimestamp = copyOf.mTimestamp;
        mType = copyOf.mType;
        mPlayer = copyOf.mPlayer;
        mFault = copyOf.mFault;
        mInjury = copyOf.mInjury;
        mWarning = copyOf.mWarning;
        mInjuryEndTimestamp = copyOf.mInjuryEndTimestamp;
        mNote = copyOf.mNote;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them.
     */
    private MatchStateExtra(Parcel in) {
        mMatchID = in.readInt();
        mPointIndex = in.readInt();
        mTimestamp = in.readLong();
        // Look up the type by its numeric value; unknown values fall back to TYPE_NOTE
        int typeValue = in.readInt();
        mType = ExtraType.TYPE_NOTE;
        // The scan stops at the first match, so if two constants share a code, the one declared
        // first wins.
        for (ExtraType type : ExtraType.values()) {
            if (type.getNumVal() == typeValue) {
                mType = type;
                break;
            }
        }
        mPlayer = in.readString();
        mFault = in.readString();
        mInjury = in.readString();
        mWarning = in.readString();
        mInjuryEndTimestamp = in.readLong();
        mNote = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mMatchID);
        dest.writeInt(mPointIndex);
        dest.writeLong(mTimestamp);
        // The type is written as its numeric code, not its ordinal.
        dest.writeInt(mType.getNumVal());
        dest.writeString(mPlayer);
        dest.writeString(mFault);
        dest.writeString(mInjury);
        dest.writeString(mWarning);
        dest.writeLong(mInjuryEndTimestamp);
        dest.writeString(mNote);
    }

    @SuppressWarnings("unused")
    public static final Creator<MatchStateExtra> CREATOR = new Creator<MatchStateExtra>() {
        @Override
        public MatchStateExtra createFromParcel(Parcel in) {
            return new MatchStateExtra(in);
        }

        @Override
        public MatchStateExtra[] newArray(int size) {
            return new MatchStateExtra[size];
        }
    };
}
