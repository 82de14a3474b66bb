// Stand-in for Firebase Realtime Database: receives the value of a node or the reason it cannot be read.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
