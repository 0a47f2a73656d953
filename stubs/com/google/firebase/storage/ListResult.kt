// Stand-in for Firebase Storage: one page of a listing.
package com.google.firebase.storage

class ListResult internal constructor(
    /** Objects directly under the listed path. */
    val items: List<StorageReference>,
    /** Deeper paths under the listed path. */
    val prefixes: List<StorageReference>,
    /** The token of the next page, null on the last page. */
    val pageToken: String?,
)
