/*
 * Flips the partner's online state. It builds an updated profile from the current profile and the
 * latest curb fix, saves it and records the duty status in the repository. It then starts or stops
 * the foreground duty service and shows a banner. Going offline also saves today's shift seconds
 * before the service stops.
 */
package com.example.viewmodel

import com.example.data.model.PartnerProfile
import com.example.data.model.UiState
import com.example.location.BuddyLocationForegroundService

suspend fun PartnerViewModel.toggleOnlineDuty(currentlyOnline: Boolean) {
    // The new state is the inverse of the caller's argument, not of the stored profile, so a stale
    // argument flips the wrong way.
    val goingOnline = !currentlyOnline
    
    // Grab current curb fix coordinates
    val cell = _currentCurbFix.value
    
    // Uses the default profile whenever the profile state is not a success.
    val currentProfile = (partnerProfileState.value as? UiState.Success<PartnerProfile>)?.data
        ?: defaultPartnerProfile()
    
    val updatedProfile = currentProfile.copy(
        isOnline = goingOnline,
        latitude = cell.latitude,
        longitude = cell.longitude,
        geohashCell = cell.geohashCell,
        h3HexCellId = cell.h3HexCellId
    )
    
    // Save on repository
    repository.upsertPartnerProfile(updatedProfile)
    
    // Activate or deactivate duty in the repository
    repository.updateOnlineDutyStatus(
        isOnline = goingOnline,
        latitude = cell.latitude,
        longitude = cell.longitude,
        geohashCell = cell.geohashCell,
        h3HexCellId = cell.h3HexCellId,
        partnerName = updatedProfile.displayName,
        hourlyRateInr = updatedProfile.hourlyRateInr,
        profileSnapshot = updatedProfile
    )

    if (goingOnline) {
        BuddyLocationForegroundService.startDutyService(
            appContext,
            "Online · Ready for nearby companion requests"
        )
        showTransientBanner("You are Online · Listening for nearby requests", 3000)
    } else {
        // Persist today's shift duration before stopping the duty service
        val loggedSeconds = _onlineShiftSeconds.value
        persistTodayShiftSeconds(loggedSeconds)
        BuddyLocationForegroundService.stopDutyService(appContext)
        showTransientBanner("You are Offline · Duty paused", 2500)
    }
}
