package com.alrirel.badmintonumpire;

/**
 * A tournament match as its document in the "tournament-matches" collection holds it. Field names
 * follow the document's, because the document is mapped onto this class field by field.
 */
public class Match {
    public String id;
    public String tournamentId;
    public String tournamentName;
    public String categoryId;
    public String user;
    public String umpire;
    public String court;
    public int gameCount;
    public long startTime;
    // 0 while the match is unplayed, otherwise 1 or 2 for team1 or team2.
    public int winningTeam;
    public Team team1;
    public Team team2;

    /**
     * Gives team1 or team2 by winningTeam, or null while there is no winner.
     */
    public Team getWinningTeam() {
        switch (winningTeam) {
            case 1:
                return team1;
            case 2:
                return team2;
            default:
                return null;
        }
    }
}
