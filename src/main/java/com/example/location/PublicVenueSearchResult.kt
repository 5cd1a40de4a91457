package com.example.location

/**
 * A public meeting venue found by searchPublicMeetingVenues; distanceKm is from the search position.
 */
data class PublicVenueSearchResult(
    val name: String,
    val addressLabel: String,
    val latitude: Double,
    val longitude: Double,
    val distanceKm: Double,
    val geohash: String
)
