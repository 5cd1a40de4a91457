/*
 * Suspends until the given task finishes, returning its result or throwing its failure.
 */
package com.example.data.repository

import kotlinx.coroutines.tasks.await

private suspend fun awaitFirestoreWrite(task: com.google.android.gms.tasks.Task<*>): Any? =
    task.await()
