// Stand-in for Firebase Storage: the one exception type of every storage failure.
package com.google.firebase.storage

import com.google.firebase.FirebaseException

class StorageException internal constructor(val errorCode: Int, message: String, cause: Throwable? = null) :
    FirebaseException(message) {

    init {
        if (cause != null) initCause(cause)
    }

    companion object {
        const val ERROR_UNKNOWN = -13000
        const val ERROR_OBJECT_NOT_FOUND = -13010
    }
}
