// Stand-in for Firebase Realtime Database: the callback of a single read, and the error it could
// report (this in-memory database never fails a read).
package com.google.firebase.database

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseError internal constructor(val code: Int, val message: String)
