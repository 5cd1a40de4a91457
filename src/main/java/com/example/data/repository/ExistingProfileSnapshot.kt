package com.example.data.repository

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.tasks.await

/** Reads the existing profile document before it is upserted. */
internal suspend fun awaitExistingSnapshot(docRef: DocumentReference): DocumentSnapshot =
    docRef.get().await()
