/*
 * Suspends on a one-time read of the given Firestore document; a failed read throws the task's
 * exception.
 */
package com.example.data.repository

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.tasks.await

internal suspend fun awaitDirectorySnapshot(directoryRef: DocumentReference): DocumentSnapshot =
    directoryRef.get().await()
