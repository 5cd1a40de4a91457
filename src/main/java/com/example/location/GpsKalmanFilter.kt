package com.example.location

import kotlin.math.sqrt

/**
 * Smooths successive GPS fixes: the estimate's variance grows with the time since the last fix
 * and each new fix pulls the estimate toward it by how accurate it is. process() returns the
 * smoothed latitude, longitude and the estimate's error in metres.
 */
class GpsKalmanFilter(private val processNoiseMetersPerSecond: Double = 3.0) {
    private var latitude = 0.0
    private var longitude = 0.0
    private var varianceMeters2 = -1.0
    private var lastFixEpochMs = 0L

    @Synchronized
    fun process(lat: Double, lng: Double, accuracyMeters: Float): Triple<Double, Double, Float> {
        val accuracy = accuracyMeters.toDouble().coerceAtLeast(1.0)
        val nowMs = System.currentTimeMillis()
        if (varianceMeters2 < 0) {
            latitude = lat
            longitude = lng
            varianceMeters2 = accuracy * accuracy
        } else {
            val elapsedMs = nowMs - lastFixEpochMs
            if (elapsedMs > 0) {
                varianceMeters2 += elapsedMs * processNoiseMetersPerSecond * processNoiseMetersPerSecond / 1000.0
            }
            val gain = varianceMeters2 / (varianceMeters2 + accuracy * accuracy)
            latitude += gain * (lat - latitude)
            longitude += gain * (lng - longitude)
            varianceMeters2 *= 1.0 - gain
        }
        lastFixEpochMs = nowMs
        return Triple(latitude, longitude, sqrt(varianceMeters2).toFloat())
    }
}
