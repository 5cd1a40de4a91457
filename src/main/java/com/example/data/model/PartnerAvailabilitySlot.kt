/*
 * Display-only availability window: an id plus title, time text and subtitle strings.
 */
package com.example.data.model

data class PartnerAvailabilitySlot(
    val id: String,
    val title: String,
    val timeRange: String,
    val subtitle: String,
)
