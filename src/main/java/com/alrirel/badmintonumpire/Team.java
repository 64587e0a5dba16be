/*
 * Plain data holder for one side of a match: an id, a category and one or two player names.
 */
package com.alrirel.badmintonumpire;

import android.text.TextUtils;

public class Team {
    public String id;
    public TeamType type;
    public String player1;
    public String player2;

    public String getTeamName() {
        // Players "A" and "B" give "A/B"; a null or empty player2 gives just player1.
        return player1 + (TextUtils.isEmpty(player2) ? "" : "/" + player2);
    }

    public enum TeamType {
        MENS_SINGLE,
        WOMENS_SINGLE,
        MENS_DOUBLE, WOMENS_DOUBLE, MIXED_DOUBLE
    }
}
