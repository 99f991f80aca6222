/*
 * Stand-in for Firebase Realtime Database's ChildEventListener: told about the children of a
 * location one by one. previousChildName is the key of the child just before this one in the
 * query's order, or null when this child comes first.
 */
package com.google.firebase.database;

public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError databaseError);
}
