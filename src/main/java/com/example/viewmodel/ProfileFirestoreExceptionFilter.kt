/*
 * Predicate that is true only for FirebaseFirestoreException instances; null or anything else
 * gives false.
 */
package com.example.viewmodel

import com.google.firebase.firestore.FirebaseFirestoreException

private object ProfileFirestoreExceptionFilter : (Any?) -> Boolean {
    override fun invoke(throwable: Any?): Boolean {
        return throwable is FirebaseFirestoreException
    }
}
