/*
 * Plain latitude and longitude pair in degrees, compared by value.
 */
package com.example.location

data class GeoPointLatLng(
    val latitude: Double,
    val longitude: Double
)
