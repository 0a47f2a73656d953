// Stand-in for Firebase Realtime Database: one process-wide database whose data (a tree of
// values) is kept in memory for the life of the process, as a database server would keep it.
package com.google.firebase.database

import java.util.TreeMap

class FirebaseDatabase private constructor() {
    // The whole tree. Writes copy the maps along the written path, so a map once stored is never
    // changed again and snapshots can share it.
    private var root: Any? = null

    /** The root reference; also callable as getReference(). */
    val reference: DatabaseReference
        @JvmName("rootReference") get() = DatabaseReference(this, emptyList())

    fun getReference(): DatabaseReference = reference

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, splitPath(path))

    @Synchronized
    internal fun read(path: List<String>): Any? {
        var node = root
        for (key in path) node = (node as? Map<*, *>)?.get(key) ?: return null
        return node
    }

    @Synchronized
    internal fun write(path: List<String>, value: Any?) {
        root = put(root, path, 0, value)
    }

    private fun put(node: Any?, path: List<String>, index: Int, value: Any?): Any? {
        if (index == path.size) return value
        val map = TreeMap<String, Any>(KeyOrder)
        (node as? Map<*, *>)?.forEach { (k, v) -> map[k as String] = v!! }
        val child = put(map[path[index]], path, index + 1, value)
        if (child == null) map.remove(path[index]) else map[path[index]] = child
        return map.ifEmpty { null }
    }

    companion object {
        private val shared by lazy { FirebaseDatabase() }

        @JvmStatic
        fun getInstance(): FirebaseDatabase = shared
    }
}

/** Paths split on '/', empty parts dropped. */
internal fun splitPath(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }

/** Firebase key order: keys that are 32-bit integers first, numerically, then the rest as text. */
internal val KeyOrder = Comparator<String> { a, b ->
    val x = a.asIntKey()
    val y = b.asIntKey()
    when {
        x != null && y != null -> x.compareTo(y)
        x != null -> -1
        y != null -> 1
        else -> a.compareTo(b)
    }
}

private fun String.asIntKey(): Int? = toIntOrNull()?.takeIf { it.toString() == this }
