// Stand-in for Firebase Authentication: a sign-in service for this process. Accounts are kept in
// memory keyed by email (a Google account without an email by its token); email/password and
// Google credentials sign in; every Task is a real play-services Task.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.security.SecureRandom

class FirebaseAuth private constructor() {
    /**
     * Accounts live only in this map, so they vanish with the process, unlike Firebase, which
     * keeps them on its servers.
     */
    private val accounts = HashMap<String, Account>()

    /** The signed-in user, null when signed out. */
    var currentUser: FirebaseUser? = null
        private set

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = respond {
        if (!email.contains('@')) throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
        if (password.length < 6) throw FirebaseAuthInvalidCredentialsException("ERROR_WEAK_PASSWORD", "The given password is invalid.")
        val key = email.lowercase()
        if (key in accounts) throw FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
        val account = Account(key, email, newUid()).also { it.password = password; it.providers += "password" }
        accounts[key] = account
        signIn(account)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = respond {
        signIn(checkPassword(email, password))
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = respond {
        when (credential) {
            is EmailAuthCredential -> signIn(checkPassword(credential.email, credential.password))
            is GoogleAuthCredential -> {
                // Any Google token is accepted here without the signature check Firebase performs,
                // and a key not seen before gets a new account.
                val account = accounts.getOrPut(credential.key) { Account(credential.key, credential.email, newUid()) }
                account.providers += "google.com"
                account.emailVerified = true
                if (account.displayName == null) account.displayName = credential.name
                if (account.photoUrl == null) account.photoUrl = credential.picture?.let(Uri::parse)
                signIn(account)
            }
        }
    }

    fun signOut() {
        currentUser = null
    }

    /** Accepted; no mail leaves this machine. */
    fun sendPasswordResetEmail(email: String): Task<Void> = respond { null }

    internal fun checkPassword(email: String, password: String): Account {
        val account = accounts[email.lowercase()]
            ?: throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")
        if (account.password == null || account.password != password) {
            throw FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.")
        }
        return account
    }

    internal fun exists(account: Account): Boolean = accounts[account.key] === account

    internal fun remove(account: Account) {
        accounts.remove(account.key)
        if (currentUser?.account === account) currentUser = null
    }

    private fun signIn(account: Account): AuthResult {
        account.lastSignInTimestamp = System.currentTimeMillis()
        val user = FirebaseUser(this, account)
        currentUser = user
        return object : AuthResult {
            override val user: FirebaseUser = user
        }
    }

    private fun newUid(): String = (1..28).map { UID_CHARS[random.nextInt(UID_CHARS.length)] }.joinToString("")

    companion object {
        private const val UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        private val random = SecureRandom()
        private val shared by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = shared
    }
}

/** One account of the sign-in service. */
internal class Account(val key: String, val email: String?, val uid: String) {
    var password: String? = null
    var displayName: String? = null
    var photoUrl: Uri? = null
    var emailVerified = false
    val providers = LinkedHashSet<String>()
    var lastSignInTimestamp = 0L
}

/** Runs [work] now and returns a real Task with its result or its exception. */
internal fun <T> respond(work: () -> T?): Task<T> {
    // The Task is already complete when it is returned, whereas Firebase's Tasks complete later,
    // after the server replies.
    val source = TaskCompletionSource<T>()
    try {
        source.setResult(work())
    } catch (e: Exception) {
        source.setException(e)
    }
    return source.task
}
