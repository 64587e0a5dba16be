/*
 * Holds shared string constants: log file name and key, a preference key, warning color names and
 * the tournament matches collection name.
 */
package com.alrirel.badmintonumpire;

public class GlobalDefs {
	public static final String LOG_FILE_NAME = "app.log";
	public static final String LOG_FILE_CREATED_TIME = "LOG_FILE_CREATED_TIME";
	public static final String PREF_KEY_HIDE_FRENCH_PROMO = "hide_french_promo";
	public static final String WARNING_BLACK = "Black";
	public static final String WARNING_RED = "Red";
	public static final String WARNING_YELLOW = "Yellow";
	public static final String COLLECTION_NAME_TOURNAMENT_MATCHES = "tournament-matches";
}
