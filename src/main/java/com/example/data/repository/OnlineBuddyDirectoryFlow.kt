/*
 * Turns a flow of Firestore query snapshots into a flow of partner profile lists, converting each
 * whole snapshot again on every emission.
 */
package com.example.data.repository

import com.example.data.model.PartnerProfile
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class OnlineBuddyDirectoryFlow(
    private val source: Flow<QuerySnapshot>,
) : Flow<List<PartnerProfile>> {
    override suspend fun collect(collector: FlowCollector<List<PartnerProfile>>) {
        // Server timestamps still pending on the device are filled with local estimates rather
        // than left null.
        source.collect { snapshot ->
            collector.emit(
                snapshot.toObjects(PartnerProfile::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE),
            )
        }
    }
}
