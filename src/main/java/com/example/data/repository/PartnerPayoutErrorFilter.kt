/*
 * A predicate that is true only for a FirebaseFirestoreException and false for null.
 */
package com.example.data.repository

import com.google.firebase.firestore.FirebaseFirestoreException

private object PartnerPayoutErrorFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean = value is FirebaseFirestoreException
}
