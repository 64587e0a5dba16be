// Stand-in for Cloud Firestore's document snapshot (com.google.firebase:firebase-firestore), not
// the library itself.
package com.google.firebase.firestore;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class QueryDocumentSnapshot {
    private static final Gson GSON = new Gson();

    // A copy the query made, so the snapshot does not change with the document.
    private final JsonObject mData;

    QueryDocumentSnapshot(JsonObject data) {
        mData = data;
    }

    /**
     * Maps the document's fields onto the class's fields of the same names.
     */
    public <T> T toObject(Class<T> valueType) {
        return GSON.fromJson(mData, valueType);
    }
}
