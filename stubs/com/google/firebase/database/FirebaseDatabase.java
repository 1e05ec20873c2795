// Stand-in for Firebase Realtime Database: a small tree kept in this process; value listeners fire with the current value and on every change at or below them.
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    private final Gson gson = new Gson();
    private final JsonObject root = new JsonObject();
    private final List<Map.Entry<String, ValueEventListener>> listeners = new ArrayList<>();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    void setValue(String path, Object value) {
        List<Map.Entry<ValueEventListener, DataSnapshot>> changed = new ArrayList<>();
        synchronized (this) {
            String[] keys = path.split("/");
            JsonObject parent = root;
            for (int i = 0; i < keys.length - 1; i++) {
                JsonElement child = parent.get(keys[i]);
                if (child == null || !child.isJsonObject()) {
                    if (value == null) return;
                    child = new JsonObject();
                    parent.add(keys[i], child);
                }
                parent = child.getAsJsonObject();
            }
            String last = keys[keys.length - 1];
            // Removing a child leaves its emptied parent objects in place here, whereas Firebase
            // drops empty nodes.
            if (value == null) parent.remove(last);
            else parent.add(last, gson.toJsonTree(value));
            for (Map.Entry<String, ValueEventListener> entry : listeners) {
                String at = entry.getKey();
                if (at.isEmpty() || at.equals(path) || path.startsWith(at + "/") || at.startsWith(path + "/"))
                    changed.add(new SimpleEntry<>(entry.getValue(), snapshot(at)));
            }
        }
        // Listeners run synchronously on the writing thread here, whereas Firebase delivers value
        // events on the Android main thread.
        for (Map.Entry<ValueEventListener, DataSnapshot> entry : changed) entry.getKey().onDataChange(entry.getValue());
    }

    void addValueEventListener(String path, ValueEventListener listener) {
        DataSnapshot current;
        synchronized (this) {
            listeners.add(new SimpleEntry<>(path, listener));
            current = snapshot(path);
        }
        listener.onDataChange(current);
    }

    private DataSnapshot snapshot(String path) {
        JsonElement node = root;
        for (String key : path.isEmpty() ? new String[0] : path.split("/")) {
            node = node != null && node.isJsonObject() ? node.getAsJsonObject().get(key) : null;
        }
        return new DataSnapshot(node == null ? null : node.deepCopy(), gson);
    }
}
