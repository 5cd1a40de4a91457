/*
 * Keeps the signed-in partner's Firestore data. The profile lives in users/{uid}, and bookings,
 * messages, incidents and payouts live in subcollections under it. Bookings are copied to the
 * shared dispatch_bookings collection, and the profile to buddy_directory while the partner is
 * online. Writes go through awaitFirestoreWrite, which waits only a bounded time, and that time
 * becomes much shorter once ensureNetworkOrOfflineCacheMode has found the host unreachable and set
 * the process-wide flag in the companion. Most writers run inside runCatching, pass
 * non-cancellation errors to handleFirestoreError and rethrow them, so the caller sees a failed
 * Result.
 */
package com.example.data.repository

import android.content.Context
import com.example.R
import com.example.data.model.ChatMessage
import com.example.data.model.PartnerBooking
import com.example.data.model.PartnerCatalog
import com.example.data.model.PartnerPayout
import com.example.data.model.PartnerProfile
import com.example.data.model.SafetyIncident
import com.example.data.remote.OperationType
import com.example.data.remote.PartnerCloudBridge
import com.example.data.remote.handleFirestoreError
import com.google.android.gms.tasks.Task
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.auth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import com.google.firebase.firestore.snapshots
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Holds no per-instance state besides db, so every instance shares the companion's network flags.
 * db is internal because the flow helpers are handed this repository and read it from there.
 */
class HeyBuddyPartnerRepository(internal val db: FirebaseFirestore) {

    /**
     * Reads the database id from a string resource through the application context, so the Context
     * passed in is used only here and is not kept.
     */
    constructor(context: Context) : this(
        FirebaseFirestore.getInstance(context.applicationContext.getString(R.string.firestore_database_id))
    )

    /**
     * A getter rather than a stored value, so each use reads Firebase.auth again and sees whoever
     * is signed in at that moment.
     */
    private val auth: FirebaseAuth get() = Firebase.auth

    /**
     * error() throws IllegalStateException. Every caller here runs inside runCatching, so a
     * signed-out user gets a failed Result before any Firestore call is made.
     */
    private fun requireUserId(): String = auth.currentUser?.uid
        ?: error("Buddy Partner must be signed in with Google before accessing Firestore.")

    /**
     * Resolves the Firestore host at most once. If it can't be resolved, the app enters offline
     * cache mode for the rest of the process and the Firestore network is disabled.
     */
    suspend fun ensureNetworkOrOfflineCacheMode() {
        // Only the first caller in the process does the probe. A concurrent second caller returns
        // at once, possibly before the probe has finished and before offline mode has been
        // decided.
        if (networkChecked.getAndSet(true)) return
        withContext(Dispatchers.IO) {
            val reachable = try {
                // Only a DNS lookup is done here, with no connection attempt. Any exception, not
                // just an unknown host, counts as unreachable.
                InetAddress.getByName("firestore.googleapis.com")
                true
            } catch (e: Exception) {
                false
            }
            if (!reachable) {
                // The flag is set before the network is disabled, so writes use the short wait
                // even if disabling fails. Nothing clears the flag for the rest of the process.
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
            // A timeout cancels only the wait, not the Task, so the write stays queued in
            // Firestore's local cache and the caller gets null after 300 ms.
            withTimeoutOrNull(300L) { task.await() }
        } else {
            // Callers in this class discard the return value, so a write that times out is treated
            // the same as one that succeeded.
            withTimeoutOrNull(timeoutMs) { task.await() }
        }

    /**
     * Each observe function is a cold flow, so every new collector runs its emit helper again from
     * the start.
     */
    fun observePartnerProfile(userId: String): Flow<PartnerProfile?> = flow {
        emitPartnerProfile(this, userId)
    }

    fun observePartnerBookings(userId: String): Flow<List<PartnerBooking>> = flow {
        // The collect block is built with this repository, which gives it access to db, and it is
        // then invoked with the flow's collector.
        PartnerBookingsCollectBlock(userId, this@HeyBuddyPartnerRepository)(this)
    }

    /**
     * Cross-app dispatch pool: bookings from the shared `dispatch_bookings` collection.
     */
    fun observeCrossAppDispatchPool(): Flow<List<PartnerBooking>> = flow {
        // The catch operator sees only errors from upstream: snapshots and toSortedBookings.
        // Errors thrown by the downstream collector are not routed to emitCrossAppDispatchFailure.
        emitAll(
            db.collection("dispatch_bookings")
                .snapshots()
                .toSortedBookings()
                .catch { cause -> emitCrossAppDispatchFailure(cause) }
        )
    }

    /**
     * Online buddy directory: entries from the shared `buddy_directory` collection.
     */
    fun observeOnlineBuddyDirectory(): Flow<List<PartnerProfile>> = flow {
        // The raw snapshot flow of buddy_directory is wrapped and then mapped to profiles.
        // Upstream failures go to emitOnlineBuddyFailure instead of ending the flow with an
        // exception.
        emitAll(
            OnlineBuddyDirectoryFlow(db.collection("buddy_directory").snapshots())
                .catch { cause -> emitOnlineBuddyFailure(cause) }
        )
    }

    /**
     * Like the other observers, this one delegates to a helper that receives the userId and the
     * repository or collector.
     */
    fun observeSessionMessages(userId: String): Flow<List<ChatMessage>> = flow {
        emitSessionMessages(userId, this@HeyBuddyPartnerRepository)
    }

    fun observeSafetyIncidents(userId: String): Flow<List<SafetyIncident>> = flow {
        emitSafetyIncidents(this, userId)
    }

    fun observePartnerPayouts(userId: String): Flow<List<PartnerPayout>> = flow {
        emitPartnerPayouts(this@HeyBuddyPartnerRepository, userId)
    }

    /**
     * Writes every profile field, so a set replaces the whole document and an update overwrites
     * each listed field, even ones the caller did not change. updatedAt is always a server
     * timestamp.
     */
    private fun buildProfilePayload(
        id: String,
        partner: PartnerProfile,
        includeCreatedAt: Boolean
    ): Map<String, Any?> {
        val payload = mutableMapOf<String, Any?>(
            "userId" to id,
            "displayName" to partner.displayName,
            "email" to partner.email,
            "phone" to partner.phone,
            "city" to partner.city,
            "bio" to partner.bio,
            "hourlyRateInr" to partner.hourlyRateInr,
            "isOnline" to partner.isOnline,
            "kycStatus" to partner.kycStatus,
            "aadhaarVerified" to partner.aadhaarVerified,
            "policeVerified" to partner.policeVerified,
            "listeningCertified" to partner.listeningCertified,
            "upiVpa" to partner.upiVpa,
            "walletBalanceInr" to partner.walletBalanceInr,
            "totalEarnedInr" to partner.totalEarnedInr,
            "completedSessions" to partner.completedSessions,
            "rating" to partner.rating,
            "latitude" to partner.latitude,
            "longitude" to partner.longitude,
            "geohashCell" to partner.geohashCell,
            "h3HexCellId" to partner.h3HexCellId,
            "activeServices" to partner.activeServices,
            "languages" to partner.languages,
            "preferredShift" to partner.preferredShift,
            "serviceModeFilter" to partner.serviceModeFilter,
            "acceptanceRatePct" to partner.acceptanceRatePct,
            "onTimeArrivalPct" to partner.onTimeArrivalPct,
            "updatedAt" to FieldValue.serverTimestamp()
        )
        // createdAt is added only for first writes, so later updates keep the original creation
        // time.
        if (includeCreatedAt) {
            payload["createdAt"] = FieldValue.serverTimestamp()
        }
        return payload
    }

    /**
     * Creates the profile only if no user document is found, forcing the safety and earnings
     * fields to their starting values whatever defaultProfile holds.
     */
    suspend fun ensurePartnerProfileIfAbsent(defaultProfile: PartnerProfile): Result<Unit> = runCatching {
        val userId = requireUserId()
        val docRef = db.collection("users").document(userId)
        try {
            // A read that takes longer than 2.5 s yields null, so existing?.exists() is not true
            // and the default profile is written with set, as for a missing document.
            val existing = withTimeoutOrNull(FETCH_TIMEOUT_MS) {
                docRef.get().await()
            }
            // Returns Unit from runCatching and leaves an existing profile untouched.
            if (existing?.exists() == true) return@runCatching
            // A new profile starts offline, with KYC pending and with zeroed earnings and rating
            val partner = defaultProfile.copy(
                userId = userId,
                isOnline = false,
                kycStatus = "PENDING",
                walletBalanceInr = 0L,
                totalEarnedInr = 0L,
                completedSessions = 0L,
                rating = 0.0
            )
            val writeTask = docRef.set(buildProfilePayload(userId, partner, includeCreatedAt = true))
            // The write result is ignored. A timeout still ends in Result.success.
            awaitFirestoreWrite(writeTask)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The error is reported with the document path, then rethrown so runCatching turns it
            // into a failed Result.
            handleFirestoreError(e, OperationType.WRITE, docRef.path)
            throw e
        }
    }

    // Writes the partner profile to the user document and keeps the buddy directory entry in step
    // with the online flag. Failures on the directory entry don't fail the upsert.
    suspend fun upsertPartnerProfile(profile: PartnerProfile): Result<Unit> = runCatching {
        val uid = requireUserId()
        val userRef = db.collection("users").document(uid)
        val directoryRef = db.collection("buddy_directory").document(uid)

        try {
            // Source.DEFAULT tries the server first and can fall back to the local cache. A
            // timeout gives null, so existing becomes false and the set branch runs.
            val existingUser = withTimeoutOrNull(FETCH_TIMEOUT_MS) { userRef.get(Source.DEFAULT).await() }
            val existing = existingUser != null && existingUser.exists()

            if (existing) {
                // This payload has no createdAt and is reused below for the directory update,
                // keeping both documents' fields the same.
                val payload = buildProfilePayload(uid, profile, includeCreatedAt = false)
                awaitFirestoreWrite(userRef.update(payload))

                try {
                    if (profile.isOnline) {
                        // A shorter 1.5 s wait for the directory read. On a timeout the entry is
                        // written again with set, including createdAt.
                        val existingDirectory = withTimeoutOrNull(1_500L) { directoryRef.get(Source.DEFAULT).await() }
                        if (existingDirectory != null && existingDirectory.exists()) {
                            awaitFirestoreWrite(directoryRef.update(payload))
                        } else {
                            awaitFirestoreWrite(directoryRef.set(buildProfilePayload(uid, profile, includeCreatedAt = true)))
                        }
                    } else {
                        // Going offline removes the directory entry, so only online partners stay
                        // listed.
                        awaitFirestoreWrite(directoryRef.delete())
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Directory sync is best effort.
                }
            } else {
                val payload = buildProfilePayload(uid, profile, includeCreatedAt = true)
                // The branch for a new or unreadable user document creates it with createdAt. The
                // directory is written only if the profile is already online.
                awaitFirestoreWrite(userRef.set(payload))
                if (profile.isOnline) {
                    try {
                        awaitFirestoreWrite(directoryRef.set(payload))
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Directory sync is best effort.
                    }
                }
            }
        } catch (e: Exception) {
            // This catch also sees Exceptions thrown inside the branches above. Cancellation is
            // rethrown without reporting.
            if (e is CancellationException) throw e
            handleFirestoreError(e, OperationType.WRITE, userRef.path)
            throw e
        }
    }

    /**
     * Updates the user's duty status and location, then refreshes or removes the buddy directory
     * entry and syncs the status to the cloud bridge.
     */
    suspend fun updateOnlineDutyStatus(
        isOnline: Boolean,
        latitude: Double,
        longitude: Double,
        geohashCell: String,
        h3HexCellId: String,
        partnerName: String,
        hourlyRateInr: Long,
        profileSnapshot: PartnerProfile?
    ): Result<Unit> = runCatching {
        val userId = requireUserId()
        val userRef = db.collection(USERS_COLLECTION).document(userId)
        val buddyRef = db.collection(BUDDY_DIRECTORY_COLLECTION).document(userId)

        try {
            // One map is used for both the user document and an existing directory entry, so their
            // status, location and updatedAt stay in step.
            val startFields = mapOf(
                "isOnline" to isOnline,
                "latitude" to latitude,
                "longitude" to longitude,
                "geohashCell" to geohashCell,
                "h3HexCellId" to h3HexCellId,
                "updatedAt" to FieldValue.serverTimestamp()
            )

            // update fails on the server when the user document does not exist. That failure
            // reaches the outer catch only if it arrives within the write timeout.
            awaitFirestoreWrite(userRef.update(startFields))

            // Directory failures do not fail the duty-status update.
            try {
                if (isOnline) {
                    val buddySnapshot = withTimeoutOrNull(1_500) {
                        buddyRef.get().await()
                    }
                    // An existing entry gets only the changed fields. A missing entry is rebuilt
                    // from profileSnapshot with the new location. If profileSnapshot is null,
                    // nothing is written.
                    if (buddySnapshot?.exists() == true) {
                        awaitFirestoreWrite(buddyRef.update(startFields))
                    } else if (profileSnapshot != null) {
                        val resolvedProfile = profileSnapshot.copy(
                            userId = userId,
                            isOnline = true,
                            latitude = latitude,
                            longitude = longitude,
                            geohashCell = geohashCell,
                            h3HexCellId = h3HexCellId
                        )
                        awaitFirestoreWrite(buddyRef.set(buildProfilePayload(userId, resolvedProfile, includeCreatedAt = true)))
                    }
                } else {
                    // Going off duty deletes the directory entry. Deleting an entry that does not
                    // exist is not an error in Firestore.
                    awaitFirestoreWrite(buddyRef.delete())
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Ignored.
            }

            // The cloud sync result is ignored.
            runCatching {
                // A blank name falls back to the auth display name, then to the fixed label.
                val resolvedName = partnerName.ifBlank {
                    auth.currentUser?.displayName ?: "HeyBuddy Partner"
                }
                // The call is inside runCatching, so anything it throws is discarded and cannot
                // fail the status update.
                PartnerCloudBridge.syncDutyStatus(
                    partnerId = userId,
                    partnerName = resolvedName,
                    isOnline = isOnline,
                    hourlyRate = hourlyRateInr,
                    lat = latitude,
                    lng = longitude
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.UPDATE, userRef.path)
            throw e
        }
    }

    /**
     * Returns the signed-in account to a fresh state: it clears user subcollections and dispatch
     * copies, removes the directory entry, and rewrites the profile with zeroed values.
     */
    suspend fun resetPartnerAccountToZero(
        displayName: String,
        email: String,
    ): Result<Unit> = runCatching {
        val uid = requireUserId()
        val userRef = db.collection("users").document(uid)
        val directoryRef = db.collection("buddy_directory").document(uid)

        // Cleanup steps are best effort: a failed query or delete does not stop the reset.
        for (subcollection in listOf("bookings", "messages", "chats", "incidents", "safety_incidents", "payouts")) {
            runCatching {
                withTimeoutOrNull(3_500) { userRef.collection(subcollection).get().await() }
                    ?.documents
                    ?.forEach { doc -> runCatching { awaitFirestoreWrite(doc.reference.delete(), 2_000L) } }
            }
        }

        // Dispatch copies are matched on both fields, so a document that holds the uid in both is
        // fetched and deleted twice. The second delete is harmless.
        for (field in listOf("partnerUserId", "userId")) {
            runCatching {
                withTimeoutOrNull(3_000) {
                    db.collection("dispatch_bookings")
                        .whereEqualTo(field, uid)
                        .get()
                        .await()
                }
                    ?.documents
                    ?.forEach { doc -> runCatching { awaitFirestoreWrite(doc.reference.delete(), 2_000L) } }
            }
        }

        runCatching { awaitFirestoreWrite(directoryRef.delete(), 2_500L) }

        // Fields not named here take the constructor defaults of PartnerProfile.
        val cleanProfile = PartnerProfile(
            userId = uid,
            displayName = displayName.ifBlank { "HeyBuddy Partner" },
            email = email,
            bio = "",
            city = "",
            hourlyRateInr = PartnerCatalog.BASE_HOURLY_RATE_INR,
            kycStatus = "PENDING",
            isOnline = false,
            completedSessions = 0L,
            totalEarnedInr = 0L,
            walletBalanceInr = 0L,
            rating = 0.0,
            latitude = 0.0,
            longitude = 0.0,
            languages = "",
            upiVpa = "",
            activeServices = "listening_companion",
            phone = "",
            serviceModeFilter = "ALL",
        )
        // This write is the only step not wrapped, so its failure fails the Result, without a call
        // to handleFirestoreError.
        awaitFirestoreWrite(userRef.set(buildProfilePayload(uid, cleanProfile, includeCreatedAt = true)), 4_000L)

        // The cloud bridge is told the partner is offline at 0.0, 0.0. Its outcome is ignored.
        runCatching {
            PartnerCloudBridge.syncDutyStatus(
                partnerId = uid,
                partnerName = cleanProfile.displayName,
                isOnline = false,
                hourlyRate = cleanProfile.hourlyRateInr,
                lat = 0.0,
                lng = 0.0,
            )
        }
    }

    /**
     * Writes an offer to the user's bookings and to dispatch_bookings under one id, computing the
     * money split first. Returns the id.
     */
    suspend fun createIncomingDispatchOffer(offer: PartnerBooking): Result<String> = runCatching {
        val uid = requireUserId()
        // A blank id is replaced by "hb_" plus the first 12 hex characters of a random UUID with
        // dashes removed, for example hb_3f2a9c0d11be.
        val id = offer.id.ifBlank {
            "hb_" + UUID.randomUUID().toString().replace("-", "").take(12)
        }

        val bookingRef = db.collection("users").document(uid)
            .collection("bookings").document(id)
        val dispatchRef = db.collection("dispatch_bookings").document(id)

        // Durations below 1 count as 1 hour. With a rate of 500 and a duration of 0, hours is 1
        // and gross is 500.
        val hours = offer.durationHours.coerceAtLeast(1L)
        val gross = offer.hourlyRateInr * hours
        val payout = PartnerCatalog.computeNetPartnerPayout(gross)
        // The commission is whatever gross minus the catalog's net payout leaves, so the two
        // always add up to gross.
        val commission = gross - payout

        // The same map goes to both documents, so the private and the dispatch copies start
        // identical.
        val payload: Map<String, Any?> = mapOf(
            "userId" to uid,
            "customerUserId" to offer.customerUserId.ifBlank { uid },
            "partnerUserId" to offer.partnerUserId.ifBlank { uid },
            "partnerName" to offer.partnerName,
            "customerName" to offer.customerName,
            "customerRating" to offer.customerRating,
            "customerPhoneMasked" to offer.customerPhoneMasked,
            "serviceId" to offer.serviceId,
            "serviceTitle" to offer.serviceTitle,
            "bookingMode" to offer.bookingMode,
            "status" to offer.status,
            "pickupVenue" to offer.pickupVenue,
            "pickupLatitude" to offer.pickupLatitude,
            "pickupLongitude" to offer.pickupLongitude,
            "partnerLatitude" to offer.partnerLatitude,
            "partnerLongitude" to offer.partnerLongitude,
            "scheduledDate" to offer.scheduledDate,
            "scheduledTime" to offer.scheduledTime,
            "durationHours" to hours,
            "hourlyRateInr" to offer.hourlyRateInr,
            "grossAmountInr" to gross,
            "buddyPayoutInr" to payout,
            "platformCommissionInr" to commission,
            "startOtp" to offer.startOtp,
            "otpVerified" to offer.otpVerified,
            "customerNotes" to offer.customerNotes,
            "distanceKm" to offer.distanceKm,
            "etaMinutes" to offer.etaMinutes,
            "sessionStartedEpochMs" to offer.sessionStartedEpochMs,
            "elapsedSeconds" to offer.elapsedSeconds,
            "safetyCheckInPassed" to offer.safetyCheckInPassed,
            "customerRatingGiven" to offer.customerRatingGiven,
            "customerFeedbackTags" to offer.customerFeedbackTags,
            "createdAt" to FieldValue.serverTimestamp(),
            "updatedAt" to FieldValue.serverTimestamp()
        )

        try {
            // The user's own booking copy is required: its failure is reported and fails the
            // Result.
            awaitFirestoreWrite(bookingRef.set(payload))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, bookingRef.path)
            throw e
        }

        try {
            // The dispatch copy is best effort, and the id is returned even if only the first
            // write went through.
            awaitFirestoreWrite(dispatchRef.set(payload))
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Failures writing the dispatch copy are ignored.
        }

        id
    }

    /** Update live booking status from partner side */
    suspend fun updateBookingStatus(
        bookingId: String,
        newStatus: String,
        otpVerified: Boolean? = null,
        sessionStartedEpochMs: Long? = null,
        elapsedSeconds: Long? = null,
        safetyCheckInPassed: Boolean? = null,
        distanceKm: Double? = null,
        etaMinutes: Long? = null,
        partnerLatitude: Double? = null,
        partnerLongitude: Double? = null,
        customerRatingGiven: Long? = null,
        customerFeedbackTags: String? = null,
        partnerName: String? = null
    ): Result<Unit> {
        // Patches a booking's status and whichever optional fields are non-null, in the user's
        // copy and in the dispatch copy.
        return runCatching {
            val userId = requireUserId()
            val docRef = db.collection("users").document(userId).collection("bookings").document(bookingId)
            val dispatchDocRef = db.collection("dispatch_bookings").document(bookingId)

            // partnerUserId is always stamped with the caller's uid, so the partner who updates a
            // dispatch booking claims it.
            val updates = mutableMapOf<String, Any>(
                "status" to newStatus,
                "partnerUserId" to userId,
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // Null arguments are skipped, so only the fields the caller passes are changed in
            // Firestore.
            partnerName?.let { updates["partnerName"] = it }
            otpVerified?.let { updates["otpVerified"] = it }
            sessionStartedEpochMs?.let { updates["sessionStartedEpochMs"] = it }
            elapsedSeconds?.let { updates["elapsedSeconds"] = it }
            safetyCheckInPassed?.let { updates["safetyCheckInPassed"] = it }
            distanceKm?.let { updates["distanceKm"] = it }
            etaMinutes?.let { updates["etaMinutes"] = it }
            partnerLatitude?.let { updates["partnerLatitude"] = it }
            partnerLongitude?.let { updates["partnerLongitude"] = it }
            customerRatingGiven?.let { updates["customerRatingGiven"] = it }
            customerFeedbackTags?.let { updates["customerFeedbackTags"] = it }

            try {
                // Unlike the profile reads, this read has no timeout and waits for as long as
                // Firestore takes.
                val snap = docRef.get().await()
                // With no copy under the user, only the dispatch document is updated, and that
                // update fails if it is missing there too.
                if (!snap.exists()) {
                    awaitFirestoreWrite(dispatchDocRef.update(updates))
                } else {
                    awaitFirestoreWrite(docRef.update(updates))
                    // Mirror to the dispatch copy; a failure here is ignored
                    try {
                        awaitFirestoreWrite(dispatchDocRef.update(updates))
                    } catch (e: Exception) {
                    }
                }

                runCatching {
                    // The cloud bridge gets only the id and the new status. Its outcome is
                    // discarded.
                    PartnerCloudBridge.syncBookingStatusToCloud(bookingId, newStatus)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                handleFirestoreError(e, OperationType.UPDATE, docRef.path)
                throw e
            }
        }
    }

    /**
     * Reads from any user's bookings by targetUserId and does not check sign-in.
     */
    suspend fun getBookingById(targetUserId: String, bookingId: String): Result<PartnerBooking?> = runCatching {
        val docRef = db.collection("users").document(targetUserId).collection("bookings").document(bookingId)
        try {
            val doc = docRef.get().await()
            if (doc.exists()) {
                // ESTIMATE fills server timestamps that are still pending with a local estimate
                // instead of null. A missing document returns null, not a failure.
                doc.toObject(PartnerBooking::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            } else null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.GET, docRef.path)
            throw e
        }
    }

    suspend fun sendSessionMessage(bookingId: String, senderRole: String, senderName: String, text: String): Result<String> = runCatching {
        val uid = requireUserId()
        // The id is "msg_" plus 12 hex characters from a random UUID, so messages do not collide
        // on one device's clock.
        val messageId = "msg_" + UUID.randomUUID().toString().replace("-", "").take(12)

        // The text is stored trimmed. The message is only written under the sender's own user
        // document.
        val messageData = mapOf(
            "userId" to uid,
            "bookingId" to bookingId,
            "senderRole" to senderRole,
            "senderName" to senderName,
            "text" to text.trim(),
            "createdAt" to FieldValue.serverTimestamp()
        )
        val docRef = db.collection("users").document(uid).collection("messages").document(messageId)
        try {
            awaitFirestoreWrite(docRef.set(messageData))
            messageId
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, docRef.path)
            throw e
        }
    }

    suspend fun reportSafetyIncident(
        bookingId: String,
        incidentType: String,
        severity: String,
        description: String,
        latitude: Double,
        longitude: Double
    ): Result<String> = runCatching {
        val uid = requireUserId()
        // Incident ids follow the same scheme with the "sos_" prefix.
        val incidentId = "sos_" + UUID.randomUUID().toString().replace("-", "").take(12)
        val docRef = db.collection("users").document(uid).collection("incidents").document(incidentId)
        val data = mapOf(
            "userId" to uid,
            "bookingId" to bookingId.ifBlank { "GENERAL_SOS" },
            "incidentType" to incidentType,
            "severity" to severity,
            "description" to description.trim(),
            "latitude" to latitude,
            "longitude" to longitude,
            "status" to "ESCALATED",
            "createdAt" to FieldValue.serverTimestamp()
        )
        // Cancellation passes through untouched; other write errors are reported, then rethrown.
        try {
            awaitFirestoreWrite(docRef.set(data))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, docRef.path)
            throw e
        }
        incidentId
    }

    /**
     * Records a settled UPI payout for the current user and returns its generated UTR reference.
     */
    suspend fun recordInstantUpiPayout(amountInr: Long, upiVpa: String): Result<String> = runCatching {
        val uid = requireUserId()
        val txnId = "pay_" + UUID.randomUUID().toString().replace("-", "").take(12)
        // The reference is "UTR" plus the last 9 digits of the current epoch milliseconds. For
        // example, 12345678901234 gives UTR678901234. Two payouts in the same millisecond get the
        // same reference.
        val utrReference = "UTR" + System.currentTimeMillis().toString().takeLast(9)
        
        val docRef = db.collection("users").document(uid).collection("payouts").document(txnId)
        // The record is stored as SETTLED at the time of writing, with the UPI address trimmed.
        val data = mapOf(
            "userId" to uid,
            "amountInr" to amountInr,
            "upiVpa" to upiVpa.trim(),
            "referenceId" to utrReference,
            "status" to "SETTLED",
            "createdAt" to FieldValue.serverTimestamp()
        )
        try {
            awaitFirestoreWrite(docRef.set(data))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleFirestoreError(e, OperationType.CREATE, docRef.path)
            throw e
        }
        // The UTR reference is returned rather than txnId, so the caller never receives the
        // document id.
        utrReference
    }

    /**
     * These flags belong to the class, not to an instance, so the probe result applies to every
     * repository in the process.
     */
    companion object {
        // Guards the reachability probe so it runs only once per process.
        private val networkChecked = AtomicBoolean(false)

        // Set once the Firestore host could not be resolved; writes then wait only briefly.
        private val isOfflineCacheMode = AtomicBoolean(false)

        /**
         * Limit on profile reads before they are treated as missing. USERS_COLLECTION and
         * BUDDY_DIRECTORY_COLLECTION hold the same strings as the literals used elsewhere, so both
         * forms name the same collections.
         */
        private const val FETCH_TIMEOUT_MS = 2_500L
        private const val USERS_COLLECTION = "users"
        private const val BUDDY_DIRECTORY_COLLECTION = "buddy_directory"
    }
}
