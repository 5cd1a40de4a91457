package com.example.data.repository

import com.example.data.model.PartnerBooking
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// Newest bookings first; bookings without a creation time sort last.
internal fun Flow<QuerySnapshot>.toSortedBookings(): Flow<List<PartnerBooking>> = map { snapshot ->
    snapshot.toObjects(
        PartnerBooking::class.java,
        DocumentSnapshot.ServerTimestampBehavior.ESTIMATE
    )
        .sortedByDescending { booking -> booking.createdAt ?: Timestamp(0, 0) }
}
