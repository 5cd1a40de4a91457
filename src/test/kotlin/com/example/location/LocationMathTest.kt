/*
 * Plain JVM checks of the location maths. They compare geohash and H3 cell encoding with known
 * reference cells, and also test haversine distance, urban ETA, the street polyline's endpoints,
 * and how the GPS Kalman filter smooths fixes.
 */
package com.example.location

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LocationMathTest {
    @Test
    fun cellIdsMatchTheGeohashAndH3References() {
        assertEquals("u4pruydqqvj", SpatialCellIndexer.encodeGeohash(57.64911, 10.40744, 11))
        assertEquals("8928308280fffff", SpatialCellIndexer.encodeH3Res9HexId(37.775938728915946, -122.41795063018799))
    }

    @Test
    fun distancesEtaAndStreetPolyline() {
        // One degree of latitude at the equator is about 111.19 km, checked within 0.01 km.
        assertEquals(111.19, GeoMath.haversineKm(0.0, 0.0, 1.0, 0.0), 0.01)
        assertEquals(2, GeoMath.estimateUrbanEtaMinutes(0.1))
        assertEquals(30, GeoMath.estimateUrbanEtaMinutes(10.0))
        val path = GeoMath.buildRealisticStreetPolyline(18.50, 73.80, 18.52, 73.84)
        assertEquals(GeoPointLatLng(18.50, 73.80), path.first())
        assertEquals(GeoPointLatLng(18.52, 73.84), path.last())
    }

    @Test
    fun kalmanFilterPullsTowardAccurateFixesAndShrinksItsError() {
        val filter = GpsKalmanFilter()
        // The first fix is taken as it is, with its accuracy as the error. An equally accurate
        // second fix pulls the estimate between the two and lowers the error.
        val (lat0, _, error0) = filter.process(18.5, 73.8, 20f)
        assertEquals(18.5, lat0, 0.0)
        assertEquals(20f, error0, 0.01f)
        val (lat1, _, error1) = filter.process(18.6, 73.8, 20f)
        assertTrue(lat1 > 18.5 && lat1 < 18.6)
        assertTrue(error1 < error0)
    }
}
