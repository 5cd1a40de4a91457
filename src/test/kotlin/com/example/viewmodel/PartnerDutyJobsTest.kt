/*
 * Drives PartnerViewModel through a partner's duty day under Robolectric, using a freshly
 * signed-in partner and a view model whose flows are collected as a screen would collect them.
 * Each test checks both the view model's state and the documents it wrote to the shared store.
 * Covered are going online and offline, the booking lifecycle from offer through acceptance,
 * arrival, OTP start, safety check-in and 80/20 settlement, safety stops, chat, GPS snapping,
 * dispatch notification, routing, declining and the service-mode filter. View-model actions return
 * before their work finishes, so every dependent assertion waits with settleUntil first.
 */
package com.example.viewmodel

import android.Manifest
import android.location.Location
import android.location.LocationManager
import com.example.PartnerTestSupport.app
import com.example.PartnerTestSupport.bookingsOf
import com.example.PartnerTestSupport.collection
import com.example.PartnerTestSupport.document
import com.example.PartnerTestSupport.newViewModel
import com.example.PartnerTestSupport.profileOf
import com.example.PartnerTestSupport.settleUntil
import com.example.PartnerTestSupport.signInNewPartner
import com.example.data.model.PartnerBooking
import com.example.data.model.PartnerNavTab
import com.example.data.repository.HeyBuddyPartnerRepository
import com.example.location.BuddyLocationForegroundService
import com.example.location.GeoPointLatLng
import com.example.location.PartnerLocationEngine
import com.example.location.PublicVenueSearchResult
import com.example.location.SpatialCellIndexer
import com.example.update.PartnerUpdateManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PartnerDutyJobsTest {
    private lateinit var uid: String
    private lateinit var vm: PartnerViewModel

    @Before
    fun setUp() {
        // The permissions are granted before the view model is built, so any location call it
        // makes finds them in place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        uid = signInNewPartner()
        vm = newViewModel(uid)
    }

    /**
     * The offer is written through the repository directly. The helper then waits until the view
     * model's bookings list shows it and returns that copy. The default OTP, 4821, is the one the
     * session test enters, and 200 × 1 hour gives a 160 payout.
     */
    private fun createOffer(otp: String = "4821"): PartnerBooking {
        val id = runBlocking {
            HeyBuddyPartnerRepository(app).createIncomingDispatchOffer(
                PartnerBooking(customerName = "Ravi", pickupVenue = "Lakeside Cafe", startOtp = otp, hourlyRateInr = 200, durationHours = 1)
            ).getOrThrow()
        }
        settleUntil { bookingsOf(vm).any { it.id == id } }
        return bookingsOf(vm).first { it.id == id }
    }

    private fun booking(id: String) = bookingsOf(vm).first { it.id == id }

    /**
     * The status is read from the stored document, not from the view model.
     */
    private fun status(id: String) = document("users/$uid/bookings/$id")?.get("status")

    @Test
    fun goingOnlineWritesProfileAndDirectoryAndStartsTheDutyService() {
        // currentlyOnline = false means go online.
        vm.togglePartnerOnlineDuty(currentlyOnline = false)
        settleUntil { profileOf(vm).isOnline && vm.statusBannerMessage.value?.startsWith("You are Online") == true }
        assertEquals(true, document("users/$uid")?.get("isOnline"))
        assertEquals(true, document("buddy_directory/$uid")?.get("isOnline"))
        // nextStartedService takes the next recorded service start, which must be the location
        // foreground service.
        val started = shadowOf(app).nextStartedService
        assertEquals(BuddyLocationForegroundService::class.java.name, started.component?.className)
        // The test waits until the directory lists this partner and the shift timer has counted at
        // least 2 seconds.
        settleUntil { vm.onlineBuddyDirectoryState.value.any { it.userId == uid } && vm.onlineShiftSeconds.value >= 2 }

        // currentlyOnline = true means go offline, which must drop the directory entry and stop
        // the service.
        vm.togglePartnerOnlineDuty(currentlyOnline = true)
        settleUntil { !profileOf(vm).isOnline && vm.statusBannerMessage.value?.startsWith("You are Offline") == true }
        assertNull(document("buddy_directory/$uid"))
        assertEquals(BuddyLocationForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // Today's online time is kept on the device under today's date.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // The shift time is kept under a key made of the prefix and the yyyy-MM-dd date. It must
        // be at least the 2 seconds already waited and no more than the live counter.
        val kept = app.getSharedPreferences(PartnerViewModel.PREFS_NAME, 0).getLong("shift_seconds_$today", 0L)
        assertTrue(kept >= 2 && kept <= vm.onlineShiftSeconds.value)
    }

    @Test
    fun acceptMovesTheOfferEnRouteAndPostsTheChatMessage() {
        val offer = createOffer()
        vm.acceptIncomingBooking(offer)
        // Acceptance has three separate effects: the stored status, the posted chat message and
        // the session overlay.
        settleUntil { status(offer.id) == "EN_ROUTE" && vm.messagesState.value.isNotEmpty() && vm.showActiveSessionOverlay.value }
        assertEquals("EN_ROUTE", document("dispatch_bookings/${offer.id}")?.get("status"))
        assertTrue(vm.messagesState.value.single().text.contains("accepted your Listening & Talk Companion request"))

        // A second offer can't be accepted while this session is active.
        val second = createOffer()
        // The test waits until the view model sees the first booking as active, so the guard
        // refuses the second offer for that reason.
        settleUntil { booking(offer.id).isActiveSession }
        vm.acceptIncomingBooking(second)
        settleUntil { vm.statusBannerMessage.value?.startsWith("Complete your current session") == true }
        // The refused accept leaves the second offer at the status it was created with.
        assertEquals("NEW_REQUEST", status(second.id))
    }

    @Test
    fun fullSessionFromArrivalToSettlementCreditsEightyPercent() {
        val offer = createOffer()
        vm.acceptIncomingBooking(offer)
        settleUntil { booking(offer.id).status == "EN_ROUTE" }
        vm.markArrivedAtPickupVenue(booking(offer.id))
        settleUntil { booking(offer.id).status == "ARRIVED" }

        vm.verifyCustomerOtpAndStartSession(booking(offer.id), "1111")
        // The banner quotes the wrong OTP, and the booking stays ARRIVED.
        settleUntil { vm.statusBannerMessage.value?.startsWith("Incorrect OTP (1111)") == true }
        assertEquals("ARRIVED", status(offer.id))
        // A right OTP whose start can't be saved (the booking is gone) stops the timer and says so.
        vm.verifyCustomerOtpAndStartSession(booking(offer.id).copy(id = "gone"), "4821")
        settleUntil { vm.statusBannerMessage.value?.startsWith("Could not start the session") == true }
        // The session timer must be back at zero after the failed save.
        assertEquals(0L, vm.liveSessionElapsedSeconds.value)

        // Only digits are kept, and only the first four of them: 4, 8, 2, 1 from the digits 4, 8,
        // 2, 1, 9.
        vm.updateOtpInput("48a21x9")
        assertEquals("4821", vm.enteredOtpInput.value)
        vm.verifyCustomerOtpAndStartSession(booking(offer.id), vm.enteredOtpInput.value)
        settleUntil { booking(offer.id).status == "ONGOING" }
        // The stored booking records that the OTP was verified.
        assertEquals(true, document("users/$uid/bookings/${offer.id}")?.get("otpVerified"))

        vm.confirmMidSessionSafetyCheckIn(booking(offer.id))
        settleUntil { booking(offer.id).safetyCheckInPassed }

        // Gross is 200 × 1 hour, so 160 is credited and the screen switches to EARNINGS. The
        // rating of 9 is stored as 5.
        vm.completeActiveSessionAndSettle8020(booking(offer.id), 9L, "Friendly")
        settleUntil { booking(offer.id).status == "PAID" && profileOf(vm).walletBalanceInr == 160L && vm.selectedTab.value == PartnerNavTab.EARNINGS }
        assertEquals(1L, profileOf(vm).completedSessions)
        assertEquals(5L, document("users/$uid/bookings/${offer.id}")?.get("customerRatingGiven"))

        // Settled where the profile on screen is still loading, the pay adds to the stored wallet.
        val loading = PartnerViewModel(HeyBuddyPartnerRepository(app), PartnerLocationEngine(app), PartnerUpdateManager(app), app, uid)
        loading.completeActiveSessionAndSettle8020(createOffer(), 5L, "")
        settleUntil { profileOf(vm).walletBalanceInr == 320L && profileOf(vm).completedSessions == 2L }
    }

    @Test
    fun haltingTheSessionFilesAnIncidentAndCancels() {
        val offer = createOffer()
        vm.acceptIncomingBooking(offer)
        settleUntil { booking(offer.id).isActiveSession }
        // A safety stop must file one CRITICAL, ESCALATED incident for the booking and cancel it.
        vm.triggerUnconditionalSafetyStopOrSos(booking(offer.id), "SAFETY_STOP", "Customer insisted on a private place")
        settleUntil { vm.incidentsState.value.isNotEmpty() && status(offer.id) == "CANCELLED" }
        val incident = vm.incidentsState.value.single()
        assertEquals(offer.id, incident.bookingId)
        assertEquals("CRITICAL", incident.severity)
        assertEquals("ESCALATED", incident.status)
    }

    @Test
    fun sentChatMessageShowsAndBlankIsIgnored() {
        // The blank message is ignored and the other is trimmed, so exactly one document is
        // stored.
        vm.sendPartnerChatMessage("booking_1", "   ")
        vm.sendPartnerChatMessage("booking_1", "  Reaching the gate now ")
        settleUntil { vm.messagesState.value.isNotEmpty() }
        val message = vm.messagesState.value.single()
        assertEquals("Reaching the gate now", message.text)
        assertEquals("PARTNER", message.senderRole)
        assertEquals(1, collection("users/$uid/messages").size)
    }

    @Test
    fun gpsFixReachesTheCurbFixWithItsCells() {
        val locationManager = app.getSystemService(LocationManager::class.java)
        // The fix goes through the shadow LocationManager, the same path a real GPS update would
        // take.
        shadowOf(locationManager).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 18.5204
                longitude = 73.8567
                accuracy = 6f
                time = System.currentTimeMillis()
            }
        )
        // The fix starts at latitude 0.0, so a non-zero value means the simulated fix has arrived.
        settleUntil { vm.currentCurbFix.value.latitude != 0.0 }
        val fix = vm.currentCurbFix.value
        // Both cells must be computed from the snapped fix's own coordinates: a precision-8
        // geohash and an H3 resolution-9 cell.
        assertEquals(SpatialCellIndexer.encodeGeohash(fix.latitude, fix.longitude, 8), fix.geohashCell)
        assertEquals(SpatialCellIndexer.encodeH3Res9HexId(fix.latitude, fix.longitude), fix.h3HexCellId)
        assertTrue(fix.streetName.startsWith("Live GPS"))

        // The map's recenter snaps the fix again and reports it.
        vm.refreshHardwareGpsAndCurbSnap()
        settleUntil { vm.statusBannerMessage.value?.startsWith("Location updated: Live GPS") == true }
        // The fetching flag must be cleared once the refresh reports its result.
        assertFalse(vm.isLocationFetching.value)
    }

    @Test
    fun onlinePartnerIsToldOfTheNextRequestAndItsCountdownRuns() {
        // The partner is put online first, because the next request is only announced to an online
        // partner.
        vm.togglePartnerOnlineDuty(currentlyOnline = false)
        settleUntil { profileOf(vm).isOnline }
        val offer = createOffer()
        vm.receiveNextLiveDispatchRequest()
        settleUntil { vm.statusBannerMessage.value?.startsWith("New request:") == true }
        // The banner must include the payout, marked by (+₹.
        assertTrue(vm.statusBannerMessage.value!!.contains("(+₹"))
        // The countdown only needs to drop below 29 seconds to show that it is ticking.
        settleUntil { vm.offerCountdownSeconds.value < 29 }
        assertTrue(bookingsOf(vm).any { it.id == offer.id })
    }

    @Test
    fun routePreviewToAVenueSetsTheRoute() {
        // The arguments are, in order: name, address label, latitude, longitude, distance and
        // cell.
        vm.previewRouteToPublicVenue(PublicVenueSearchResult("Saras Baug", "Sadashiv Peth · Verified Public Curb", 18.5011, 73.8524, 1.2, "te7u"))
        settleUntil { vm.activeRouteResult.value != null }
        val route = vm.activeRouteResult.value!!
        // The route's polyline must end exactly at the venue.
        assertEquals(GeoPointLatLng(18.5011, 73.8524), route.polylinePoints.last())
        // The banner quotes the route's own distance and duration.
        assertTrue(vm.statusBannerMessage.value!!.startsWith("Route to Saras Baug: ${route.distanceKm} km · ETA ${route.durationMinutes} mins"))
    }

    @Test
    fun declinedOfferLeavesTheIncomingList() {
        val offer = createOffer()
        // Declining must mark the dispatch copy DECLINED and must not open the session overlay.
        vm.declineIncomingBooking(offer)
        settleUntil { bookingsOf(vm).none { it.id == offer.id && it.isIncomingOffer } }
        assertEquals("DECLINED", document("dispatch_bookings/${offer.id}")?.get("status"))
        assertFalse(vm.showActiveSessionOverlay.value)
    }

    @Test
    fun serviceModeFilterIsSavedOnTheProfile() {
        vm.updateServiceModeFilter("HYPERLOCAL_ASSISTANCE")
        settleUntil { profileOf(vm).serviceModeFilter == "HYPERLOCAL_ASSISTANCE" }
        // The filter change must not create a directory entry for a partner who is offline.
        assertNull(document("buddy_directory/$uid"))
    }
}
