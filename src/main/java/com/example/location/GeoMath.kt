package com.example.location

import kotlin.math.asin
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

object GeoMath {
    private const val EARTH_RADIUS_KM = 6371.0

    /** Average city driving speed behind the fallback ETA. */
    private const val URBAN_SPEED_KMH = 20.0

    fun haversineKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
        return 2 * EARTH_RADIUS_KM * asin(sqrt(a))
    }

    /** Minutes at city speed, rounded up, and never under 2. */
    fun estimateUrbanEtaMinutes(distanceKm: Double): Int = max(2, ceil(distanceKm / URBAN_SPEED_KMH * 60.0).toInt())

    /**
     * A street-grid path between two points: along the start's latitude to halfway, across to the
     * destination's latitude, then on to the destination.
     */
    fun buildRealisticStreetPolyline(startLat: Double, startLng: Double, endLat: Double, endLng: Double): List<GeoPointLatLng> {
        val midLng = (startLng + endLng) / 2
        return listOf(
            GeoPointLatLng(startLat, startLng),
            GeoPointLatLng(startLat, midLng),
            GeoPointLatLng(endLat, midLng),
            GeoPointLatLng(endLat, endLng),
        )
    }
}
