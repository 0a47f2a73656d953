// Stand-in for Firebase Realtime Database: the data at one location as read by a query.
package com.google.firebase.database

class DataSnapshot internal constructor(
    /** The last part of the location's path, null at the root. */
    val key: String?,
    private val tree: Any?,
) {
    /** Plain Java values: Map, String, Long, Double or Boolean; null when nothing is there. */
    val value: Any? get() = TreeMapper.plain(tree)

    fun exists(): Boolean = tree != null

    val childrenCount: Long get() = (tree as? Map<*, *>)?.size?.toLong() ?: 0L

    /** The children in Firebase key order. */
    val children: Iterable<DataSnapshot>
        get() = (tree as? Map<*, *>)?.map { (k, v) -> DataSnapshot(k as String, v) } ?: emptyList()

    fun <T> getValue(valueType: Class<T>): T? = TreeMapper.fromTree(tree, valueType)
}
