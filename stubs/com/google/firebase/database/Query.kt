// Stand-in for Firebase Realtime Database: a read of one location, optionally ordered by key,
// started after a key and limited to the first n children; answers once, later, on the main looper.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper

open class Query internal constructor(
    internal val database: FirebaseDatabase,
    internal val path: List<String>,
    private val startAfterKey: String? = null,
    private val limit: Int? = null,
) {
    fun orderByKey(): Query = Query(database, path, startAfterKey, limit)

    fun startAfter(key: String?): Query = Query(database, path, key, limit)

    fun limitToFirst(limit: Int): Query {
        require(limit > 0) { "Limit must be a positive integer" }
        return Query(database, path, startAfterKey, limit)
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        Handler(Looper.getMainLooper()).post { listener.onDataChange(DataSnapshot(path.lastOrNull(), read())) }
    }

    private fun read(): Any? {
        val value = database.read(path)
        if (value !is Map<*, *> || (startAfterKey == null && limit == null)) return value
        var entries = value.entries.map { it.key as String to it.value!! }
        if (startAfterKey != null) entries = entries.filter { KeyOrder.compare(it.first, startAfterKey) > 0 }
        if (limit != null) entries = entries.take(limit)
        return sortedMapOf(KeyOrder, *entries.toTypedArray()).ifEmpty { null }
    }
}
