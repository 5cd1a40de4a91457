/*
 * Holds fixed partner-facing catalog data and the small rules built around it. Availability slots
 * and service skills are in-memory lists used for display and selection, and the constants give
 * the revenue split and base rate. The payout functions turn a gross INR amount into the partner's
 * rounded share, using a ratio read from HeyBuddyBackendConfig. The OTP check compares a
 * customer-entered start code against the expected one. Nothing here holds mutable state, so calls
 * can happen in any order.
 */
package com.example.data.model

import com.example.data.remote.HeyBuddyBackendConfig

object PartnerCatalog {
    /**
     * Four slots in display order with lowercase id keys; timeRange is a plain string, so the
     * weekend entry can hold descriptive text instead of clock times.
     */
    val availabilityPreferences = listOf(
        PartnerAvailabilitySlot(
            id = "morning",
            title = "Morning",
            timeRange = "6:00 AM – 12:00 PM",
            subtitle = "Morning walks, café chats & daytime errands",
        ),
        PartnerAvailabilitySlot(
            id = "afternoon",
            title = "Afternoon",
            timeRange = "12:00 PM – 5:00 PM",
            subtitle = "Midday listening sessions & public local help",
        ),
        PartnerAvailabilitySlot(
            id = "evening",
            title = "Evening",
            timeRange = "5:00 PM – 10:00 PM",
            subtitle = "After-work companionship & public dining",
        ),
        PartnerAvailabilitySlot(
            id = "weekend",
            title = "Weekend",
            timeRange = "Sat & Sun · Flexible",
            subtitle = "Weekend outings, parks & conversation",
        ),
    )

    /**
     * Ten skills across two category strings, EMOTIONAL_COMPANION and HYPERLOCAL_ASSISTANCE; only
     * listening_companion is tagged LIVE and the rest are COMING SOON. Hourly rates run from 129
     * to 199 INR and are Long, matching the input type of the payout functions.
     */
    val allServiceSkills = listOf(
        PartnerServiceSkillCatalogItem(
            skillId = "listening_companion",
            title = "Listening & Talk Companion",
            description = "1-on-1 empathetic conversation & supportive company at verified public cafes or parks",
            category = "EMOTIONAL_COMPANION",
            hourlyRateInr = 149L,
            policy = "Public cafe or park meeting required · Right to stop anytime",
            tagLabel = "LIVE"
        ),
        PartnerServiceSkillCatalogItem(
            skillId = "shopping_assistance",
            title = "Shopping Assistance",
            description = "Accompany customers at malls, markets, and grocery runs",
            category = "HYPERLOCAL_ASSISTANCE",
            hourlyRateInr = 149L,
            policy = "Meet at mall main entrance gate",
            tagLabel = "COMING SOON"
        ),
        PartnerServiceSkillCatalogItem(
            skillId = "airport_assistance",
            title = "Airport Assistance",
            description = "Terminal drop/pickup companionship & elderly/first-time flyer support",
            category = "HYPERLOCAL_ASSISTANCE",
            hourlyRateInr = 199L,
            policy = "Meet at Departure or Arrival public gate",
            tagLabel = "COMING SOON"
        ),
        PartnerServiceSkillCatalogItem(
            skillId = "railway_assistance",
            title = "Railway Assistance",
            description = "Platform navigation, coach finding, and senior citizen boarding help",
            category = "HYPERLOCAL_ASSISTANCE",
            hourlyRateInr = 149L,
            policy = "Meet at Station Main Concourse Enquiry Desk",
            tagLabel = "COMING SOON"
        ),
        PartnerServiceSkillCatalogItem(
            skillId = "hospital_assistance",
            title = "Hospital Assistance",
            description = "OPD registration, pharmacy queue help & calm non-medical company",
            category = "HYPERLOCAL_ASSISTANCE",
            hourlyRateInr = 159L,
            policy = "Non-medical assistance only · Meet at Hospital Reception",
            tagLabel = "COMING SOON"
        ),
        PartnerServiceSkillCatalogItem(
            skillId = "luggage_help",
            title = "Luggage & Transit Help",
            description = "Help carrying bags across metro stations, bus stops, or lobbies",
            category = "HYPERLOCAL_ASSISTANCE",
            hourlyRateInr = 139L,
            policy = "Public transit & lobby areas only",
            tagLabel = "COMING SOON"
        ),
        PartnerServiceSkillCatalogItem(
            skillId = "event_companion",
            title = "Event & Movie Companion",
            description = "Attend concerts, standup comedy, exhibitions, or dining together",
            category = "EMOTIONAL_COMPANION",
            hourlyRateInr = 179L,
            policy = "Public ticketed venues only · Zero tolerance for harassment",
            tagLabel = "COMING SOON"
        ),
        PartnerServiceSkillCatalogItem(
            skillId = "walking_companion",
            title = "Walking & Fitness Buddy",
            description = "Morning or evening walks at public parks, lakes, or tracks",
            category = "EMOTIONAL_COMPANION",
            hourlyRateInr = 129L,
            policy = "Well-lit public parks and walkways only",
            tagLabel = "COMING SOON"
        ),
        PartnerServiceSkillCatalogItem(
            skillId = "personal_errands",
            title = "Personal Errands & Queue Buddy",
            description = "Bank visits, office queues, and everyday local errands",
            category = "HYPERLOCAL_ASSISTANCE",
            hourlyRateInr = 139L,
            policy = "Verified commercial offices & public counters",
            tagLabel = "COMING SOON"
        ),
        PartnerServiceSkillCatalogItem(
            skillId = "study_work_companion",
            title = "Study & Co-Working Companion",
            description = "Quiet focus partner at public co-working spaces, libraries, or cafes",
            category = "EMOTIONAL_COMPANION",
            hourlyRateInr = 149L,
            policy = "Public libraries, cafes & co-working hubs",
            tagLabel = "COMING SOON"
        )
    )

    /**
     * Percent split of a gross amount between partner and platform; the two values add up to 100.
     */
    const val PARTNER_SHARE_PCT: Int = 80

    const val PLATFORM_FEE_PCT: Int = 20

    /**
     * Equals the hourly rate of listening_companion, the only skill tagged LIVE.
     */
    const val BASE_HOURLY_RATE_INR: Long = 149

    /**
     * Returns the partner's share of a gross INR amount, rounded to the nearest whole rupee, with
     * halves rounding up.
     */
    fun computeNetPartnerPayout(grossAmountInr: Long): Long {
        // Zero or negative input short-circuits to 0, so the ratio is never applied to a
        // non-positive amount.
        if (grossAmountInr <= 0L) return 0L
        // For example, 149 gives 119.2, which rounds to 119; 199 gives 159.2, which rounds to 159.
        return Math.round(grossAmountInr.toDouble() * HeyBuddyBackendConfig.PARTNER_PAYOUT_RATIO)
    }

    /**
     * Applies the same calculation to an hourly rate; for example, walking_companion's 129 is
     * passed straight to computeNetPartnerPayout.
     */
    fun computeHourlyNetPayout(hourlyRateInr: Long): Long = computeNetPartnerPayout(hourlyRateInr)

    /**
     * Returns true only when the trimmed expected code is four digits and the trimmed candidate
     * equals it exactly.
     */
    fun isStartOtpMatch(expectedOtp: String, candidateOtp: String): Boolean {
        // Trimming both inputs lets surrounding spaces pass, so an expected " 0427" and a
        // candidate "0427 " match.
        val expected = expectedOtp.trim()
        val candidate = candidateOtp.trim()
        // An empty or malformed expected code, such as "12a4" or "123", makes every candidate
        // fail; isDigit accepts any Unicode digit, not only 0–9.
        return expected.length == 4 && expected.all { it.isDigit() } && candidate == expected
    }
}
