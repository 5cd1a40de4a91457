/*
 * Turns each Firestore bookings snapshot into a list sorted newest first by createdAt. The whole
 * list is sorted again on every emission.
 */
package com.example.data.repository

import com.example.data.model.PartnerBooking
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PartnerBookingsFlow(
    private val source: Flow<QuerySnapshot>,
) : Flow<List<PartnerBooking>> {
    override suspend fun collect(collector: FlowCollector<List<PartnerBooking>>) {
        // A booking with no createdAt is sorted as the epoch, so it comes after every booking
        // dated later.
        source.collect { snapshot ->
            collector.emit(
                snapshot.toObjects(PartnerBooking::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
                    .sortedByDescending { it.createdAt ?: Timestamp(0, 0) },
            )
        }
    }
}
