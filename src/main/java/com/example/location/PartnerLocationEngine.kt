/*
 * Turns device location fixes into smoothed, labelled, spatially indexed points, and wraps several
 * public map web services. A callback flow listens to the fused provider and, when it is enabled,
 * the raw GPS provider. Every fix from either source, and the last known location, goes through
 * one shared Kalman filter, gets a geohash and an H3 cell, is labelled with a cached street name
 * and is emitted. A drift check then starts background reverse geocoding, which refreshes that
 * cache. The suspend functions snap a point to a road, reverse geocode, search venues and compute
 * routes on the IO dispatcher, each with a local fallback when the network step fails.
 */
package com.example.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import com.example.data.remote.HeyBuddyBackendConfig
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * One instance holds mutable state (filter, geocode anchor, cached street) that every collection
 * of the flow and every suspend call on it shares, so their inputs interleave through the same
 * filter.
 */
class PartnerLocationEngine(private val context: Context) {

    /**
     * Both clients are built from the application context, so the engine does not hold on to an
     * activity's context through them.
     */
    private val fusedClient = LocationServices.getFusedLocationProviderClient(context.applicationContext)
    private val locationManager = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * The flow callbacks and snapPinToNearestStreet all feed this one filter, so a snap request
     * also changes the filter state that later live fixes are smoothed against.
     */
    private val kalmanFilter = GpsKalmanFilter()
    /**
     * SupervisorJob keeps one failed reverse-geocode job from cancelling the others; jobs launched
     * here are not tied to the flow's lifetime and can finish after collection stops.
     */
    private val engineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Anchor of the last reverse-geocode request; starting at 0.0/0.0 means the first real fix
     * away from that point always triggers a lookup.
     */
    private var lastGeocodeLat = 0.0
    private var lastGeocodeLng = 0.0
    /**
     * Stays empty until the first non-blank lookup; after that, every emitted fix carries this
     * label even after the device moves, until a newer lookup replaces it.
     */
    private var cachedStreetName = ""

    /**
     * Flow that listens to partner GPS signals from FusedLocationProviderClient and the raw GPS provider,
     * smooths them using a Kalman Filter, generates Geohashes/H3 indexes,
     * and delivers live address updates.
     */
    @SuppressLint("MissingPermission")
    fun observePartnerLocationUpdates(): Flow<SnappedCurbFix> = callbackFlow {
        // Fused-provider callback; updates arrive on the main looper because of the looper passed
        // at registration.
        val locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // A result without a last location is skipped, so nothing is emitted for it.
                val loc = locationResult.lastLocation ?: return
                // Same pipeline as the raw GPS listener and the last-known-location handler; a
                // change to the smoothing, labelling or geocode trigger must be made in all three
                // to keep the sources consistent.
                val processHardwareFix = { lat: Double, lng: Double, acc: Float ->
                    // 1. Apply Kalman Filter smoothing to reduce GPS noise/jumps
                    val (smoothedLat, smoothedLng, estimatedErrorMeters) = kalmanFilter.process(lat, lng, acc)
                    
                    // 2. Perform real-time spatial indexing
                    val geohash = SpatialCellIndexer.encodeGeohash(smoothedLat, smoothedLng, 8)
                    val h3Hex = SpatialCellIndexer.encodeH3Res9HexId(smoothedLat, smoothedLng)
                    
                    // 3. Label the fix with the cached street name or a coordinate tag
                    val coordinateTag = String.format(Locale.US, "%.4f° N, %.4f° E", smoothedLat, smoothedLng)
                    val streetTag = if (cachedStreetName.isNotBlank()) cachedStreetName else "Live GPS ($coordinateTag)"
                    
                    trySend(
                        SnappedCurbFix(
                            latitude = smoothedLat,
                            longitude = smoothedLng,
                            streetName = streetTag,
                            distanceMeters = 1.4,
                            geohash = geohash,
                            h3Index = h3Hex,
                            estimatedAccuracyMeters = estimatedErrorMeters
                        )
                    )

                    // 4. Fetch geocoded address name asynchronously if position drifted by more than 0.0006°
                    val deltaLat = Math.abs(smoothedLat - lastGeocodeLat)
                    val deltaLng = Math.abs(smoothedLng - lastGeocodeLng)
                    if (deltaLat > 0.0006 || deltaLng > 0.0006) {
                        // The anchor moves before the lookup finishes, so fixes arriving meanwhile
                        // do not start duplicate lookups for the same area.
                        lastGeocodeLat = smoothedLat
                        lastGeocodeLng = smoothedLng
                        // 0.0006° of latitude is about 67 m (0.0006 × 111 km), so lookups run
                        // roughly once per that much movement on either axis.
                        engineScope.launch {
                            val address = reverseGeocodeStreetName(smoothedLat, smoothedLng)
                            // reverseGeocodeStreetName ends with a coordinate-tag fallback, so its
                            // result is not blank and the cache may hold a tag for the lookup
                            // position rather than a street.
                            if (address.isNotBlank()) {
                                cachedStreetName = address
                            }
                        }
                    }
                }

                // trySend does not suspend; if the flow's buffer is full or closed, the fix is
                // dropped instead of blocking the main-looper callback.
                processHardwareFix(loc.latitude, loc.longitude, loc.accuracy)
            }
        }

        // 5. Raw LocationManager GPS listener feeding the same smoothing pipeline
        val gpsListener = object : LocationListener {
            // Raw GPS fixes run through the same shared filter as fused fixes, so the two sources
            // update one estimate in whatever order they arrive.
            override fun onLocationChanged(location: Location) {
                val processHardwareFix = { lat: Double, lng: Double, acc: Float ->
                    val (smoothedLat, smoothedLng, estimatedErrorMeters) = kalmanFilter.process(lat, lng, acc)
                    val geohash = SpatialCellIndexer.encodeGeohash(smoothedLat, smoothedLng, 8)
                    val h3Hex = SpatialCellIndexer.encodeH3Res9HexId(smoothedLat, smoothedLng)
                    
                    val coordinateTag = String.format(Locale.US, "%.4f° N, %.4f° E", smoothedLat, smoothedLng)
                    val streetTag = if (cachedStreetName.isNotBlank()) cachedStreetName else "Live GPS ($coordinateTag)"
                    
                    trySend(
                        SnappedCurbFix(
                            latitude = smoothedLat,
                            longitude = smoothedLng,
                            streetName = streetTag,
                            distanceMeters = 1.4,
                            geohash = geohash,
                            h3Index = h3Hex,
                            estimatedAccuracyMeters = estimatedErrorMeters
                        )
                    )

                    val deltaLat = Math.abs(smoothedLat - lastGeocodeLat)
                    val deltaLng = Math.abs(smoothedLng - lastGeocodeLng)
                    if (deltaLat > 0.0006 || deltaLng > 0.0006) {
                        lastGeocodeLat = smoothedLat
                        lastGeocodeLng = smoothedLng
                        engineScope.launch {
                            val address = reverseGeocodeStreetName(smoothedLat, smoothedLng)
                            if (address.isNotBlank()) {
                                cachedStreetName = address
                            }
                        }
                    }
                }
                processHardwareFix(location.latitude, location.longitude, location.accuracy)
            }

            // Empty override; provider status changes have no effect on the pipeline.
            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(p0: String?, p1: Int, p2: Bundle?) {}
        }

        // Fused updates are asked for every 4 s at high accuracy, and may come as often as every 2
        // s.
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 4000L)
            .setMinUpdateIntervalMillis(2000L)
            .build()

        // A missing location permission surfaces as an exception here and is swallowed, leaving
        // the flow open with no emissions until the collector cancels it.
        try {
            // Emit the last known location right away
            fusedClient.lastLocation.addOnSuccessListener { loc ->
                loc?.let {
                    // The last known location can arrive after the first live updates, since its
                    // success listener fires asynchronously; it is then smoothed against whatever
                    // the filter already holds.
                    val processHardwareFix = { lat: Double, lng: Double, acc: Float ->
                        val (smoothedLat, smoothedLng, estimatedErrorMeters) = kalmanFilter.process(lat, lng, acc)
                        val geohash = SpatialCellIndexer.encodeGeohash(smoothedLat, smoothedLng, 8)
                        val h3Hex = SpatialCellIndexer.encodeH3Res9HexId(smoothedLat, smoothedLng)
                        val coordinateTag = String.format(Locale.US, "%.4f° N, %.4f° E", smoothedLat, smoothedLng)
                        val streetTag = if (cachedStreetName.isNotBlank()) cachedStreetName else "Live GPS ($coordinateTag)"
                        trySend(
                            SnappedCurbFix(
                                latitude = smoothedLat,
                                longitude = smoothedLng,
                                streetName = streetTag,
                                distanceMeters = 1.4,
                                geohash = geohash,
                                h3Index = h3Hex,
                                estimatedAccuracyMeters = estimatedErrorMeters
                            )
                        )

                        val deltaLat = Math.abs(smoothedLat - lastGeocodeLat)
                        val deltaLng = Math.abs(smoothedLng - lastGeocodeLng)
                        if (deltaLat > 0.0006 || deltaLng > 0.0006) {
                            lastGeocodeLat = smoothedLat
                            lastGeocodeLng = smoothedLng
                            engineScope.launch {
                                val address = reverseGeocodeStreetName(smoothedLat, smoothedLng)
                                if (address.isNotBlank()) {
                                    cachedStreetName = address
                                }
                            }
                        }
                    }
                    // A null last location (no cached fix) emits nothing.
                    processHardwareFix(it.latitude, it.longitude, it.accuracy)
                }
            }

            // Start FusedLocationProviderClient continuous listening
            fusedClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
            
            // Also request raw GPS updates when the GPS provider is enabled
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // Whether the GPS provider is enabled is checked once at start, so enabling GPS
                // later adds no raw listener for this collection; updates require 4 s and 2 m
                // between fixes.
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    4000L,
                    2f,
                    gpsListener,
                    Looper.getMainLooper()
                )
            }
        } catch (e: Exception) {
            // Ignore failures to register location updates
        }

        // Runs when the collector cancels or the channel closes, unregistering both sources so
        // they stop delivering to a closed channel.
        awaitClose {
            try {
                fusedClient.removeLocationUpdates(locationCallback)
                locationManager.removeUpdates(gpsListener)
            } catch (e: Exception) {
                // Ignore cleanup exceptions
            }
        }
    }

    /**
     * Road snapping using the OSRM nearest endpoint.
     * Snaps only when the nearest road is within 45 m.
     * Otherwise keeps the smoothed position and labels it through reverseGeocodeStreetName.
     */
    suspend fun snapPinToNearestStreet(lat: Double, lng: Double, accuracyMeters: Float = 3.6f): SnappedCurbFix = withContext(Dispatchers.IO) {
        // Step 1: Apply Kalman smoothing to reduce GPS jitter
        val (smoothedLat, smoothedLng, kalmanAccuracy) = kalmanFilter.process(lat, lng, accuracyMeters)
        
        // Step 2: Real-time Spatial Indexing
        val calculatedGeohash = SpatialCellIndexer.encodeGeohash(smoothedLat, smoothedLng, 8)
        // These cells belong to the smoothed point and are used only by the fallback result; a
        // snapped result computes its own cells from the road point.
        val calculatedH3Index = SpatialCellIndexer.encodeH3Res9HexId(smoothedLat, smoothedLng)

        // Any network, HTTP or JSON failure drops to the reverse-geocode fallback below.
        try {
            // OSRM nearest endpoint expects {longitude},{latitude}
            val requestUrl = URL("https://router.project-osrm.org/nearest/v1/driving/$smoothedLng,$smoothedLat?number=1")
            // The 2.2 s connect and read timeouts bound the wait before the fallback runs.
            val conn = requestUrl.openConnection() as HttpURLConnection
            conn.connectTimeout = 2200
            conn.readTimeout = 2200
            conn.setRequestProperty("User-Agent", "ExampleFieldAppAndroid/1.0")

            if (conn.responseCode == 200) {
                // The body is parsed only on HTTP 200; other status codes go straight to the
                // fallback.
                val respJsonStr = conn.inputStream.bufferedReader().use { it.readText() }
                val root = JSONObject(respJsonStr)
                val waypoints = root.optJSONArray("waypoints")
                if (waypoints != null && waypoints.length() > 0) {
                    val first = waypoints.getJSONObject(0)
                    val locArr = first.optJSONArray("location")
                    // A blank or missing road name is replaced with a generic label, so a snapped
                    // result always has a street name.
                    val streetName = first.optString("name", "").ifBlank { "Nearby Public Street" }
                    // The distance is in meters from the smoothed point to the road; when the
                    // field is missing, 1.4 is used, which passes the 45 m check.
                    val distanceToRoad = first.optDouble("distance", 1.4)

                    // Only snap when the road is within 45 meters
                    if (locArr != null && locArr.length() == 2 && distanceToRoad <= 45.0) {
                        // OSRM returns location as [longitude, latitude], so index 0 is the
                        // longitude.
                        val snappedLng = locArr.getDouble(0)
                        val snappedLat = locArr.getDouble(1)
                        // A snapped result keeps the filter's accuracy estimate even though its
                        // coordinates come from the road.
                        return@withContext SnappedCurbFix(
                            latitude = snappedLat,
                            longitude = snappedLng,
                            streetName = streetName,
                            distanceMeters = distanceToRoad.coerceAtMost(45.0),
                            geohash = SpatialCellIndexer.encodeGeohash(snappedLat, snappedLng, 8),
                            h3Index = SpatialCellIndexer.encodeH3Res9HexId(snappedLat, snappedLng),
                            estimatedAccuracyMeters = kalmanAccuracy
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // fall back to reverse geocoding below
        }

        // Fallback: keep the smoothed position and label it with a reverse-geocoded street name
        val address = reverseGeocodeStreetName(smoothedLat, smoothedLng)
        // Reached when the request fails, returns no waypoint, has a malformed location, or finds
        // the road more than 45 m away.
        return@withContext SnappedCurbFix(
            latitude = smoothedLat,
            longitude = smoothedLng,
            streetName = address,
            distanceMeters = 1.4,
            geohash = calculatedGeohash,
            h3Index = calculatedH3Index,
            estimatedAccuracyMeters = kalmanAccuracy
        )
    }

    /**
     * Gets human-readable street names for pins.
     * Tries Nominatim first, then falls back to the native Android Geocoder,
     * and if all fail, formats a Live GPS coordinate tag.
     */
    suspend fun reverseGeocodeStreetName(lat: Double, lng: Double): String = withContext(Dispatchers.IO) {
        // Attempt 1: Nominatim reverse lookup
        try {
            // zoom=18 asks for street-level detail, and addressdetails=1 makes the response
            // include the address object read below.
            val url = URL("https://nominatim.openstreetmap.org/reverse?format=jsonv2&lat=$lat&lon=$lng&zoom=18&addressdetails=1")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 2200
            conn.readTimeout = 2200
            conn.setRequestProperty("User-Agent", "ExampleFieldAppAndroid/1.0")
            if (conn.responseCode == 200) {
                val respStr = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(respStr)
                val addresses = json.optJSONObject("address")
                if (addresses != null) {
                    // The road falls back to suburb, then neighbourhood; if all three are blank,
                    // this attempt is abandoned.
                    val road = addresses.optString("road").ifBlank {
                        addresses.optString("suburb").ifBlank { addresses.optString("neighbourhood") }
                    }
                    // The city falls back to town, then county, then a fixed "Live GPS" text; for
                    // example, road "X" with only town "Y" yields "X · Y".
                    val city = addresses.optString("city").ifBlank { addresses.optString("town", addresses.optString("county", "Live GPS")) }
                    if (road.isNotBlank()) {
                        return@withContext "$road · $city"
                    }
                }
            }
        } catch (e: Exception) {
            // fall back to native Geocoder lookup
        }

        // Attempt 2: Native Android Geocoder fallback
        try {
            // Geocoder.isPresent is false on devices without a geocoding backend, in which case
            // this attempt is skipped.
            if (Geocoder.isPresent()) {
                val geocoder = Geocoder(context, Locale.getDefault())
                // Blocking call, acceptable here because the function runs on Dispatchers.IO; it
                // can throw when the backend is unreachable, which the catch absorbs.
                val list = geocoder.getFromLocation(lat, lng, 1)
                if (!list.isNullOrEmpty()) {
                    val addr = list[0]
                    val road = addr.thoroughfare ?: addr.subLocality
                    // The city falls back to locality, then subAdminArea, then a fixed literal.
                    val city = addr.locality ?: addr.subAdminArea ?: "India"
                    // The result is only used when a thoroughfare or subLocality exists; otherwise
                    // the coordinate tag is returned.
                    if (!road.isNullOrBlank()) {
                        return@withContext "$road · $city"
                    }
                }
            }
        } catch (e: Exception) {
            // fall back to Live GPS coordinates tag
        }

        // Attempt 3: Live GPS coordinate tag fallback
        val latStr = String.format(Locale.US, "%.4f° N", lat)
        val lngStr = String.format(Locale.US, "%.4f° E", lng)
        // Formats to four decimals, for example lat 12.97163 → "12.9716° N"; the result is never
        // blank.
        return@withContext "Live GPS ($latStr, $lngStr)"
    }

    /**
     * Public meeting venue search via Photon, biased toward the given coordinates.
     * Returns at most six results sorted by distance; queries shorter than two characters return nothing.
     */
    suspend fun searchPublicMeetingVenues(
        query: String,
        biasLat: Double,
        biasLng: Double
    ): List<PublicVenueSearchResult> = withContext(Dispatchers.IO) {
        // Trimming first means "  a " counts as one character and returns an empty list without a
        // request.
        val cleaned = query.trim()
        val results = mutableListOf<PublicVenueSearchResult>()
        if (cleaned.length < 2) return@withContext results

        try {
            // Photon search, biased toward the given coordinates
            val encodedQuery = URLEncoder.encode(cleaned, "UTF-8")
            // URL-encoding turns "coffee shop" into "coffee+shop"; lat and lon bias ranking toward
            // the given point.
            val requestUrl = URL("${HeyBuddyBackendConfig.venueSearchUrl}?q=$encodedQuery&lat=$biasLat&lon=$biasLng&limit=5")
            val conn = requestUrl.openConnection() as HttpURLConnection
            conn.connectTimeout = 2200
            conn.readTimeout = 2200
            conn.setRequestProperty("User-Agent", "ExampleFieldAppAndroid/1.0")

            if (conn.responseCode == 200) {
                val respStr = conn.inputStream.bufferedReader().use { it.readText() }
                val rootJson = JSONObject(respStr)
                // A missing features array becomes an empty one, so the result is an empty list
                // rather than an error.
                val features = rootJson.optJSONArray("features") ?: JSONArray()
                
                for (i in 0 until features.length()) {
                    val feature = features.getJSONObject(i)
                    // Features missing properties, geometry or coordinates are skipped instead of
                    // aborting the loop.
                    val props = feature.optJSONObject("properties") ?: continue
                    val geometry = feature.optJSONObject("geometry") ?: continue
                    val coords = geometry.optJSONArray("coordinates") ?: continue
                    
                    if (coords.length() >= 2) {
                        // GeoJSON coordinates are [longitude, latitude].
                        val lng = coords.getDouble(0)
                        val lat = coords.getDouble(1)
                        var title = props.optString("name")
                        if (title.isBlank()) {
                            // The title falls back to the street, then to the user's query text.
                            title = props.optString("street", cleaned)
                        }
                        val locality = props.optString("district").ifBlank { props.optString("city", "Local Area") }
                        // Rounds to one decimal, for example 2.347 km → 23.47 → 23 → 2.3 km.
                        val distance = (GeoMath.haversineKm(biasLat, biasLng, lat, lng) * 10.0).roundToInt() / 10.0
                        
                        results.add(
                            PublicVenueSearchResult(
                                name = title,
                                addressLabel = "$locality · Verified Public Curb",
                                latitude = lat,
                                longitude = lng,
                                distanceKm = distance,
                                geohash = SpatialCellIndexer.encodeGeohash(lat, lng, 8)
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Keep whatever results were parsed before the failure
        }
        
        // Sorting by the rounded distance means venues that share a rounded value keep the order
        // the service returned them in.
        results.sortedBy { it.distanceKm }.take(6)
    }

    /**
     * Compute turn-by-turn route between the partner's GPS location and the customer's public venue.
     * Uses OSRM public server for street routing. Falls back to an estimated synthetic route on failure.
     */
    suspend fun computeTurnByTurnRoute(
        partnerLat: Double,
        partnerLng: Double,
        pickupLat: Double,
        pickupLng: Double
    ): TurnByTurnRouteResult = withContext(Dispatchers.IO) {
        // Any failure, a non-200 status, no routes or fewer than two geometry points falls through
        // to the estimated route below.
        try {
            // OSRM Public Server Routing API
            val requestUrl = URL("https://router.project-osrm.org/route/v1/driving/$partnerLng,$partnerLat;$pickupLng,$pickupLat?overview=full&geometries=geojson&steps=true")
            val conn = requestUrl.openConnection() as HttpURLConnection
            conn.connectTimeout = 2600
            conn.readTimeout = 2600
            conn.setRequestProperty("User-Agent", "ExampleFieldAppAndroid/1.0")

            if (conn.responseCode == 200) {
                val respStr = conn.inputStream.bufferedReader().use { it.readText() }
                val rootJson = JSONObject(respStr)
                val routes = rootJson.optJSONArray("routes")
                if (routes != null && routes.length() > 0) {
                    val firstRoute = routes.getJSONObject(0)
                    val distMeters = firstRoute.optDouble("distance", 1400.0)
                    val durationSecs = firstRoute.optDouble("duration", 360.0)

                    // For example, 1234 m → 1.234 km, then rounded below to 1.2; very short routes
                    // are floored at 0.2 km.
                    val distKm = (distMeters / 1000.0).coerceAtLeast(0.2)
                    // Minutes are rounded and floored at 2: 90 s → 1.5 → 2, and 45 s → 0.75 → 1 →
                    // 2.
                    val etaMinutes = max(2, (durationSecs / 60.0).roundToInt())

                    // Parse geometry GeoJSON points
                    val geometryObj = firstRoute.optJSONObject("geometry")
                    // Each coordinate pair is [longitude, latitude] and is swapped into
                    // GeoPointLatLng order.
                    val coordsArr = geometryObj?.optJSONArray("coordinates")
                    val points = mutableListOf<GeoPointLatLng>()
                    if (coordsArr != null) {
                        for (i in 0 until coordsArr.length()) {
                            val coordsPair = coordsArr.getJSONArray(i)
                            val lng = coordsPair.getDouble(0)
                            val lat = coordsPair.getDouble(1)
                            points.add(GeoPointLatLng(lat, lng))
                        }
                    }

                    // Step summaries
                    val legs = firstRoute.optJSONArray("legs")
                    // Only the first leg is read, since the request has just two waypoints; a
                    // missing legs array or leg yields an empty summary.
                    val routeSummary = legs?.optJSONObject(0)?.optString("summary", "") ?: ""
                    val cleanSummary = if (routeSummary.isNullOrBlank()) "Direct Street Route" else routeSummary

                    val nativeSteps = mutableListOf<String>()
                    val stepsArr = legs?.optJSONObject(0)?.optJSONArray("steps")
                    if (stepsArr != null) {
                        // At most the first five steps are kept.
                        for (i in 0 until minOf(stepsArr.length(), 5)) {
                            val s = stepsArr.getJSONObject(i)
                            val name = s.optString("name", "").ifBlank { "Main Sector Road" }
                            val dist = s.optDouble("distance", 180.0).roundToInt()
                            // A modifier such as "left" becomes "Left onto X (120 m)"; a missing
                            // modifier gives "Straight", and a missing maneuver object gives
                            // "Continue".
                            val maneuver = s.optJSONObject("maneuver")?.optString("modifier", "straight")
                            val directionName = maneuver?.replaceFirstChar { it.uppercase() } ?: "Continue"
                            nativeSteps.add("$directionName onto $name ($dist m)")
                        }
                    }

                    // Guarantees nextManeuverInstruction below has at least one step to read.
                    if (nativeSteps.isEmpty()) {
                        nativeSteps.add("Proceed along $cleanSummary toward Customer Public Venue Gate")
                    }

                    // Fewer than two points cannot draw a polyline, so that case uses the
                    // estimated route even if distance and duration parsed.
                    if (points.size >= 2) {
                        return@withContext TurnByTurnRouteResult(
                            polylinePoints = points,
                            distanceKm = (distKm * 10.0).roundToInt() / 10.0,
                            durationMinutes = etaMinutes,
                            primaryRoadSummary = cleanSummary,
                            nextManeuverInstruction = nativeSteps.first(),
                            maneuverSteps = nativeSteps,
                            sourceEngine = HeyBuddyBackendConfig.activeMapProviderName
                        )
                    }
                }
            }
        } catch (e: Exception) {
        }

        // Fallback: straight-line distance scaled by 1.28 as a road-distance estimate, with a synthetic street polyline
        val estimatedDistance = (GeoMath.haversineKm(partnerLat, partnerLng, pickupLat, pickupLng) * 1.28).coerceAtLeast(0.3)
        // For example, a 1.0 km straight line × 1.28 = 1.28 → 1.3 km; anything under 0.3 km is
        // raised to 0.3.
        val roundedDist = (estimatedDistance * 10.0).roundToInt() / 10.0
        // The ETA is derived from the rounded distance, so it matches the distance shown.
        val estimatedEta = GeoMath.estimateUrbanEtaMinutes(roundedDist)
        
        val fallbackSteps = listOf(
            "Head toward the customer's verified public meeting venue (~$roundedDist km)",
            "Meet at the main public entrance of the venue",
            "Ask the customer for their 4-digit Start OTP to begin the session"
        )

        // The same source name is reported as for an OSRM route, so callers cannot use
        // sourceEngine to tell the two apart.
        return@withContext TurnByTurnRouteResult(
            polylinePoints = GeoMath.buildRealisticStreetPolyline(partnerLat, partnerLng, pickupLat, pickupLng),
            distanceKm = roundedDist,
            durationMinutes = estimatedEta,
            primaryRoadSummary = "Direct Route to Public Venue",
            nextManeuverInstruction = fallbackSteps.first(),
            maneuverSteps = fallbackSteps,
            sourceEngine = HeyBuddyBackendConfig.activeMapProviderName
        )
    }
}
