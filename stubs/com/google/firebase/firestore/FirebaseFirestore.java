// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore), not the library itself.
// It holds the documents in memory, loaded at first use from the JSON file that the system
// property "firestore.data" names: an object mapping each collection name to an array of documents.
// Without the property every collection is empty.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseFirestore {
    public static final String DATA_PROPERTY = "firestore.data";

    private static FirebaseFirestore sInstance;

    private final String mDataPath;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> mRegistrations = new ArrayList<>();
    private Map<String, List<JsonObject>> mCollections;
    private FirebaseFirestoreException mLoadError;

    private FirebaseFirestore(String dataPath) {
        mDataPath = dataPath;
    }

    /**
     * One instance per data file: naming another file in the property starts afresh from it.
     */
    public static synchronized FirebaseFirestore getInstance() {
        String dataPath = System.getProperty(DATA_PROPERTY);
        if (sInstance == null || !Objects.equals(sInstance.mDataPath, dataPath)) {
            sInstance = new FirebaseFirestore(dataPath);
        }
        return sInstance;
    }

    public Query collection(String name) {
        return new Query(this, name);
    }

    /**
     * Not a Firestore call: the Cloud Functions stand-in writes through this, as the server's
     * functions write to the database. Sets the fields on the document of the collection whose
     * "id" field is id, then reports to every listener. Returns false when there is no such
     * document.
     */
    public boolean updateDocument(String collection, String id, Map<String, ?> fields) throws FirebaseFirestoreException {
        Gson gson = new Gson();
        synchronized (this) {
            JsonObject document = null;
            for (JsonObject candidate : documents(collection)) {
                if (id != null && new JsonPrimitive(id).equals(candidate.get("id"))) {
                    document = candidate;
                    break;
                }
            }
            if (document == null) {
                return false;
            }
            for (Map.Entry<String, ?> field : fields.entrySet()) {
                document.add(field.getKey(), gson.toJsonTree(field.getValue()));
            }
            for (Registration registration : mRegistrations) {
                registration.post();
            }
        }
        return true;
    }

    /**
     * The collection's documents themselves (not copies), in file order.
     */
    synchronized List<JsonObject> documents(String collection) throws FirebaseFirestoreException {
        load();
        if (mLoadError != null) {
            throw mLoadError;
        }
        List<JsonObject> documents = mCollections.get(collection);
        return documents == null ? new ArrayList<>() : documents;
    }

    synchronized ListenerRegistration listen(Query query, EventListener<QuerySnapshot> listener) {
        Registration registration = new Registration(query, listener);
        mRegistrations.add(registration);
        registration.post();
        return registration;
    }

    private void load() {
        if (mCollections != null || mLoadError != null) {
            return;
        }
        Map<String, List<JsonObject>> collections = new HashMap<>();
        if (mDataPath != null) {
            try (Reader reader = new InputStreamReader(new FileInputStream(mDataPath), StandardCharsets.UTF_8)) {
                for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                    List<JsonObject> documents = new ArrayList<>();
                    for (JsonElement document : entry.getValue().getAsJsonArray()) {
                        documents.add(document.getAsJsonObject());
                    }
                    collections.put(entry.getKey(), documents);
                }
            } catch (IOException | RuntimeException e) {
                mLoadError = new FirebaseFirestoreException("Cannot load " + mDataPath + ": " + e.getMessage(), e);
                return;
            }
        }
        mCollections = collections;
    }

    /**
     * Runs its query on the main thread each time it is posted, and gives the listener the result
     * of that moment, until removed.
     */
    private class Registration implements ListenerRegistration {
        private final Query mQuery;
        private final EventListener<QuerySnapshot> mListener;
        private volatile boolean mRemoved;

        Registration(Query query, EventListener<QuerySnapshot> listener) {
            mQuery = query;
            mListener = listener;
        }

        void post() {
            mMainHandler.post(this::report);
        }

        private void report() {
            if (mRemoved) {
                return;
            }
            QuerySnapshot snapshot;
            try {
                snapshot = mQuery.run();
            } catch (FirebaseFirestoreException e) {
                mListener.onEvent(null, e);
                return;
            }
            mListener.onEvent(snapshot, null);
        }

        @Override
        public void remove() {
            mRemoved = true;
            synchronized (FirebaseFirestore.this) {
                mRegistrations.remove(this);
            }
        }
    }
}
