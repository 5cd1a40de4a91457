/*
 * Runs the Partner side of booking and dispatch. It turns repository streams (profile, own
 * bookings merged with the shared dispatch pool, chat, incidents, payouts) into cached StateFlows
 * with fallback values, and writes Partner actions back through the repository. A one-second loop
 * started in init reads the cached profile and bookings to advance the online-shift counter, the
 * incoming-offer countdown and the live-session timer. Booking actions move a booking through
 * EN_ROUTE, ARRIVED and ONGOING, and most actions end with a transient banner that replaces any
 * earlier one. Location fixes come from the engine's update stream, and curb snapping, venue
 * search and routing run on demand from the latest fix.
 */
package com.example.viewmodel

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.ChatMessage
import com.example.data.model.PartnerBooking
import com.example.data.model.PartnerCatalog
import com.example.data.model.PartnerNavTab
import com.example.data.model.PartnerPayout
import com.example.data.model.PartnerProfile
import com.example.data.model.SafetyIncident
import com.example.data.model.UiState
import com.example.data.repository.HeyBuddyPartnerRepository
import com.example.location.BuddyLocationForegroundService
import com.example.location.PartnerLocationEngine
import com.example.location.PublicVenueSearchResult
import com.example.location.SnappedCurbFix
import com.example.location.TurnByTurnRouteResult
import com.example.update.PartnerUpdateManager
import com.example.viewmodel.completeActiveSessionAndSettle8020 as settleActiveSession8020
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.Calendar
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * currentUserId keys the per-Partner repository streams and the ownership test on dispatch-pool
 * offers. appContext opens the SharedPreferences file and stops the duty service during reset.
 */
class PartnerViewModel(
    internal val repository: HeyBuddyPartnerRepository,
    private val locationEngine: PartnerLocationEngine,
    val updateManager: PartnerUpdateManager,
    internal val appContext: Context,
    val currentUserId: String
) : ViewModel() {

    /** Device-local store for today's online shift counter and the selected availability slots. */
    private val partnerLocalPrefs: SharedPreferences =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Starts on DUTY; resetPartnerAccountToZero returns to this tab.
     */
    internal val _selectedTab = MutableStateFlow(PartnerNavTab.DUTY)
    val selectedTab: StateFlow<PartnerNavTab> = _selectedTab.asStateFlow()

    /**
     * Opening this overlay hides the session chat overlay, so at most one of the two is shown when
     * they are opened through the methods below.
     */
    private val _showActiveSessionOverlay = MutableStateFlow(false)
    val showActiveSessionOverlay: StateFlow<Boolean> = _showActiveSessionOverlay.asStateFlow()

    /**
     * Opening the chat overlay hides the active-session overlay, which keeps the two mutually
     * exclusive.
     */
    private val _showSessionChatOverlay = MutableStateFlow(false)
    val showSessionChatOverlay: StateFlow<Boolean> = _showSessionChatOverlay.asStateFlow()

    /**
     * True only while the coroutine in refreshHardwareGpsAndCurbSnap runs, which lasts at least
     * 800 ms.
     */
    private val _isLocationFetching = MutableStateFlow(false)
    val isLocationFetching: StateFlow<Boolean> = _isLocationFetching.asStateFlow()

    /** The Partner's selected availability slot ids, persisted on the device. */
    private val _selectedAvailabilitySlots = MutableStateFlow(loadPersistedAvailabilitySlots())
    /**
     * Updated synchronously by the toggle and clear methods and written to preferences in the same
     * call, so the flow and the stored set agree right after each change.
     */
    val selectedAvailabilitySlots: StateFlow<Set<String>> = _selectedAvailabilitySlots.asStateFlow()

    /**
     * Null means no banner is shown. showTransientBanner sets a message and schedules its removal,
     * and clearBannerMessage removes it at once.
     */
    internal val _statusBannerMessage = MutableStateFlow<String?>(null)
    val statusBannerMessage: StateFlow<String?> = _statusBannerMessage.asStateFlow()
    /**
     * Holds the removal timer of the latest banner. It is cancelled before each new banner, so an
     * older timer cannot clear a newer message.
     */
    private var bannerJob: Job? = null
    /**
     * Stays 0 until the first refresh is accepted, so the first call always passes the 3-second
     * throttle.
     */
    private var lastGpsRefreshEpochMs: Long = 0L

    /**
     * True for 1.7 s after each triggerSkeletonPreview call.
     */
    private val _isSkeletonPreviewActive = MutableStateFlow(false)
    val isSkeletonPreviewActive: StateFlow<Boolean> = _isSkeletonPreviewActive.asStateFlow()

    private val _showUpdateModal = MutableStateFlow(false)
    val showUpdateModal: StateFlow<Boolean> = _showUpdateModal.asStateFlow()

    /** The Partner's latest location fix, snapped to the nearest street curb. */
    internal val _currentCurbFix = MutableStateFlow(
        SnappedCurbFix(0.0, 0.0, "Locating...", 0.0, "", "", 0.0f)
    )
    /**
     * Coordinates of 0.0 in the initial fix serve as the no-fix marker that the refresh, routing
     * and duty-status checks below test before using a position.
     */
    val currentCurbFix: StateFlow<SnappedCurbFix> = _currentCurbFix.asStateFlow()

    /**
     * Set by venue previews and by booking acceptance (null when either end has no coordinates).
     * Cleared in init and during reset.
     */
    private val _activeRouteResult = MutableStateFlow<TurnByTurnRouteResult?>(null)
    val activeRouteResult: StateFlow<TurnByTurnRouteResult?> = _activeRouteResult.asStateFlow()

    private val _venueSearchQuery = MutableStateFlow("")
    val venueSearchQuery: StateFlow<String> = _venueSearchQuery.asStateFlow()

    /**
     * Replaced whenever a search launched by onVenueSearchQueryChange returns.
     */
    private val _venueSearchResults = MutableStateFlow<List<PublicVenueSearchResult>>(emptyList())
    val venueSearchResults: StateFlow<List<PublicVenueSearchResult>> = _venueSearchResults.asStateFlow()

    /**
     * The field is internal rather than private so the OTP extension function at the end of this
     * file can write it. Extensions cannot reach private members.
     */
    internal val _liveSessionElapsedSeconds = MutableStateFlow(0L)
    val liveSessionElapsedSeconds: StateFlow<Long> = _liveSessionElapsedSeconds.asStateFlow()

    /**
     * Total seconds the Partner has been online today, persisted under a date-keyed entry so the
     * counter starts over each local day. See [getTodayDateKey] / [loadTodayShiftSeconds].
     */
    internal val _onlineShiftSeconds = MutableStateFlow(loadTodayShiftSeconds())
    /**
     * The tick loop raises this once per second while the cached profile says online. It is
     * written to preferences only on multiples of 15, so the stored value can trail this one by up
     * to 14 seconds.
     */
    val onlineShiftSeconds: StateFlow<Long> = _onlineShiftSeconds.asStateFlow()

    /**
     * While online with an incoming offer, the value counts down 30, 29, …, 1 and then wraps back
     * to 30. It is held at 30 otherwise, and a new dispatch request also resets it to 30.
     */
    private val _offerCountdownSeconds = MutableStateFlow(30)
    val offerCountdownSeconds: StateFlow<Int> = _offerCountdownSeconds.asStateFlow()

    /**
     * updateOtpInput keeps this at no more than 4 digits. Acceptance and arrival clear it.
     */
    private val _enteredOtpInput = MutableStateFlow("")
    val enteredOtpInput: StateFlow<String> = _enteredOtpInput.asStateFlow()

    private val _isVoiceNavEnabled = MutableStateFlow(true)
    val isVoiceNavEnabled: StateFlow<Boolean> = _isVoiceNavEnabled.asStateFlow()

    /**
     * Guards resetPartnerAccountToZero against a second run while one is in progress. The finally
     * block clears it.
     */
    private val _isResettingAccount = MutableStateFlow(false)
    val isResettingAccount: StateFlow<Boolean> = _isResettingAccount.asStateFlow()

    /** Today's local date as a `yyyy-MM-dd` key. */
    private fun getTodayDateKey(): String =
        java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())

    /** Restores today's previously-accumulated online seconds (0 if it's a brand-new day / first run). */
    private fun loadTodayShiftSeconds(): Long = try {
        // The key is "shift_seconds_" plus today's date key, so the first read on a new local day
        // finds no entry and returns 0. Earlier days' entries stay in the file until reset clears
        // it. Negative stored values read as 0.
        partnerLocalPrefs.getLong("shift_seconds_${getTodayDateKey()}", 0L).coerceAtLeast(0L)
    } catch (_: Exception) { 0L }

    /** Persists today's accumulated online seconds. */
    internal fun persistTodayShiftSeconds(seconds: Long) {
        try {
            // apply() writes asynchronously. The date key is taken at write time, so a tick after
            // midnight stores the running total under the new day's key.
            partnerLocalPrefs.edit().putLong("shift_seconds_${getTodayDateKey()}", seconds).apply()
        } catch (_: Exception) { /* non-critical persistence */ }
    }

    /** Restores the Partner's saved "available time slots" (device-local), defaulting to none. */
    private fun loadPersistedAvailabilitySlots(): Set<String> = try {
        // toSet copies the stored set, so the state never holds the instance that
        // SharedPreferences returns. A missing key or a failure yields an empty set.
        partnerLocalPrefs.getStringSet(KEY_AVAILABILITY_SLOTS, emptySet())?.toSet() ?: emptySet()
    } catch (_: Exception) { emptySet() }

    /** Persists the full set of selected time-slot ids. */
    private fun persistAvailabilitySlots(slots: Set<String>) {
        try {
            // The whole set is stored each time, replacing the previous selection rather than
            // merging with it.
            partnerLocalPrefs.edit().putStringSet(KEY_AVAILABILITY_SLOTS, slots).apply()
        } catch (_: Exception) { /* non-critical persistence */ }
    }

    /**
     * Live Partner profile. On failure a locally built profile is shown instead; a cancellation is
     * rethrown unless a Firestore error is found in its cause chain.
     */
    val partnerProfileState: StateFlow<UiState<PartnerProfile>> = PartnerProfileFlow(repository.observePartnerProfile(currentUserId), this)
        .catch { e ->
            val firestoreCause = generateSequence(e) { it.cause }
                .filterIsInstance<FirebaseFirestoreException>()
                .firstOrNull()
            // generateSequence walks e, e.cause and so on until a null cause. A cancellation is
            // rethrown only when no FirebaseFirestoreException appears in that chain, so a
            // Firestore failure wrapped in a cancellation still produces the fallback profile.
            if (firestoreCause == null && e is CancellationException) throw e
            // Emitting from catch ends the upstream collection. The state then holds this default
            // profile until the upstream is collected again.
            emit(UiState.Success(defaultPartnerProfile()))
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    /**
     * Bookings for the dispatch dashboard: this Partner's own bookings merged with the shared
     * dispatch pool. A pool entry is added when it is not already present and it is an open offer
     * or involves this Partner (as partner or as user).
     */
    val bookingsState: StateFlow<UiState<List<PartnerBooking>>> =
        combine(
            repository.observePartnerBookings(currentUserId),
            repository.observeCrossAppDispatchPool(),
        ) { targeted, poolOffers ->
            val merged = linkedMapOf<String, PartnerBooking>()
            // Own bookings are inserted first, so when an id appears in both sources the Partner's
            // own copy is kept and the pool copy is ignored.
            targeted.forEach { merged[it.id] = it }
            poolOffers.forEach { offer ->
                if (!merged.containsKey(offer.id) && (offer.isIncomingOffer || offer.partnerUserId == currentUserId || offer.userId == currentUserId)) {
                    // For example, with own bookings {A, B} and pool {B, C (open offer), D (other
                    // partner, other user, not an offer)}, the merged map holds A, B (own copy)
                    // and C; D is left out.
                    merged[offer.id] = offer
                }
            }
            // The merged values are sorted newest createdAt first, so find calls elsewhere (first
            // incoming offer, first ONGOING booking) pick the most recently created match.
            UiState.Success(merged.values.sortedByDescending { it.createdAt })
        }.catch<UiState<List<PartnerBooking>>> { e ->
            if (e is CancellationException) throw e
            // Any non-cancellation error becomes an empty Success rather than an error state. The
            // dashboard and the tick loop then see no bookings.
            emit(UiState.Success(emptyList()))
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    /** Live directory of Buddy profiles; falls back to an empty list on failure. */
    val onlineBuddyDirectoryState: StateFlow<List<PartnerProfile>> =
        repository.observeOnlineBuddyDirectory()
            .catch { emit(emptyList()) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Live session chat messages; falls back to an empty list on failure. */
    val messagesState: StateFlow<List<ChatMessage>> = repository.observeSessionMessages(currentUserId)
        .catch { emit(emptyList()) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Live safety incidents filed under this Partner; falls back to an empty list on failure. */
    val incidentsState: StateFlow<List<SafetyIncident>> = repository.observeSafetyIncidents(currentUserId)
        .catch { emit(emptyList()) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Live payout ledger for this Partner; falls back to an empty list on failure. */
    val payoutsState: StateFlow<List<PartnerPayout>> = repository.observePartnerPayouts(currentUserId)
        .catch { emit(emptyList()) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Maximum instant UPI withdrawals allowed per calendar week. */
    val weeklyWithdrawalsLimit: Int = 2

    /** Live count of payouts created in the current calendar week. */
    val weeklyWithdrawalsCount: StateFlow<Int> = payoutsState
        .map { payouts ->
            val now = Calendar.getInstance()
            // Week and year come from the device's default Calendar, so the week boundaries follow
            // the device locale. A payout counts only when both its week number and its year match
            // the current ones.
            val currentWeek = now.get(Calendar.WEEK_OF_YEAR)
            val currentYear = now.get(Calendar.YEAR)
            // Payouts without createdAt are not counted. The count is recomputed only when
            // payoutsState emits, not when the week changes.
            payouts.count { payout ->
                val createdDate = payout.createdAt?.toDate() ?: return@count false
                // A separate Calendar per payout keeps setting its time from disturbing the
                // current-week values read above.
                val cal = Calendar.getInstance()
                cal.time = createdDate
                cal.get(Calendar.WEEK_OF_YEAR) == currentWeek && cal.get(Calendar.YEAR) == currentYear
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    /**
     * Each launch below runs in viewModelScope and is cancelled when the view model is cleared.
     */
    init {
        viewModelScope.launch {
            // These calls suspend in order: the repository's network/offline mode step finishes
            // first, then the default profile is passed to ensurePartnerProfileIfAbsent, and only
            // then is any route cleared.
            repository.ensureNetworkOrOfflineCacheMode()
            repository.ensurePartnerProfileIfAbsent(defaultPartnerProfile())
            // Ensure state resets on fresh login/init
            _activeRouteResult.value = null
        }

        viewModelScope.launch {
            // Every fix from the engine's stream overwrites the current fix, including one just
            // produced by a manual curb snap.
            locationEngine.observePartnerLocationUpdates().collect { fix ->
                _currentCurbFix.value = fix
            }
        }

        viewModelScope.launch {
            while (isActive) {
                // The delay comes first, so the first tick lands about one second after creation.
                // The delay is also where cancellation of viewModelScope ends the loop.
                delay(1000)
                // Reading .value does not subscribe to a WhileSubscribed flow. The loop therefore
                // sees the last value produced while the UI collected, and Loading until the UI
                // has collected at least once.
                val profileData = (partnerProfileState.value as? UiState.Success)?.data
                if (profileData?.isOnline == true) {
                    // For example, at 44 seconds the next tick gives 45. Because 45 % 15 == 0,
                    // that value is persisted; 46 through 59 are not.
                    val nextShiftSeconds = _onlineShiftSeconds.value + 1
                    _onlineShiftSeconds.value = nextShiftSeconds
                    // Persist every 15 seconds rather than on every tick.
                    if (nextShiftSeconds % 15L == 0L) persistTodayShiftSeconds(nextShiftSeconds)
                }

                // A Loading bookings state counts as an empty list here.
                val bookings = (bookingsState.value as? UiState.Success)?.data ?: emptyList()

                if (profileData?.isOnline == true && bookings.any { it.isIncomingOffer }) {
                    // A value of 2 becomes 1, and 1 wraps to 30 rather than reaching 0, so the
                    // countdown repeats every 30 ticks.
                    _offerCountdownSeconds.value = if (_offerCountdownSeconds.value > 1) {
                        _offerCountdownSeconds.value - 1
                    } else {
                        30
                    }
                } else {
                    _offerCountdownSeconds.value = 30
                }

                // Only the newest ONGOING booking drives the timer. With none, the elapsed value
                // keeps whatever it last held until reset or a failed start sets it.
                val activeOngoing = bookings.find { it.status == "ONGOING" }
                if (activeOngoing != null) {
                    // Elapsed time is derived from the wall clock, for example a start 125,400 ms
                    // ago gives 125. The floor of 1 keeps a just-started session at 1, the same
                    // value the OTP extension sets.
                    _liveSessionElapsedSeconds.value = if (activeOngoing.sessionStartedEpochMs > 0L) {
                        ((System.currentTimeMillis() - activeOngoing.sessionStartedEpochMs) / 1000L).coerceAtLeast(1L)
                    } else {
                        // Without a recorded start time, the timer counts ticks instead.
                        _liveSessionElapsedSeconds.value + 1L
                    }
                }
            }
        }
    }

    fun selectTab(tab: PartnerNavTab) {
        _selectedTab.value = tab
    }

    /**
     * The chat overlay is hidden first so the two overlays are never shown together.
     */
    fun openActiveSessionOverlay() {
        _showSessionChatOverlay.value = false
        _showActiveSessionOverlay.value = true
    }

    fun closeActiveSessionOverlay() {
        _showActiveSessionOverlay.value = false
    }

    fun openSessionChatOverlay() {
        _showActiveSessionOverlay.value = false
        _showSessionChatOverlay.value = true
    }

    fun closeSessionChatOverlay() {
        _showSessionChatOverlay.value = false
    }

    fun showTransientBanner(message: String, durationMs: Long = 3500L) {
        // Cancelling the previous timer keeps it from clearing this newer message early.
        bannerJob?.cancel()
        _statusBannerMessage.value = message
        bannerJob = viewModelScope.launch {
            delay(durationMs)
            // The equality check leaves alone a different message that code elsewhere may have
            // written into the internal state field since this one.
            if (_statusBannerMessage.value == message) {
                _statusBannerMessage.value = null
            }
        }
    }

    /**
     * Clears the message without cancelling bannerJob. The pending timer then finds a different
     * value (null) and does nothing.
     */
    fun clearBannerMessage() {
        _statusBannerMessage.value = null
    }

    /** Shows or hides the in-app update dialog. */
    fun setShowUpdateModal(show: Boolean) {
        _showUpdateModal.value = show
    }

    /**
     * Each call launches its own 1.7-second preview.
     */
    fun triggerSkeletonPreview() {
        viewModelScope.launch {
            _isSkeletonPreviewActive.value = true
            delay(1700)
            _isSkeletonPreviewActive.value = false
        }
    }

    /**
     * Snaps the latest location fix to the nearest street curb using [PartnerLocationEngine].
     * Once a fix exists, refreshes are throttled to one every 3 seconds.
     */
    fun refreshHardwareGpsAndCurbSnap() {
        val nowMs = System.currentTimeMillis()
        // A call within 3000 ms of the last accepted one returns early, but only once a fix with
        // non-zero latitude exists. For example, with a fix, calls at t=10,000 and t=11,500 ms
        // result in the second being dropped, while a call at t=13,000 runs.
        if (nowMs - lastGpsRefreshEpochMs < 3000L && _currentCurbFix.value.latitude != 0.0) return
        // The timestamp is recorded before launching, so a call whose snap is still running
        // already counts toward the throttle.
        lastGpsRefreshEpochMs = nowMs
        viewModelScope.launch {
            _isLocationFetching.value = true
            val simulationStartMs = System.currentTimeMillis()
            // Capture the current fix once and snap from it
            val startFix = _currentCurbFix.value
            val currentLat = startFix.latitude
            val currentLng = startFix.longitude
            val currentAcc = startFix.accuracyMeters

            // Only when both coordinates are 0.0 is snapping skipped; the unchanged start fix is
            // then written back.
            val snappedFix = if (currentLat != 0.0 || currentLng != 0.0) {
                // Accuracy below 3.5 is raised to 3.5 before it is passed to the engine.
                locationEngine.snapPinToNearestStreet(currentLat, currentLng, currentAcc.coerceAtLeast(3.5f))
            } else {
                startFix
            }
            // The wait tops the loader up to 800 ms. For example, a snap that took 300 ms is
            // followed by a 500 ms delay, and one that took 900 ms gets none.
            val durationMs = System.currentTimeMillis() - simulationStartMs
            if (durationMs < 800L) {
                delay(800L - durationMs) // Keep the loader visible for at least 800 ms
            }

            // The loader flag is cleared only after the new fix is published, so the UI never
            // shows a finished load with the old fix.
            _currentCurbFix.value = snappedFix
            _isLocationFetching.value = false
            
            // While online, push the refreshed position to the duty status record.
            val activeProfile = (partnerProfileState.value as? UiState.Success)?.data
            // Nothing is written to the duty status while offline or when the snapped fix is still
            // at 0,0.
            if (activeProfile?.isOnline == true && (snappedFix.latitude != 0.0 || snappedFix.longitude != 0.0)) {
                repository.updateOnlineDutyStatus(
                    isOnline = true,
                    latitude = snappedFix.latitude,
                    longitude = snappedFix.longitude,
                    geohashCell = snappedFix.geohashCell,
                    h3HexCellId = snappedFix.h3HexCellId,
                    partnerName = activeProfile.displayName,
                    hourlyRateInr = activeProfile.hourlyRateInr,
                    profileSnapshot = activeProfile
                )
            }
            
            // The banner uses the snapped street name and appears only for a real position.
            if (snappedFix.latitude != 0.0 || snappedFix.longitude != 0.0) {
                showTransientBanner(
                    "Location updated: ${snappedFix.streetName}",
                    durationMs = 2500L
                )
            }
        }
    }

    /**
     * The query state updates at once. Each call launches its own search biased toward the current
     * fix, and results replace the list whenever that search returns.
     */
    fun onVenueSearchQueryChange(query: String) {
        _venueSearchQuery.value = query
        viewModelScope.launch {
            val fix = _currentCurbFix.value
            val results = locationEngine.searchPublicMeetingVenues(
                query = query,
                biasLat = fix.latitude,
                biasLng = fix.longitude
            )
            _venueSearchResults.value = results
        }
    }

    /**
     * Routes from the current fix to the venue. The result replaces the active route, and the
     * banner reports its distance and ETA.
     */
    fun previewRouteToPublicVenue(venue: PublicVenueSearchResult) {
        viewModelScope.launch {
            val fix = _currentCurbFix.value
            val route = locationEngine.computeTurnByTurnRoute(
                partnerLat = fix.latitude,
                partnerLng = fix.longitude,
                pickupLat = venue.latitude,
                pickupLng = venue.longitude
            )
            _activeRouteResult.value = route
            showTransientBanner(
                "Route to ${venue.name}: ${route.distanceKm} km · ETA ${route.durationMinutes} mins",
                durationMs = 3000L
            )
        }
    }

    /**
     * When the profile state is not Success, the copy is made from defaultPartnerProfile, so the
     * upsert carries default values for every other field. The same fallback applies in the
     * methods below that copy the profile.
     */
    fun updateServiceModeFilter(modeFilter: String) {
        viewModelScope.launch {
            val activeProfile = (partnerProfileState.value as? UiState.Success)?.data ?: defaultPartnerProfile()
            repository.upsertPartnerProfile(activeProfile.copy(serviceModeFilter = modeFilter))
        }
    }

    /**
     * The banner is shown after the upsert call returns; its result is not checked.
     */
    fun updatePreferredShift(shiftLabel: String) {
        viewModelScope.launch {
            val activeProfile = (partnerProfileState.value as? UiState.Success)?.data ?: defaultPartnerProfile()
            repository.upsertPartnerProfile(activeProfile.copy(preferredShift = shiftLabel))
            showTransientBanner("Availability saved: $shiftLabel", durationMs = 2400L)
        }
    }

    /** Runs the full toggleOnlineDuty (profile, directory, duty service and banner). */
    fun togglePartnerOnlineDuty(currentlyOnline: Boolean) {
        viewModelScope.launch {
            toggleOnlineDuty(currentlyOnline)
        }
    }

    /**
     * Non-digits are dropped before truncation, for example "12a3 45" becomes "1234".
     */
    fun updateOtpInput(value: String) {
        val digits = value.filter { it.isDigit() }.take(4)
        _enteredOtpInput.value = digits
    }

    /**
     * Does nothing unless the cached profile is online and an incoming offer exists. The newest
     * offer is announced, and the countdown restarts at 30.
     */
    fun receiveNextLiveDispatchRequest() {
        viewModelScope.launch {
            val profileData = (partnerProfileState.value as? UiState.Success)?.data
            if (profileData?.isOnline == true) {
                val bookings = (bookingsState.value as? UiState.Success)?.data ?: emptyList()
                val next = bookings.find { it.isIncomingOffer }
                if (next != null) {
                    _offerCountdownSeconds.value = 30
                    showTransientBanner(
                        "New request: ${next.serviceTitle} · ${next.customerName} (+₹${next.effectiveNetPayoutInr} net)",
                        durationMs = 3500L
                    )
                }
            }
        }
    }

    fun acceptIncomingBooking(booking: PartnerBooking) {
        viewModelScope.launch {
            val bookings = (bookingsState.value as? UiState.Success)?.data ?: emptyList()
            // Another booking with isActiveSession blocks acceptance. Accepting the same booking
            // again is not blocked by this check.
            val occupyingSession = bookings.find { it.isActiveSession && it.id != booking.id }
            if (occupyingSession != null) {
                showTransientBanner(
                    "Complete your current session with ${occupyingSession.customerName} before accepting another request.",
                    durationMs = 4000L
                )
                return@launch
            }

            val captureFix = _currentCurbFix.value
            val profileData = (partnerProfileState.value as? UiState.Success)?.data ?: defaultPartnerProfile()

            // A route is computed only when both the Partner's fix and the pickup point have a
            // non-zero coordinate; otherwise the active route is cleared to null.
            val computedRoute = if ((captureFix.latitude != 0.0 || captureFix.longitude != 0.0) &&
                (booking.pickupLatitude != 0.0 || booking.pickupLongitude != 0.0)) {
                locationEngine.computeTurnByTurnRoute(
                    partnerLat = captureFix.latitude,
                    partnerLng = captureFix.longitude,
                    pickupLat = booking.pickupLatitude,
                    pickupLng = booking.pickupLongitude
                )
            } else {
                null
            }
            _activeRouteResult.value = computedRoute

            // Route values take precedence, and the booking's stored distance and ETA are the
            // fallback. The route's minutes are widened to Long to match etaMinutes.
            val accepted = repository.updateBookingStatus(
                bookingId = booking.id,
                newStatus = "EN_ROUTE",
                distanceKm = computedRoute?.distanceKm ?: booking.distanceKm,
                etaMinutes = computedRoute?.durationMinutes?.toLong() ?: booking.etaMinutes,
                partnerLatitude = captureFix.latitude,
                partnerLongitude = captureFix.longitude,
                partnerName = profileData.displayName
            )
            // On failure, no banner or message follows, the overlay stays closed, and the route
            // set above remains.
            if (accepted.isSuccess) {
                _enteredOtpInput.value = ""

                // Tell the customer in the session chat that the Partner is on the way, with the ETA if known.
                val etaDisclaimer = computedRoute?.let { " (ETA ${it.durationMinutes} mins)" }.orEmpty()
                val customerLabel = booking.customerName.ifBlank { "there" }
                val venueLabel = booking.pickupVenue.ifBlank { "the public meeting point" }
                val autoMessage =
                    "Hi $customerLabel, I have accepted your ${booking.serviceTitle} request and am on my " +
                        "way to $venueLabel$etaDisclaimer."
                // The chat message is sent before the overlay opens, and its result is not
                // checked.
                repository.sendSessionMessage(
                    bookingId = booking.id,
                    senderRole = "PARTNER",
                    senderName = profileData.displayName,
                    text = autoMessage
                )

                // Opening the overlay here does not hide the chat overlay, unlike
                // openActiveSessionOverlay.
                _showActiveSessionOverlay.value = true
                val venueDest = booking.pickupVenue.ifBlank { "the meeting venue" }
                showTransientBanner("Booking accepted! Head to $venueDest.", durationMs = 3500L)
            }
        }
    }

    /**
     * A successful update to DECLINED shows the banner; a failure shows nothing.
     */
    fun declineIncomingBooking(booking: PartnerBooking) {
        viewModelScope.launch {
            val declined = repository.updateBookingStatus(
                bookingId = booking.id,
                newStatus = "DECLINED"
            )
            if (declined.isSuccess) {
                showTransientBanner(
                    "Request declined. Passed to the next available companion.",
                    durationMs = 2800L
                )
            }
        }
    }

    fun markArrivedAtPickupVenue(booking: PartnerBooking) {
        viewModelScope.launch {
            // Arrival sets the Partner's position to the pickup coordinates and zeroes distance
            // and ETA.
            val marked = repository.updateBookingStatus(
                bookingId = booking.id,
                newStatus = "ARRIVED",
                distanceKm = 0.0,
                etaMinutes = 0L,
                partnerLatitude = booking.pickupLatitude,
                partnerLongitude = booking.pickupLongitude
            )
            if (marked.isSuccess) {
                // The OTP input is cleared so the Start OTP is typed fresh at the venue.
                _enteredOtpInput.value = ""
                val customerLabel = booking.customerName.ifBlank { "the customer" }
                showTransientBanner(
                    "Marked arrived. Ask $customerLabel for their 4-digit Start OTP.",
                    durationMs = 4000L
                )
            }
        }
    }

    /** Runs the full check against the booking's startOtp (the extension below). */
    fun verifyCustomerOtpAndStartSession(booking: PartnerBooking, otpCandidate: String) {
        viewModelScope.launch {
            // The arguments are passed as (String, PartnerBooking) so the call resolves to the
            // extension. With (booking, otpCandidate) the member itself would match first and call
            // itself again.
            verifyCustomerOtpAndStartSession(otpCandidate, booking)
        }
    }

    fun confirmMidSessionSafetyCheckIn(booking: PartnerBooking) {
        viewModelScope.launch {
            // The current status is resent unchanged; only safetyCheckInPassed is set.
            repository.updateBookingStatus(
                bookingId = booking.id,
                newStatus = booking.status,
                safetyCheckInPassed = true
            )
            // The banner appears whether or not the update succeeded.
            showTransientBanner("Safe check-in confirmed at public venue.", durationMs = 2800L)
        }
    }

    /** Runs the full settlement with the wallet credit (CompleteActiveSessionAndSettle8020.kt). */
    fun completeActiveSessionAndSettle8020(
        booking: PartnerBooking,
        customerRatingGiven: Long = 5L,
        customerFeedbackTags: String = ""
    ) {
        viewModelScope.launch {
            // The import alias reaches the package-level function; using the member's own name
            // here would resolve to this member.
            settleActiveSession8020(booking, customerRatingGiven, customerFeedbackTags)
        }
    }

    fun triggerUnconditionalSafetyStopOrSos(
        booking: PartnerBooking?,
        incidentType: String,
        reasonDescription: String
    ) {
        viewModelScope.launch {
            val fix = _currentCurbFix.value
            // "GENERAL_SOS" stands in as the booking id when no booking is given. The coordinates
            // are those of the current fix, which are 0.0 before the first fix.
            repository.reportSafetyIncident(
                bookingId = booking?.id ?: "GENERAL_SOS",
                incidentType = incidentType,
                severity = "CRITICAL",
                description = reasonDescription,
                latitude = fix.latitude,
                longitude = fix.longitude
            )
            // Only an active session is cancelled. Other bookings keep their status.
            if (booking != null && booking.isActiveSession) {
                repository.updateBookingStatus(
                    bookingId = booking.id,
                    newStatus = "CANCELLED",
                    safetyCheckInPassed = false
                )
            }
            // Neither repository result is checked, so this banner appears either way.
            showTransientBanner(
                "Safety alert logged. 24/7 Trust & Safety Desk notified with your live location.",
                durationMs = 4000L
            )
        }
    }

    fun sendPartnerChatMessage(bookingId: String, messageText: String) {
        // A blank message returns before any coroutine starts.
        if (messageText.isBlank()) return
        viewModelScope.launch {
            val profileData = (partnerProfileState.value as? UiState.Success)?.data ?: defaultPartnerProfile()
            // A blank booking id is sent as "ACTIVE_SESSION", and a blank display name as
            // "Partner".
            repository.sendSessionMessage(
                bookingId = bookingId.ifBlank { "ACTIVE_SESSION" },
                senderRole = "PARTNER",
                senderName = profileData.displayName.ifBlank { "Partner" },
                text = messageText
            )
        }
    }

    /** Saves an updated KYC profile through saveKycProfile, which sets its verification status. */
    fun updatePartnerKycProfile(updatedProfile: PartnerProfile) {
        viewModelScope.launch {
            saveKycProfile(updatedProfile)
        }
    }

    // region Withdrawals

    /** Number of payouts created in the current calendar week. */
    fun getWeeklyWithdrawalsUsedCount(): Int {
        val now = Calendar.getInstance()
        val currentWeek = now.get(Calendar.WEEK_OF_YEAR)
        val currentYear = now.get(Calendar.YEAR)
        // Applies the same week-and-year rule as weeklyWithdrawalsCount, but to the current
        // payoutsState.value at the moment of the call.
        return payoutsState.value.count { payout ->
            val createdDate = payout.createdAt?.toDate() ?: return@count false
            val cal = Calendar.getInstance()
            cal.time = createdDate
            cal.get(Calendar.WEEK_OF_YEAR) == currentWeek && cal.get(Calendar.YEAR) == currentYear
        }
    }

    fun withdrawEarningsToUpi(
        amountInr: Long,
        upiVpa: String,
        onLimitReached: () -> Unit = {}
    ) {
        viewModelScope.launch {
            val activeProfile = (partnerProfileState.value as? UiState.Success)?.data ?: defaultPartnerProfile()
            val resolvedVpa = upiVpa.trim()
            // ── Gate 1: basic UPI VPA sanity check and amount bounds.
            if (resolvedVpa.isBlank() || !resolvedVpa.contains("@")) {
                // Only a blank ID or one missing "@" is rejected here; no other format rule is
                // applied.
                showTransientBanner(
                    "Enter a valid UPI ID (e.g. yourname@upi).",
                    durationMs = 3000L
                )
                return@launch
            }
            // The amount must be within 1..walletBalanceInr of the cached or default profile. For
            // example, with a balance of 1500, amounts of 0 and 1600 are rejected and 500 passes.
            if (amountInr <= 0L || amountInr > activeProfile.walletBalanceInr) {
                showTransientBanner(
                    "Enter an amount between ₹1 and ₹${activeProfile.walletBalanceInr}.",
                    durationMs = 3000L
                )
                return@launch
            }

            // ── Gate 2: the weekly withdrawal limit.
            val usedThisWeek = getWeeklyWithdrawalsUsedCount()
            // With a limit of 2, a third payout in the same week stops here. onLimitReached runs
            // only for this gate.
            if (usedThisWeek >= weeklyWithdrawalsLimit) {
                showTransientBanner(
                    "Weekly limit reached: Maximum $weeklyWithdrawalsLimit instant withdrawals per week.",
                    durationMs = 3500L
                )
                onLimitReached()
                return@launch
            }

            // The payout is recorded before the wallet is reduced. If recording fails, the profile
            // is left unchanged.
            val recordResult = repository.recordInstantUpiPayout(
                amountInr = amountInr,
                upiVpa = resolvedVpa
            )
            if (recordResult.isFailure) {
                showTransientBanner(
                    "Payout could not be processed right now. Please try again.",
                    durationMs = 3500L
                )
                return@launch
            }
            // A successful result with no value gives an empty reference and no "(Ref: …)" suffix.
            val referenceId = recordResult.getOrNull().orEmpty()

            // For example, a balance of 1500 and an amount of 500 give 1000; the floor of 0 keeps
            // the balance non-negative.
            val newBalance = (activeProfile.walletBalanceInr - amountInr).coerceAtLeast(0L)
            val updatedProfile = activeProfile.copy(
                walletBalanceInr = newBalance,
                upiVpa = resolvedVpa
            )
            // The upsert result is not checked before the success banner.
            repository.upsertPartnerProfile(updatedProfile)
            val referenceSuffix = if (referenceId.isNotBlank()) " (Ref: $referenceId)" else ""
            showTransientBanner(
                "₹$amountInr sent to $resolvedVpa$referenceSuffix.",
                durationMs = 4000L
            )
        }
    }

    // endregion

    /**
     * Resets the Partner account to zero: stops the duty service, resets the account in the
     * repository, then clears local preferences and UI state.
     */
    fun resetPartnerAccountToZero(onComplete: () -> Unit = {}) {
        // A second call while a reset runs returns at once.
        if (_isResettingAccount.value) return

        viewModelScope.launch {
            _isResettingAccount.value = true
            try {
                // The duty service is stopped before the repository reset.
                BuddyLocationForegroundService.stopDutyService(appContext)

                val firebaseUser = try {
                    com.google.firebase.auth.FirebaseAuth.getInstance().currentUser
                } catch (_: Exception) {
                    null
                }
                val activeProfile = (partnerProfileState.value as? UiState.Success)?.data
                // The display name comes from the signed-in user first, then the cached profile,
                // then the fixed default; blank values are skipped at each step.
                val resetDisplayName = firebaseUser?.displayName?.takeIf { it.isNotBlank() }
                    ?: activeProfile?.displayName?.takeIf { it.isNotBlank() }
                    ?: "HeyBuddy Partner"
                // orEmpty applies to the profile's email, so the chain yields the user's email,
                // else the profile's, else an empty string, and never null.
                val resetEmail = firebaseUser?.email?.takeIf { it.isNotBlank() }
                    ?: activeProfile?.email
                    .orEmpty()

                repository.resetPartnerAccountToZero(
                    displayName = resetDisplayName,
                    email = resetEmail
                )

                try {
                    // Clearing the whole file also removes the onboarding-seen flag, the saved
                    // slots and every day's shift counter.
                    partnerLocalPrefs.edit().clear().apply()
                } catch (_: Exception) {
                }

                // In-memory state is reset only after the repository reset returns. If an earlier
                // step throws, these steps and onComplete are skipped, but the finally block still
                // clears the guard.
                _onlineShiftSeconds.value = 0L
                _selectedAvailabilitySlots.value = emptySet()
                _liveSessionElapsedSeconds.value = 0L
                _activeRouteResult.value = null
                _enteredOtpInput.value = ""
                _showActiveSessionOverlay.value = false
                _showSessionChatOverlay.value = false
                _selectedTab.value = PartnerNavTab.DUTY

                showTransientBanner(
                    message = "Fresh start complete! Your Partner account has been reset to 0 data.",
                    durationMs = 4000L
                )

                // onComplete runs after the banner is set and inside the try block.
                onComplete()
            } finally {
                _isResettingAccount.value = false
            }
        }
    }

    fun toggleVoiceNavigation() {
        _isVoiceNavEnabled.value = !_isVoiceNavEnabled.value
    }

    /**
     * Saves the hourly rate (clamped to 99–999), UPI ID and languages, optionally toggling one
     * active service, and recomputes the verification status.
     */
    fun updatePartnerRateAndSkills(
        newHourlyRateInr: Long,
        newUpiVpa: String,
        newLanguages: String,
        toggledServiceId: String? = null
    ) {
        viewModelScope.launch {
            val activeProfile = (partnerProfileState.value as? UiState.Success)?.data ?: defaultPartnerProfile()
            
            // The stored comma list is parsed into an insertion-ordered set. For example, " a,
            // b,,a" becomes {a, b}.
            var skillsList = activeProfile.activeServices
                .split(",")
                .map(String::trim)
                .filter(String::isNotEmpty)
                .toMutableSet()
                
            if (toggledServiceId != null) {
                if (skillsList.contains(toggledServiceId)) {
                    // A service is removed only when at least one other remains. Toggling the only
                    // service leaves it in place, and an unknown id is added.
                    if (skillsList.size > 1) {
                        skillsList.remove(toggledServiceId)
                    }
                } else {
                    skillsList.add(toggledServiceId)
                }
            }
            // An empty parsed list falls back to "listening_companion".
            if (skillsList.isEmpty()) {
                skillsList.add("listening_companion")
            }
            
            // For example, 50 becomes 99, 1200 becomes 999, and 450 stays 450.
            val boundedRate = newHourlyRateInr.coerceIn(99L, 999L)
            // Blank inputs keep the profile's current UPI ID or languages.
            val validatedUpi = newUpiVpa.trim().ifBlank { activeProfile.upiVpa }
            val validatedLanguages = newLanguages.trim().ifBlank { activeProfile.languages }
            
            val updatedPartialProfile = activeProfile.copy(
                hourlyRateInr = boundedRate,
                upiVpa = validatedUpi,
                languages = validatedLanguages,
                activeServices = skillsList.joinToString(",")
            )

            // The status is computed from the updated copy, so the new rate, UPI ID, languages and
            // services count toward setup completeness.
            val newVerificationStatus = if (updatedPartialProfile.isSetupComplete) {
                "VERIFIED"
            } else if (updatedPartialProfile.completedSetupStepsCount > 0) {
                "IN_PROGRESS"
            } else {
                "PENDING"
            }

            val finalProfileUpdate = updatedPartialProfile.copy(
                kycStatus = newVerificationStatus
            )
            repository.upsertPartnerProfile(finalProfileUpdate)
            
            // Confirm the 80% net hourly payout
            val netSplit = PartnerCatalog.computeHourlyNetPayout(boundedRate)
            // The net rate comes from PartnerCatalog.computeHourlyNetPayout for the clamped rate,
            // and the skill count is the size of the final set.
            showTransientBanner(
                "Saved: ₹$boundedRate/hr (₹$netSplit/hr net 80%) · ${skillsList.size} active skill(s).",
                durationMs = 3000L
            )
        }
    }

    /**
     * Builds the fallback profile used when the profile state is not Success, including as the
     * catch fallback and the seed for ensurePartnerProfileIfAbsent.
     */
    internal fun defaultPartnerProfile(): PartnerProfile {
        // A failure to read the signed-in user leaves the name and email at their defaults.
        val firebaseUser = try {
            com.google.firebase.auth.FirebaseAuth.getInstance().currentUser
        } catch (_: Exception) {
            null
        }
        // The position fields copy the current fix, which is 0.0 until the first fix arrives.
        return PartnerProfile(
            userId = currentUserId,
            displayName = firebaseUser?.displayName?.takeIf { it.isNotBlank() } ?: "HeyBuddy Partner",
            email = firebaseUser?.email.orEmpty(),
            phone = "",
            city = "",
            hourlyRateInr = PartnerCatalog.BASE_HOURLY_RATE_INR,
            isOnline = false,
            kycStatus = "PENDING",
            upiVpa = "",
            walletBalanceInr = 0L,
            totalEarnedInr = 0L,
            completedSessions = 0L,
            rating = 0.0,
            latitude = _currentCurbFix.value.latitude,
            longitude = _currentCurbFix.value.longitude,
            geohashCell = _currentCurbFix.value.geohashCell,
            h3HexCellId = _currentCurbFix.value.h3HexCellId,
            activeServices = "listening_companion",
            languages = "",
            preferredShift = ""
        )
    }

    /**
     * The onboarding helpers take a Context, so they can be called without a view model.
     */
    companion object {
        /** Device-local `SharedPreferences` file for Partner ops state. */
        const val PREFS_NAME = "heybuddy_partner_ops_prefs"

        /** Key for the device-local set of the Partner's selected "available time slots". */
        const val KEY_AVAILABILITY_SLOTS = "preferred_availability_slots"

        /** Flag recording whether the Partner has seen onboarding. */
        const val KEY_HAS_SEEN_ONBOARDING = "has_seen_partner_onboarding"

        /** Whether onboarding has been seen on this device. */
        fun hasSeenOnboarding(context: Context): Boolean {
            // The flag lives in the same preferences file that resetPartnerAccountToZero clears.
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_HAS_SEEN_ONBOARDING, false)
        }

        /** Saves the onboarding-seen flag on this device. */
        fun setHasSeenOnboarding(context: Context, seen: Boolean) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_HAS_SEEN_ONBOARDING, seen).apply()
        }
    }

    /**
     * Adds or removes an availability slot, persists the selection on the device, saves a
     * readable schedule summary onto the Partner profile and shows a confirmation banner.
     */
    fun toggleAvailabilitySlot(slotId: String, slotTitle: String) {
        // The set is copied before it is changed, so the StateFlow receives a new instance. An
        // equal set would not be emitted again.
        val current = _selectedAvailabilitySlots.value.toMutableSet()
        val isNowAdded = if (current.contains(slotId)) {
            current.remove(slotId)
            false
        } else {
            current.add(slotId)
            true
        }
        // The selection and the stored copy update synchronously, before the remote profile write.
        _selectedAvailabilitySlots.value = current
        persistAvailabilitySlots(current)

        // Readable summary of the selected slots, in catalog order.
        val scheduleSummary = PartnerCatalog.availabilityPreferences
            .filter { current.contains(it.id) }
            .joinToString(", ") { it.title }
        // The summary follows catalog order, not selection order, and ids not in the catalog are
        // stored locally but left out of it. For example, selecting evening then morning gives
        // "Morning…, Evening…" when the catalog lists morning first. The upsert runs
        // asynchronously, and the banner below does not wait for it.
        viewModelScope.launch {
            val activeProfile = (partnerProfileState.value as? UiState.Success)?.data ?: defaultPartnerProfile()
            repository.upsertPartnerProfile(activeProfile.copy(preferredShift = scheduleSummary))
        }

        val bannerMessage = if (isNowAdded) "Added $slotTitle to your availability." else "Removed $slotTitle from your availability."
        showTransientBanner(bannerMessage, durationMs = 2400L)
    }

    /**
     * Clears every selected availability slot, persists the empty selection and clears the
     * schedule summary on the Partner profile.
     */
    fun clearAllAvailabilitySlots() {
        // Local state and the stored set are emptied at once; the profile's schedule summary is
        // cleared asynchronously.
        _selectedAvailabilitySlots.value = emptySet()
        persistAvailabilitySlots(emptySet())
        viewModelScope.launch {
            val activeProfile = (partnerProfileState.value as? UiState.Success)?.data ?: defaultPartnerProfile()
            repository.upsertPartnerProfile(activeProfile.copy(preferredShift = ""))
        }
        showTransientBanner("Schedule cleared.", durationMs = 2200L)
    }
}

/**
 * The checks run in a fixed order, and each failure shows its own banner and stops. The booking's
 * Start OTP must be exactly 4 digits, then the entry must be 4 characters, then the two must match
 * according to PartnerCatalog.isStartOtpMatch. Both values are trimmed first, and the entered
 * value's digits are not checked here.
 */
suspend fun PartnerViewModel.verifyCustomerOtpAndStartSession(
    otpCandidate: String,
    booking: PartnerBooking
) {
    val enteredOtp = otpCandidate.trim()
    val expected = booking.startOtp.trim()
    if (expected.length != 4 || expected.any { !it.isDigit() }) {
        showTransientBanner(
            "Start OTP is not available for this booking yet. Wait for confirmation or ask the customer to refresh.",
            durationMs = 4000L
        )
        return
    }
    if (enteredOtp.length != 4) {
        showTransientBanner("Enter the 4-digit Start OTP shown on the customer's app.", durationMs = 3500L)
        return
    }
    if (!PartnerCatalog.isStartOtpMatch(expected, enteredOtp)) {
        val who = booking.customerName.ifBlank { "the customer" }
        showTransientBanner(
            "Incorrect OTP ($enteredOtp). Please ask $who to confirm their 4-digit Start OTP.",
            durationMs = 4000L
        )
        return
    }
    val startedAt = System.currentTimeMillis()
    // The timer is set to 1 before the update, so the UI counts at once. Once the booking shows as
    // ONGOING, the tick loop recomputes it from sessionStartedEpochMs.
    _liveSessionElapsedSeconds.value = 1L
    val updated = repository.updateBookingStatus(
        bookingId = booking.id,
        newStatus = "ONGOING",
        otpVerified = true,
        sessionStartedEpochMs = startedAt
    )
    // A failed update stops the timer again and says so.
    updated.onSuccess {
        showTransientBanner("OTP verified! Live session timer started.", durationMs = 3200L)
    }.onFailure {
        // A failed update resets the timer set above to 0.
        _liveSessionElapsedSeconds.value = 0L
        showTransientBanner("Could not start the session. Check your connection and verify the OTP again.", durationMs = 4000L)
    }
}
