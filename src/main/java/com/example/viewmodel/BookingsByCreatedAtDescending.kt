/*
 * Orders partner bookings newest first by creation time.
 */
package com.example.viewmodel

import com.example.data.model.PartnerBooking
import com.google.firebase.Timestamp

private class BookingsByCreatedAtDescending : Comparator<PartnerBooking> {
    override fun compare(
        a: PartnerBooking,
        b: PartnerBooking
    ): Int {
        // Arguments are swapped for descending order, and a missing createdAt counts as the epoch,
        // so undated bookings sort last.
        return compareValues(
            b.createdAt ?: Timestamp(0L, 0),
            a.createdAt ?: Timestamp(0L, 0)
        )
    }
}
