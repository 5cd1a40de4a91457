package com.example.location

/**
 * A location fix snapped to the nearest street curb, with its geohash and H3 res-9 cells. The
 * getters below read the cells and accuracy under the names the profile fields use.
 */
data class SnappedCurbFix(
    val latitude: Double,
    val longitude: Double,
    val streetName: String,
    val distanceMeters: Double,
    val geohash: String,
    val h3Index: String,
    val estimatedAccuracyMeters: Float
) {
    val geohashCell: String get() = geohash
    val h3HexCellId: String get() = h3Index
    val accuracyMeters: Float get() = estimatedAccuracyMeters
}
