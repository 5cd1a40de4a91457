/*
 * Turns a position into two spatial cell ids. encodeGeohash repeatedly halves the longitude and
 * latitude ranges in turn and packs each group of five choices into one base-32 character, up to
 * the requested length. encodeH3Res9HexId asks the H3 library for the resolution-9 cell address.
 * The only state is the lazily created H3Core.
 */
package com.example.location

import com.uber.h3core.H3Core

/**
 * Spatial cell ids for a position: a base-32 geohash and the H3 resolution-9 hexagon.
 */
object SpatialCellIndexer {
    private const val GEOHASH_BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz"

    /**
     * Created on the first H3 call only, so code that uses only geohashes never loads the library.
     */
    private val h3 by lazy { H3Core.newInstance() }

    fun encodeGeohash(lat: Double, lng: Double, precision: Int): String {
        var latRange = -90.0 to 90.0
        var lngRange = -180.0 to 180.0
        val hash = StringBuilder()
        var bits = 0
        var bitCount = 0
        var evenBit = true
        // A precision of zero or less returns an empty string. Each character takes five halvings;
        // for example, precision 6 takes 30, 15 on longitude and 15 on latitude.
        while (hash.length < precision) {
            // Even bits halve the longitude range, odd bits the latitude range.
            if (evenBit) {
                val mid = (lngRange.first + lngRange.second) / 2
                bits = bits shl 1
                // A point exactly on the midpoint goes to the upper half and sets the bit to 1.
                // The latitude branch below does the same.
                if (lng >= mid) {
                    bits = bits or 1
                    lngRange = mid to lngRange.second
                } else {
                    lngRange = lngRange.first to mid
                }
            } else {
                val mid = (latRange.first + latRange.second) / 2
                bits = bits shl 1
                if (lat >= mid) {
                    bits = bits or 1
                    latRange = mid to latRange.second
                } else {
                    latRange = latRange.first to mid
                }
            }
            evenBit = !evenBit
            if (++bitCount == 5) {
                // The five collected bits give an index from 0 to 31 into the alphabet. The bits
                // and count are then reset for the next character.
                hash.append(GEOHASH_BASE32[bits])
                bits = 0
                bitCount = 0
            }
        }
        return hash.toString()
    }

    fun encodeH3Res9HexId(lat: Double, lng: Double): String = h3.latLngToCellAddress(lat, lng, 9)
}
