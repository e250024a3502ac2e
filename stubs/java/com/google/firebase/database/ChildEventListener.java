/*
 * Stand-in for the realtime database's child listener type, which AppClass holds as a field. The
 * realtime database is an outside service and is not rebuilt.
 */
package com.google.firebase.database;

public interface ChildEventListener {
}
