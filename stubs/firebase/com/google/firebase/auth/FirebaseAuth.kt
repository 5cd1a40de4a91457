// Stand-in for com.google.firebase:firebase-auth, a sign-in service that is not served here: it
// keeps the signed-in user of this process. Any e-mail and non-empty password sign in; the same
// e-mail always gives the same uid, so a partner finds their data again.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import java.util.UUID

class FirebaseAuth private constructor() {
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val address = email.trim().lowercase()
        if (!address.contains('@') || password.isEmpty()) {
            return Tasks.forException(IllegalArgumentException("Enter an e-mail address and a password."))
        }
        val uid = UUID.nameUUIDFromBytes(address.toByteArray()).toString().replace("-", "")
        val user = FirebaseUser(uid, address, address.substringBefore('@'))
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.getInstance()

class AuthResult internal constructor(val user: FirebaseUser)

class FirebaseUser internal constructor(val uid: String, val email: String?, val displayName: String?) {
    val isEmailVerified: Boolean = false
    val tenantId: String? = null
    val providerData: List<UserInfo> = listOf(UserInfo("password", email))
}

class UserInfo internal constructor(val providerId: String, val email: String?)
