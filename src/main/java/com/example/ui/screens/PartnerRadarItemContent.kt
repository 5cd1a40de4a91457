/*
 * Builds the lazy-list row body, which shows the booking at each index as an incoming offer card
 * with one shared countdown value.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.data.model.PartnerBooking

/**
 * The callbacks are wrapped per row so that each one receives its own booking.
 */
internal fun partnerRadarItemContent(
    items: List<PartnerBooking>,
    offerCountdownSeconds: Int,
    onAcceptOffer: (PartnerBooking) -> Unit,
    onDeclineOffer: (PartnerBooking) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val booking = items[index]
    // Current Round Radar Offer Panel
    PartnerIncomingOfferCard(
        booking,
        offerCountdownSeconds,
        { onAcceptOffer(booking) },
        { onDeclineOffer(booking) }
    )
}
