/*
 * Works out a KYC status from the profile's setup progress, saves the profile with that status and
 * shows a banner with the completed step count.
 */
package com.example.viewmodel

import com.example.data.model.PartnerProfile

suspend fun PartnerViewModel.saveKycProfile(updatedProfile: PartnerProfile) {
    val completedCount = updatedProfile.completedSetupStepsCount
    // Full setup completion is checked before the count, so 2 steps done gives IN_PROGRESS and 0
    // steps gives PENDING.
    val resolvedStatus = when {
        updatedProfile.isSetupComplete -> "VERIFIED"
        completedCount > 0 -> "IN_PROGRESS"
        else -> "PENDING"
    }
    val finalProfile = updatedProfile.copy(kycStatus = resolvedStatus)
    repository.upsertPartnerProfile(finalProfile)
    showTransientBanner("Profile saved (${finalProfile.completedSetupStepsCount}/6 verification steps done).", 3000)
}
