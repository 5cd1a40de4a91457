package com.example.data.repository

import android.content.Context
import com.example.R
import com.example.data.model.ChatMessage
import com.example.data.model.PartnerBooking
import com.example.data.model.PartnerPayout
import com.example.data.model.PartnerProfile
import com.example.data.model.SafetyIncident
import com.google.android.gms.tasks.Task
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.snapshots
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class HeyBuddyPartnerRepository(private val db: FirebaseFirestore) {

    constructor(context: Context) : this(
        FirebaseFirestore.getInstance(context.applicationContext.getString(R.string.firestore_database_id))
    )

    private val auth: FirebaseAuth get() = Firebase.auth

    private fun requireUserId(): String = auth.currentUser?.uid
        ?: error("Buddy Partner must be signed in with Google before accessing Firestore.")

    /**
     * Resolves the Firestore host at most once. If it can't be resolved, the app enters offline
     * cache mode for the rest of the process and the Firestore network is disabled.
     */
    suspend fun ensureNetworkOrOfflineCacheMode() {
        if (networkChecked.getAndSet(true)) return
        withContext(Dispatchers.IO) {
            val reachable = try {
                InetAddress.getByName("firestore.googleapis.com")
                true
            } catch (e: Exception) {
                false
            }
            if (!reachable) {
                isOfflineCacheMode.set(true)
                // Best-effort: a failure to disable the network is ignored.
                try {
                    db.disableNetwork().await()
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Awaits a Firestore write task with a timeout so a hanging connection never blocks the
     * caller. Returns the task result, or null when the timeout elapsed first.
     */
    private suspend fun <T> awaitFirestoreWrite(task: Task<T>, timeoutMs: Long = 3_500L): T? =
        // Offline cache mode: don't make the caller wait out a network timeout on every action.
        if (isOfflineCacheMode.get()) {
            withTimeoutOrNull(300L) { task.await() }
        } else {
            withTimeoutOrNull(timeoutMs) { task.await() }
        }

    fun observePartnerProfile(userId: String): Flow<PartnerProfile> = flow {
        val cached = loadCachedPartnerProfilePreferences()
        emit(cached.profile(userId))
        db.collection("partner_profiles").contentSnapshotsLocalFirst()
            .map { snapshot ->
                val firestoreProfile = snapshot.documents.mapNotNull { it.toPartnerProfileOrNull() }
                    .firstOrNull { it.userId == userId }
                    ?: PartnerProfile()
                // Cached preferences are merged over the Firestore profile.
                firestoreProfile.mergeWithCachedPartnerProfilePreferences(cached)
            }
            .catch { emit(cached.profile(userId)) }
            .collect { emit(it) }
    }

    fun observePartnerBookings(userId: String): Flow<List<PartnerBooking>> = flow {
        // Cache-first: the partner's local bookings are emitted before the Firestore snapshots.
        emit(loadCachedPartnerBookings(userId))
        db.collection("partner_bookings").contentSnapshotsLocalFirst()
            .map { it.documents.mapNotNull { document -> document.toPartnerBookingOrNull() }.filter { booking -> booking.partnerId == userId } }
            .catch { emit(loadCachedPartnerBookings(userId)) }
            .collect { emit(it) }
    }

    /**
     * Cross-app dispatch pool: bookings from the shared `dispatch_bookings` collection.
     */
    fun observeCrossAppDispatchPool(): Flow<List<PartnerBooking>> = flow {
        emitAll(
            db.collection("dispatch_bookings")
                .snapshots()
                .map { it.partnerBookingsFrom() }
                .catch { cause -> crossAppDispatchFailure(cause) }
        )
    }

    /**
     * Online buddy directory: entries from the shared `buddy_directory` collection.
     */
    fun observeOnlineBuddyDirectory(): Flow<List<PartnerProfile>> = flow {
        emitAll(
            db.collection("buddy_directory")
                .snapshots()
                .map { it.partnerProfilesFrom() }
                .catch { cause -> directoryFailure(cause) }
        )
    }

    fun observeSessionMessages(userId: String): Flow<List<ChatMessage>> = flow {
        emit(loadCachedSessionMessages())
        db.collection("session_messages").contentSnapshotsLocalFirst()
            .map { it.documents.mapNotNull { document -> document.toChatMessageOrNull() }.sortedBy { message -> message.timestamp } }
            .catch { emit(loadCachedSessionMessages()) }
            .collect { emit(it) }
    }

    fun observeSafetyIncidents(userId: String): Flow<List<SafetyIncident>> = flow {
        emit(emptyList())
        db.collection("safety_incidents").contentSnapshotsLocalFirst()
            .map { it.documents.mapNotNull { document -> document.toSafetyIncidentOrNull() }.sortedByDescending { incident -> incident.timestamp } }
            .catch { emit(emptyList()) }
            .collect { emit(it) }
    }

    fun observePartnerPayouts(userId: String): Flow<List<PartnerPayout>> = flow {
        emit(emptyList())
        db.collection("payout_history").contentSnapshotsLocalFirst()
            .map { it.documents.mapNotNull { document -> document.toPartnerPayoutOrNull() }.sortedByDescending { payout -> payout.timestamp } }
            .catch { emit(emptyList()) }
            .collect { emit(it) }
    }

    companion object {
        // Guards the reachability probe so it runs only once per process.
        private val networkChecked = AtomicBoolean(false)

        // Set once the Firestore host could not be resolved; writes then wait only briefly.
        private val isOfflineCacheMode = AtomicBoolean(false)
    }
}
