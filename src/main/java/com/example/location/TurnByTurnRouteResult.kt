/*
 * Holds one computed route: path points, distance, minutes, road summary, next instruction,
 * optional steps and the engine label.
 */
package com.example.location

data class TurnByTurnRouteResult(
    val polylinePoints: List<GeoPointLatLng>,
    val distanceKm: Double,
    val durationMinutes: Int,
    val primaryRoadSummary: String,
    val nextManeuverInstruction: String,
    val maneuverSteps: List<String> = emptyList(),
    val sourceEngine: String
)
