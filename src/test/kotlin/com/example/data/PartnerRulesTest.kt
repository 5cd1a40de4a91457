/*
 * Pure JVM tests, without Robolectric, of the partner business rules in PartnerCatalog,
 * PartnerBooking and PartnerProfile. They cover the 80% payout and its rounding, start-OTP
 * matching, the fallback order for a booking's payout, the booking status groups, setup-step
 * counting, and consistency checks on the catalog.
 */
package com.example.data

import com.example.data.model.PartnerBooking
import com.example.data.model.PartnerCatalog
import com.example.data.model.PartnerProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PartnerRulesTest {
    @Test
    fun netPayoutIsEightyPercentRoundedHalfUpAndZeroForNoGross() {
        // 149 × 0.8 = 119.2, which rounds to 119.
        assertEquals(119L, PartnerCatalog.computeNetPartnerPayout(149))
        assertEquals(2L, PartnerCatalog.computeNetPartnerPayout(3)) // 2.4 rounds down
        assertEquals(4L, PartnerCatalog.computeNetPartnerPayout(5)) // exactly 4
        assertEquals(1L, PartnerCatalog.computeNetPartnerPayout(1)) // 0.8 rounds up
        assertEquals(0L, PartnerCatalog.computeNetPartnerPayout(0))
        // A negative gross gives 0, the same as no gross.
        assertEquals(0L, PartnerCatalog.computeNetPartnerPayout(-50))
    }

    @Test
    fun startOtpMustBeFourDigitsAndMatchAfterTrimming() {
        // Both sides are trimmed before comparing. Equal strings still fail unless they are
        // exactly four digits, as the letter and five-digit cases show.
        assertTrue(PartnerCatalog.isStartOtpMatch(" 4821", "4821 "))
        assertFalse(PartnerCatalog.isStartOtpMatch("4821", "4812"))
        assertFalse(PartnerCatalog.isStartOtpMatch("48a1", "48a1"))
        assertFalse(PartnerCatalog.isStartOtpMatch("48215", "48215"))
    }

    @Test
    fun bookingPayoutPrefersStoredThenGrossThenRate() {
        // The stored buddyPayoutInr wins over everything else. Without it, the payout is 80% of
        // gross (1,000 gives 800). Failing that, it is rate × hours with 0 hours counted as 1: 500
        // gives 400, and 500 × 3 = 1,500 gives 1,200. With nothing set, the payout is 0.
        assertEquals(100L, PartnerBooking(buddyPayoutInr = 100, grossAmountInr = 1_000, hourlyRateInr = 500).effectiveNetPayoutInr)
        assertEquals(800L, PartnerBooking(grossAmountInr = 1_000, hourlyRateInr = 500).effectiveNetPayoutInr)
        assertEquals(400L, PartnerBooking(hourlyRateInr = 500, durationHours = 0).effectiveNetPayoutInr)
        assertEquals(1_200L, PartnerBooking(hourlyRateInr = 500, durationHours = 3).effectiveNetPayoutInr)
        assertEquals(0L, PartnerBooking().effectiveNetPayoutInr)
    }

    @Test
    fun bookingStatusGroupsDoNotOverlap() {
        assertTrue(PartnerBooking(status = "PENDING").isIncomingOffer)
        assertTrue(PartnerBooking(status = "ARRIVED").isActiveSession)
        assertTrue(PartnerBooking(status = "PAID").isCompletedOrPaid)
        val cancelled = PartnerBooking(status = "CANCELLED")
        // CANCELLED must fall in none of the three groups.
        assertFalse(cancelled.isIncomingOffer || cancelled.isActiveSession || cancelled.isCompletedOrPaid)
    }

    @Test
    fun setupStepsCountNameAndPhoneTogetherAndCompleteAtSix() {
        // A name alone counts for nothing, because name and phone together form one step.
        assertEquals(0, PartnerProfile(displayName = "Asha").completedSetupStepsCount)
        val three = PartnerProfile(city = "Pune", displayName = "Asha", phone = "98", upiVpa = "a@upi")
        // City, name with phone, and UPI make three steps; adding Aadhaar, police verification and
        // languages reaches the six that count as complete.
        assertEquals(3, three.completedSetupStepsCount)
        assertFalse(three.isSetupComplete)
        assertTrue(three.copy(aadhaarVerified = true, policeVerified = true, languages = "Hindi").isSetupComplete)
    }

    @Test
    fun catalogSlotIdsAreUniqueAndOnlyListeningIsLive() {
        // Availability ids must be unique, only the listening companion may carry the LIVE tag,
        // and the two percentages must add up to exactly 100.
        assertEquals(PartnerCatalog.availabilityPreferences.size, PartnerCatalog.availabilityPreferences.map { it.id }.toSet().size)
        assertEquals(listOf("listening_companion"), PartnerCatalog.allServiceSkills.filter { it.tagLabel == "LIVE" }.map { it.skillId })
        assertEquals(100, PartnerCatalog.PARTNER_SHARE_PCT + PartnerCatalog.PLATFORM_FEE_PCT)
    }
}
