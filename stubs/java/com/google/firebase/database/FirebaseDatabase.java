// Stand-in for the Firebase Realtime Database client: one in-memory tree shared by the whole
// process, with value listeners called back on the main looper. Nothing is sent to a server.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final Object lock = new Object();
    /**
     * null, a leaf or a TreeMap of children. The maps are never
     * changed once they are in the tree: a write copies the maps along its path, so a value read
     * from the tree stays as it was when it was read.
     */
    private Object root;
    private final List<Registration> registrations = new ArrayList<Registration>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    /** node is a leaf (the app writes strings) or null. */
    void setValue(List<String> path, Object node) {
        synchronized (lock) {
            Object oldRoot = root;
            root = replace(root, path, 0, node);
            for (Registration r : registrations) {
                if (startsWith(path, r.path)) {
                    // The written path itself or a path above it.
                    post(r, valueAt(root, r.path));
                } else if (startsWith(r.path, path)) {
                    // A path below the written one: told only if its value changed.
                    Object before = valueAt(oldRoot, r.path);
                    Object after = valueAt(root, r.path);
                    if (before == null ? after != null : !before.equals(after)) {
                        post(r, after);
                    }
                }
            }
        }
    }

    void addListener(List<String> path, ValueEventListener listener) {
        synchronized (lock) {
            Registration r = new Registration(path, listener);
            registrations.add(r);
            post(r, valueAt(root, path));
        }
    }

    void removeListener(List<String> path, ValueEventListener listener) {
        synchronized (lock) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration r = registrations.get(i);
                if (r.listener == listener && r.path.equals(path)) {
                    r.active = false;
                    registrations.remove(i);
                }
            }
        }
    }

    private void post(final Registration r, Object value) {
        final DataSnapshot snapshot = new DataSnapshot(
                r.path.isEmpty() ? null : r.path.get(r.path.size() - 1), value);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A listener removed after the post hears nothing more.
                boolean active;
                synchronized (lock) {
                    active = r.active;
                }
                if (active) {
                    r.listener.onDataChange(snapshot);
                }
            }
        });
    }

    /** Returns a copy of node with the value at path (from index i) replaced; null removes it. */
    @SuppressWarnings("unchecked")
    private static Object replace(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        TreeMap<String, Object> children = new TreeMap<String, Object>();
        if (node instanceof Map) {
            children.putAll((Map<String, Object>) node);
        }
        String key = path.get(i);
        Object child = replace(children.get(key), path, i + 1, value);
        if (child == null) {
            children.remove(key);
        } else {
            children.put(key, child);
        }
        // Empty nodes do not exist in the database.
        return children.isEmpty() ? null : children;
    }

    @SuppressWarnings("unchecked")
    private static Object valueAt(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<String, Object>) node).get(key);
        }
        return node;
    }

    private static boolean startsWith(List<String> path, List<String> prefix) {
        return path.size() >= prefix.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    private static class Registration {
        final List<String> path;
        final ValueEventListener listener;
        boolean active = true;

        Registration(List<String> path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }
}
