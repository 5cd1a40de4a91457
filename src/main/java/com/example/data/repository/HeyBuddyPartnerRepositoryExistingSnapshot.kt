/*
 * Reads one document once, suspending until the fetch completes.
 */
package com.example.data.repository

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.tasks.await

/**
 * A missing document still yields a snapshot whose exists() is false.
 */
private suspend fun existingSnapshot(docRef: DocumentReference): DocumentSnapshot = docRef.get().await()
