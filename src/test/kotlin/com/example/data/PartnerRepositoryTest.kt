/*
 * Checks the partner repository against the shared Firestore for a partner that setUp has freshly
 * signed in. It covers profile upserts, creating dispatch offers and mirroring status changes.
 * Results are read back through document(), so each test checks the stored documents and not only
 * what the repository returns.
 */
package com.example.data

import com.example.PartnerTestSupport.app
import com.example.PartnerTestSupport.document
import com.example.PartnerTestSupport.signInNewPartner
import com.example.data.model.PartnerBooking
import com.example.data.model.PartnerProfile
import com.example.data.repository.HeyBuddyPartnerRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PartnerRepositoryTest {
    private lateinit var uid: String
    /**
     * This getter builds a new repository on every access, so no step relies on state kept inside
     * one instance.
     */
    private val repository get() = HeyBuddyPartnerRepository(app)

    @Before
    fun setUp() {
        uid = signInNewPartner()
    }

    @Test
    fun profileUpsertKeepsTheDirectoryEntryInStepWithTheOnlineFlag() = runBlocking {
        // An online profile must also get a buddy_directory entry, and the first write stamps
        // createdAt.
        repository.upsertPartnerProfile(PartnerProfile(displayName = "Asha", isOnline = true)).getOrThrow()
        assertEquals("Asha", document("buddy_directory/$uid")?.get("displayName"))
        val created = document("users/$uid")?.get("createdAt")
        assertNotNull(created)

        // Going offline removes the directory entry, but createdAt must keep its first value
        // across upserts.
        repository.upsertPartnerProfile(PartnerProfile(displayName = "Asha K", isOnline = false)).getOrThrow()
        assertNull(document("buddy_directory/$uid"))
        assertEquals(created, document("users/$uid")?.get("createdAt"))
        // first() takes the flow's current emission; the !! fails the test if no profile is
        // stored.
        val profile = repository.observePartnerProfile(uid).first()!!
        assertEquals(uid, profile.id)
        assertEquals("Asha K", profile.displayName)

        // An existing profile is left alone.
        repository.ensurePartnerProfileIfAbsent(PartnerProfile(displayName = "Other")).getOrThrow()
        // The name written by the second upsert survives ensurePartnerProfileIfAbsent.
        assertEquals("Asha K", document("users/$uid")?.get("displayName"))
    }

    @Test
    fun offersAreSplitEightyTwentyAndStatusIsMirroredToTheDispatchPool() = runBlocking {
        // With a zero duration the booking is stored as 1 hour. Gross is 199, the 80% payout is
        // 159.2 rounded to 159, and commission is the remaining 40.
        val id = repository.createIncomingDispatchOffer(PartnerBooking(hourlyRateInr = 199, durationHours = 0, customerName = "Meera")).getOrThrow()
        assertTrue(id.startsWith("hb_"))
        val stored = repository.getBookingById(uid, id).getOrThrow()!!
        assertEquals(199L, stored.grossAmountInr)
        assertEquals(159L, stored.buddyPayoutInr)
        assertEquals(40L, stored.platformCommissionInr)
        assertEquals(1L, stored.durationHours)

        // One status update must land in both the partner's own booking and the dispatch_bookings
        // copy.
        repository.updateBookingStatus(id, "ARRIVED", distanceKm = 0.0).getOrThrow()
        assertEquals("ARRIVED", document("users/$uid/bookings/$id")?.get("status"))
        assertEquals("ARRIVED", document("dispatch_bookings/$id")?.get("status"))
        // The pool is filtered to this uid because other tests' partners write to the same store.
        assertEquals(listOf(id), repository.observeCrossAppDispatchPool().first().filter { it.userId == uid }.map { it.id })

        // An unknown id makes an update fail, but a lookup succeeds with null.
        assertTrue(repository.updateBookingStatus("missing_booking", "ARRIVED").isFailure)
        assertNull(repository.getBookingById(uid, "missing_booking").getOrThrow())
    }
}
