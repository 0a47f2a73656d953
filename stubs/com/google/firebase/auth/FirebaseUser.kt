// Stand-in for Firebase Authentication: the signed-in account as the app sees it.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task

class FirebaseUser internal constructor(private val auth: FirebaseAuth, internal val account: Account) {
    val uid: String get() = account.uid
    val email: String? get() = account.email
    val displayName: String? get() = account.displayName
    val photoUrl: Uri? get() = account.photoUrl
    val isEmailVerified: Boolean get() = account.emailVerified

    /** One entry per sign-in method: "password", "google.com". */
    val providerData: List<UserInfo>
        get() = account.providers.map { id -> object : UserInfo { override val providerId = id } }

    val metadata: FirebaseUserMetadata?
        get() = object : FirebaseUserMetadata { override val lastSignInTimestamp = account.lastSignInTimestamp }

    fun updateProfile(request: UserProfileChangeRequest): Task<Void> = respond {
        checkExists()
        if (request.displayNameSet) account.displayName = request.displayName
        if (request.photoUriSet) account.photoUrl = request.photoUri
        null
    }

    /** Accepted; no mail leaves this machine, so the address stays unverified. */
    fun sendEmailVerification(): Task<Void> = respond { checkExists(); null }

    /** Succeeds when the credential is this account's (the right password, the same Google account). */
    fun reauthenticate(credential: AuthCredential): Task<Void> = respond {
        checkExists()
        val matches = when (credential) {
            is EmailAuthCredential -> auth.checkPassword(credential.email, credential.password) === account
            is GoogleAuthCredential -> credential.key == account.key && "google.com" in account.providers
        }
        if (!matches) throw FirebaseAuthInvalidUserException("ERROR_USER_MISMATCH", "The supplied credentials do not correspond to the previously signed in user.")
        account.lastSignInTimestamp = System.currentTimeMillis()
        null
    }

    /** Deletes the account; needs a sign-in (or reauthentication) within the last five minutes. */
    fun delete(): Task<Void> = respond {
        checkExists()
        if (System.currentTimeMillis() - account.lastSignInTimestamp > RECENT_LOGIN_MILLIS) {
            throw FirebaseAuthRecentLoginRequiredException("ERROR_REQUIRES_RECENT_LOGIN", "This operation is sensitive and requires recent authentication. Log in again before retrying this request.")
        }
        auth.remove(account)
        null
    }

    private fun checkExists() {
        if (!auth.exists(account)) throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")
    }

    private companion object {
        const val RECENT_LOGIN_MILLIS = 5 * 60 * 1000L
    }
}

/** A sign-in method linked to a user. */
interface UserInfo {
    val providerId: String
}

interface FirebaseUserMetadata {
    val lastSignInTimestamp: Long
}

/** The outcome of a sign-in. */
interface AuthResult {
    val user: FirebaseUser?
}
