/*
 * Builds a JSON report for a failed Firestore operation, logs it at error level and returns the
 * same string. It takes the most relevant cause from the exception chain and adds the operation
 * type, the path and the current user's auth details.
 */
package com.example.data.remote

import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

fun handleFirestoreError(exception: Throwable, operationType: OperationType, path: String?): String {
    // Walks the cause chain starting at the exception itself. A FirebaseFirestoreException
    // anywhere in the chain wins; otherwise the first non-CancellationException is used, and
    // failing that, the original exception.
    val rawFirestoreError = generateSequence(exception) { it.cause }
        .firstOrNull { it is FirebaseFirestoreException }
    val baseError = rawFirestoreError
        ?: generateSequence(exception) { it.cause }.firstOrNull { it !is CancellationException }
        ?: exception

    // If getInstance throws, the report is still built, just without user details.
    val currentAuth = try {
        FirebaseAuth.getInstance()
    } catch (e: Exception) {
        null
    }
    val currentUser = currentAuth?.currentUser
    val providerData = currentUser?.providerData
        ?.map { profile ->
            JSONObject()
                .put("providerId", profile.providerId)
                .put("email", profile.email)
        }
        .orEmpty()

    val authInfo = JSONObject()
        .put("userId", currentUser?.uid)
        .put("email", currentUser?.email)
        .put("emailVerified", currentUser?.isEmailVerified)
        .put("tenantId", currentUser?.tenantId)
        .put("providerInfo", JSONArray(providerData))

    // A null message falls back to toString(). JSONObject.put drops keys whose value is null, such
    // as a null path.
    val errorInfo = JSONObject()
        .put("error", baseError.message ?: baseError.toString())
        .put("operationType", operationType.value)
        .put("path", path)
        .put("authInfo", authInfo)

    val errorString = errorInfo.toString()
    Log.e("FirestoreError", "Firestore Error: $errorString")
    return errorString
}
