// Stand-in for Firebase Authentication: credentials of the two sign-in methods the app uses.
// A Google ID token that is a JWT is read for its email, name and picture claims; the account is
// keyed by that email, or by the token itself when it carries none.
package com.google.firebase.auth

import org.json.JSONObject
import java.util.Base64

sealed class AuthCredential

internal class EmailAuthCredential(val email: String, val password: String) : AuthCredential()

internal class GoogleAuthCredential(idToken: String?, accessToken: String?) : AuthCredential() {
    private val claims: JSONObject? = idToken?.split('.')?.takeIf { it.size == 3 }?.let {
        try {
            JSONObject(String(Base64.getUrlDecoder().decode(it[1].trimEnd('=')), Charsets.UTF_8))
        } catch (e: Exception) {
            null
        }
    }
    private fun claim(name: String): String? = claims?.optString(name)?.takeIf { it.isNotEmpty() }

    val email: String? = claim("email")
    val name: String? = claim("name")
    val picture: String? = claim("picture")
    val key: String = email?.lowercase() ?: idToken ?: accessToken
        ?: throw IllegalArgumentException("Must specify an idToken or an accessToken.")
}

object EmailAuthProvider {
    @JvmStatic
    fun getCredential(email: String, password: String): AuthCredential = EmailAuthCredential(email, password)
}

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = GoogleAuthCredential(idToken, accessToken)
}
