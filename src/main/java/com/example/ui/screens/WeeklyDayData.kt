package com.example.ui.screens

import com.example.data.model.PartnerBooking

/**
 * Data class representing the activity summary for a single day of the week.
 *
 * @param dayName Full name of the day
 * @param dayAbbr Short label of the day
 * @param dateDisplay Display date string
 * @param fullDate Full date string
 * @param earningsInr Earnings for the day in rupees
 * @param sessionCount Number of sessions
 * @param onlineTimeFormatted Formatted online time
 * @param dayBookings Bookings of this day
 * @param isToday Whether this represents the current day
 */
data class WeeklyDayData(
    val dayName: String,
    val dayAbbr: String,
    val dateDisplay: String,
    val fullDate: String,
    val earningsInr: Long,
    val sessionCount: Int,
    val onlineTimeFormatted: String,
    val dayBookings: List<PartnerBooking> = emptyList(),
    val isToday: Boolean = false
)
