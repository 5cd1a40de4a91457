/*
 * Talks to a cloud backend whose base URL comes from HeyBuddyBackendConfig.apiBaseUrl. It makes a
 * GET health check and two JSON POSTs: one for a partner's duty status and one for a booking's
 * status. Each suspend function moves to Dispatchers.IO, opens a new HttpURLConnection, and wraps
 * the work in runCatching. Network errors, timeouts and rejected status codes therefore come back
 * as a failed Result instead of being thrown. Nothing is shared between calls except the log tag,
 * so they need no set order.
 */
package com.example.data.remote

import android.util.Log
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Lightweight Partner App <-> Cloud backend bridge. */
object PartnerCloudBridge {
    private const val TAG = "PartnerCloudBridge"

    /**
     * Only HTTP 200 counts as healthy, and the raw body text becomes the success value; any other
     * code, even 204, becomes a failure that carries the code.
     */
    suspend fun checkCloudHealth(): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val conn = URL("${HeyBuddyBackendConfig.apiBaseUrl}/health").openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 4000
            conn.readTimeout = 4000
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "HeyBuddy-Partner-Android/1.0")
            try {
                // Reading responseCode is what sends the request, so connect or read timeouts of 4
                // seconds surface here as exceptions.
                val code = conn.responseCode
                if (code == HttpURLConnection.HTTP_OK) {
                    val resp = conn.inputStream.bufferedReader().readText()
                    Log.i(TAG, "Cloud Backend Healthy: $resp")
                    resp
                } else {
                    throw IllegalStateException("Cloud responded with HTTP $code")
                }
            } finally {
                // disconnect runs on both the success and the failure path, so no connection
                // outlives the call.
                conn.disconnect()
            }
        }
    }

    /**
     * Syncs the partner's duty/online status and GPS coordinates to the cloud backend.
     */
    suspend fun syncDutyStatus(partnerId: String, partnerName: String, isOnline: Boolean, hourlyRate: Long, lat: Double = 0.0, lng: Double = 0.0): Result<Unit> = withContext(Dispatchers.IO) {
        // The JSON body is built inside try, so the connection is still closed even if building it
        // fails.
        runCatching {
            val conn = URL("${HeyBuddyBackendConfig.apiBaseUrl}/admin/partners/duty").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "HeyBuddy-Partner-Android/1.0")
            try {
                val body = JSONObject().apply {
                    put("partner_id", partnerId)
                    put("partner_name", partnerName)
                    put("hourly_rate", hourlyRate)
                    put("is_online", isOnline)
                    // duty_status repeats is_online as a string: true gives "ONLINE", false gives
                    // "OFFLINE".
                    put("duty_status", if (isOnline) "ONLINE" else "OFFLINE")
                    // Coordinates are sent only when both are non-zero; if either is 0.0, such as
                    // the defaults or lat 0.0 with lng 12.5, neither field is sent.
                    if (lat != 0.0 && lng != 0.0) {
                        put("latitude", lat)
                        put("longitude", lng)
                    }
                }

                // Closing the writer through use flushes the buffered JSON before responseCode is
                // read, so the server gets the whole body.
                OutputStreamWriter(conn.outputStream).use { writer ->
                    writer.write(body.toString())
                }

                val responseCode = conn.responseCode
                // Any code outside 200..299, such as 404, makes check throw IllegalStateException,
                // which runCatching turns into a failed Result.
                check(responseCode in 200..299) { "Cloud responded with HTTP $responseCode" }
                Log.i(TAG, "Partner duty synced to cloud backend: HTTP $responseCode")
                Unit
            } finally {
                conn.disconnect()
            }
        }
    }

    /**
     * Sends the booking status to the cloud backend.
     */
    suspend fun syncBookingStatusToCloud(bookingId: String, status: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val conn = URL("${HeyBuddyBackendConfig.apiBaseUrl}/admin/bookings/status").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "HeyBuddy-Partner-Android/1.0")
            try {
                val body = JSONObject().apply {
                    put("booking_id", bookingId)
                    // status is sent exactly as given, with no validation against a fixed set of
                    // values.
                    put("status", status)
                }

                OutputStreamWriter(conn.outputStream).use { writer ->
                    writer.write(body.toString())
                }

                val responseCode = conn.responseCode
                check(responseCode in 200..299) { "Cloud responded with HTTP $responseCode" }
                Log.i(TAG, "Partner booking status $status synced to cloud: HTTP $responseCode")
                Unit
            } finally {
                conn.disconnect()
            }
        }
    }
}
