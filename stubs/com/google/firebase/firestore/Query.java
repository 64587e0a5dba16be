// Stand-in for Cloud Firestore's query (com.google.firebase:firebase-firestore), not the library
// itself. The query runs over the documents in memory: every filter must hold, the orderBy calls
// sort in the order they were made (the first decides, later ones break its ties), then limit cuts.
package com.google.firebase.firestore;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

public class Query {
    public enum Direction {
        ASCENDING, DESCENDING
    }

    private static final Gson GSON = new Gson();

    private final FirebaseFirestore mFirestore;
    private final String mCollection;
    private final List<Predicate<JsonObject>> mFilters;
    private final List<Comparator<JsonObject>> mOrders;
    private final long mLimit;

    Query(FirebaseFirestore firestore, String collection) {
        this(firestore, collection, new ArrayList<>(), new ArrayList<>(), Long.MAX_VALUE);
    }

    private Query(FirebaseFirestore firestore, String collection, List<Predicate<JsonObject>> filters,
                  List<Comparator<JsonObject>> orders, long limit) {
        mFirestore = firestore;
        mCollection = collection;
        mFilters = filters;
        mOrders = orders;
        mLimit = limit;
    }

    public Query whereEqualTo(String field, Object value) {
        JsonElement wanted = GSON.toJsonTree(value);
        return withFilter(document -> document.has(field) && compare(document.get(field), wanted) == 0);
    }

    public Query whereLessThan(String field, Object value) {
        JsonElement bound = GSON.toJsonTree(value);
        // As in Firestore, a range only holds values of the bound's own type.
        return withFilter(document -> document.has(field) && rank(document.get(field)) == rank(bound)
                && compare(document.get(field), bound) < 0);
    }

    public Query whereGreaterThan(String field, Object value) {
        JsonElement bound = GSON.toJsonTree(value);
        return withFilter(document -> document.has(field) && rank(document.get(field)) == rank(bound)
                && compare(document.get(field), bound) > 0);
    }

    /**
     * As in Firestore, documents without the field drop out of the result.
     */
    public Query orderBy(String field, Direction direction) {
        Comparator<JsonObject> order = (a, b) -> compare(a.get(field), b.get(field));
        List<Predicate<JsonObject>> filters = new ArrayList<>(mFilters);
        filters.add(document -> document.has(field));
        List<Comparator<JsonObject>> orders = new ArrayList<>(mOrders);
        orders.add(direction == Direction.DESCENDING ? order.reversed() : order);
        return new Query(mFirestore, mCollection, filters, orders, mLimit);
    }

    public Query limit(long limit) {
        // Any limit is kept here, and zero or a negative one gives an empty result, unlike
        // Firestore, which throws IllegalArgumentException for a limit that is not positive.
        return new Query(mFirestore, mCollection, mFilters, mOrders, limit);
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return mFirestore.listen(this, listener);
    }

    QuerySnapshot run() throws FirebaseFirestoreException {
        List<JsonObject> matching = new ArrayList<>();
        synchronized (mFirestore) {
            for (JsonObject document : mFirestore.documents(mCollection)) {
                boolean keep = true;
                for (Predicate<JsonObject> filter : mFilters) {
                    keep = keep && filter.test(document);
                }
                if (keep) {
                    matching.add(document.deepCopy());
                }
            }
        }
        Collections.sort(matching, (a, b) -> {
            for (Comparator<JsonObject> order : mOrders) {
                int result = order.compare(a, b);
                if (result != 0) {
                    return result;
                }
            }
            return 0;
        });
        List<QueryDocumentSnapshot> snapshots = new ArrayList<>();
        for (JsonObject document : matching) {
            if (snapshots.size() >= mLimit) {
                break;
            }
            snapshots.add(new QueryDocumentSnapshot(document));
        }
        return new QuerySnapshot(snapshots);
    }

    private Query withFilter(Predicate<JsonObject> filter) {
        List<Predicate<JsonObject>> filters = new ArrayList<>(mFilters);
        filters.add(filter);
        return new Query(mFirestore, mCollection, filters, mOrders, mLimit);
    }

    /**
     * Firestore's order of types: null, booleans, numbers, strings, then anything else.
     */
    private static int rank(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return 0;
        }
        if (value.isJsonPrimitive()) {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            return primitive.isBoolean() ? 1 : primitive.isNumber() ? 2 : 3;
        }
        return 4;
    }

    private static int compare(JsonElement a, JsonElement b) {
        int result = Integer.compare(rank(a), rank(b));
        if (result != 0) {
            return result;
        }
        switch (rank(a)) {
            case 0:
                return 0;
            case 1:
                return Boolean.compare(a.getAsBoolean(), b.getAsBoolean());
            case 2:
                // Double.compare puts NaN above every other number, unlike Firestore, which sorts
                // NaN before all other numbers.
                return Double.compare(a.getAsDouble(), b.getAsDouble());
            case 3:
                return a.getAsString().compareTo(b.getAsString());
            default:
                // Arrays and maps share one rank after strings here and are ordered by their JSON
                // text, unlike Firestore, which ranks arrays before maps and compares their
                // contents in order.
                return a.equals(b) ? 0 : a.toString().compareTo(b.toString());
        }
    }
}
