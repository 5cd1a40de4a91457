package com.example.data.repository

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.tasks.await

/** Fetches all documents of the given subcollection of a user document. */
internal suspend fun awaitSubcollectionSnapshot(
    userDocRef: DocumentReference,
    sub: String,
): QuerySnapshot = userDocRef.collection(sub).get().await()
