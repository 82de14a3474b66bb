// Stand-in for Firebase Realtime Database: serves a JSON tree read from a local data file instead of
// the Firebase servers. The file is "stubs/firebase/database.json" (relative to the working directory)
// or the one named by the system property "firebase.database.file". While online every read re-reads
// the file; after goOffline() reads are served from the tree last read, until goOnline().
package com.google.firebase.database;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private boolean online = true;
    private JSONObject tree;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /**
     * The path is not checked, while Firebase rejects '.', '#', '$', '[' and ']' in keys.
     */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    public synchronized void goOffline() {
        online = false;
    }

    public synchronized void goOnline() {
        online = true;
    }

    /** The root of the tree, read from the data file unless offline with a tree already read. */
    synchronized JSONObject root() throws IOException, JSONException {
        if (online || tree == null) {
            String file = System.getProperty("firebase.database.file", "stubs/firebase/database.json");
            tree = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        }
        return tree;
    }
}
