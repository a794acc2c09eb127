// Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served here): a plain sign-in, not a
// sign-in service. A Google id token (JWT) signs in a user whose uid is the token's "sub"; the token is not
// verified. The user is kept in memory only: getCurrentUser() is null until a sign-in succeeded.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.util.Base64

class FirebaseUser internal constructor(val uid: String)

class AuthResult internal constructor(val user: FirebaseUser?)

class AuthCredential internal constructor(internal val idToken: String?)

object GoogleAuthProvider {
    /**
     * accessToken is dropped here, while Firebase's credential keeps it and can rest on it alone.
     */
    @JvmStatic fun getCredential(idToken: String?, accessToken: String?) = AuthCredential(idToken)
}

class FirebaseAuth private constructor() {
    @Volatile var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = try {
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(credential.idToken!!.split('.')[1])))
        val user = FirebaseUser(claims.getString("sub"))
        currentUser = user
        Tasks.forResult(AuthResult(user))
    } catch (e: Exception) {
        Tasks.forException(IllegalArgumentException("Ungültiges Google-idToken", e))
    }

    companion object {
        private val instance = FirebaseAuth()
        @JvmStatic fun getInstance() = instance
    }
}
