// Stand-in for Firebase Storage: a path in the bucket. Objects are files under the bucket folder;
// listing is not recursive (deeper paths come back as prefixes); every failure is a
// StorageException, a missing object ERROR_OBJECT_NOT_FOUND (-13010).
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.File

class StorageReference internal constructor(
    private val storage: FirebaseStorage,
    private val parts: List<String>,
) {
    /** The last path segment ("" at the root). */
    val name: String get() = parts.lastOrNull() ?: ""

    /** The full path, starting with '/'. */
    val path: String get() = "/" + parts.joinToString("/")

    private val file: File get() = File(storage.root, parts.joinToString(File.separator))

    fun child(pathString: String): StorageReference =
        StorageReference(storage, parts + pathString.split('/').filter { it.isNotEmpty() })

    /** Uploads a file:// Uri (or a Uri that is a plain path). */
    fun putFile(uri: Uri): UploadTask = UploadTask(respond {
        val source = uri.takeIf { it.scheme == null || it.scheme == "file" }?.path?.let(::File)
            ?: throw StorageException(StorageException.ERROR_UNKNOWN, "Only file Uris can be uploaded: $uri")
        if (parts.isEmpty()) throw StorageException(StorageException.ERROR_UNKNOWN, "Cannot upload to the root.")
        if (!source.isFile) throw StorageException(StorageException.ERROR_UNKNOWN, "No file at $uri")
        val target = file
        target.parentFile?.mkdirs()
        val temp = File(target.parentFile, ".upload-" + System.nanoTime())
        source.copyTo(temp, overwrite = true)
        if (!temp.renameTo(target)) {
            temp.delete()
            throw StorageException(StorageException.ERROR_UNKNOWN, "Could not store $path")
        }
        UploadTask.TaskSnapshot()
    })

    /** A file:// Uri of the stored object. */
    val downloadUrl: Task<Uri> get() = respond { Uri.fromFile(existing()) }

    fun delete(): Task<Void> = respond {
        existing().delete()
        var dir = file.parentFile
        while (dir != null && dir != storage.root && dir.list()?.isEmpty() == true) {
            dir.delete()
            dir = dir.parentFile
        }
        null
    }

    fun list(maxResults: Int): Task<ListResult> = list(maxResults, null)

    /** A page of at most [maxResults] items and prefixes, in name order, after [pageToken]. */
    fun list(maxResults: Int, pageToken: String?): Task<ListResult> {
        require(maxResults in 1..1000) { "maxResults must be between 1 and 1000" }
        return respond {
            val entries = entries().filter { pageToken == null || it.name > pageToken }
            val page = entries.take(maxResults)
            result(page, if (entries.size > maxResults) page.last().name else null)
        }
    }

    fun listAll(): Task<ListResult> = respond { result(entries(), null) }

    private fun entries(): List<File> =
        file.listFiles().orEmpty().filter { !it.name.startsWith(".upload-") }.sortedBy { it.name }

    private fun result(page: List<File>, token: String?) = ListResult(
        page.filter { it.isFile }.map { child(it.name) },
        page.filter { it.isDirectory }.map { child(it.name) },
        token,
    )

    private fun existing(): File = file.takeIf { parts.isNotEmpty() && it.isFile }
        ?: throw StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "Object does not exist at location.")

    /** Runs [work] now and returns a real Task that reports its result or its StorageException. */
    private fun <T> respond(work: () -> T?): Task<T> {
        val source = TaskCompletionSource<T>()
        try {
            source.setResult(work())
        } catch (e: Exception) {
            source.setException(
                e as? StorageException ?: StorageException(StorageException.ERROR_UNKNOWN, e.toString(), e)
            )
        }
        return source.task
    }

    override fun toString(): String = "gs://stand-in$path"
}
