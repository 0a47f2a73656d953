// Stand-in for Firebase Storage: one process-wide bucket whose objects are kept as files in a
// folder under the JVM's temporary folder (java.io.tmpdir), made for this process and removed when
// it exits, as a storage server on this machine would keep them.
package com.google.firebase.storage

import java.io.File
import java.nio.file.Files

class FirebaseStorage private constructor(internal val root: File) {

    /** The root reference; also callable as getReference(). */
    val reference: StorageReference
        @JvmName("rootReference") get() = StorageReference(this, emptyList())

    fun getReference(): StorageReference = reference

    companion object {
        private val shared by lazy {
            val dir = Files.createTempDirectory("firebase-storage-").toFile()
            Runtime.getRuntime().addShutdownHook(Thread { dir.deleteRecursively() })
            FirebaseStorage(dir)
        }

        @JvmStatic
        fun getInstance(): FirebaseStorage = shared
    }
}
