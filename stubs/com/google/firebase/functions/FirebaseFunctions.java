// Stand-in for Cloud Functions for Firebase (com.google.firebase:firebase-functions), not the
// library itself. The functions run here, in the process, against the Cloud Firestore stand-in,
// doing what the tournament server's functions do.
package com.google.firebase.functions;

import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFunctions {
    // What a finished match reports; the call's other keys (id, tournamentId, categoryId, user)
    // say which match it is and are not written.
    private static final String[] MATCH_RESULT_FIELDS = {"winningTeam",
            "game1Team1Score", "game1Team2Score", "game2Team1Score", "game2Team2Score",
            "game3Team1Score", "game3Team2Score", "shuttleCount", "court", "scoreSheet"};

    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    public static FirebaseFunctions getInstance() {
        return INSTANCE;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(this, name);
    }

    /**
     * Runs the named function; throws when there is no such function or it fails.
     */
    void run(String name, Object data) throws Exception {
        if (!"setTournamentMatchScores".equals(name)) {
            throw new IllegalArgumentException("No function named " + name);
        }
        setTournamentMatchScores((Map<?, ?>) data);
    }

    /**
     * Writes the result into the tournament-matches document with the given id.
     */
    private void setTournamentMatchScores(Map<?, ?> data) throws Exception {
        Map<String, Object> fields = new HashMap<>();
        for (String field : MATCH_RESULT_FIELDS) {
            if (data.containsKey(field)) {
                fields.put(field, data.get(field));
            }
        }
        Object id = data.get("id");
        if (!(id instanceof String) || !FirebaseFirestore.getInstance().updateDocument("tournament-matches", (String) id, fields)) {
            throw new IllegalArgumentException("No tournament match with id " + id);
        }
    }
}
