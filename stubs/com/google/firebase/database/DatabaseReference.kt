// Stand-in for Firebase Realtime Database: a location in the in-memory tree that can be written
// (setValue replaces the subtree) or removed; the returned Tasks are real play-services Tasks.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class DatabaseReference internal constructor(database: FirebaseDatabase, path: List<String>) :
    Query(database, path) {

    /** The last part of the path, null at the root. */
    val key: String? get() = path.lastOrNull()

    fun child(pathString: String): DatabaseReference =
        DatabaseReference(database, path + splitPath(pathString))

    fun setValue(value: Any?): Task<Void> {
        database.write(path, TreeMapper.toTree(value))
        return done()
    }

    fun removeValue(): Task<Void> {
        database.write(path, null)
        return done()
    }

    private fun done(): Task<Void> = TaskCompletionSource<Void>().apply { setResult(null) }.task
}
