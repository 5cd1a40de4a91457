/*
 * Models a download's state as one of a closed set of cases: idle, transferring with byte counts
 * and speed, paused with a resume offset, verified with the APK file and hash, or failed.
 */
package com.example.update

import java.io.File

/**
 * Being sealed, a when over these states that covers each case needs no else branch.
 */
sealed interface PartnerDownloadProgressState {
    data object Idle : PartnerDownloadProgressState
    
    data class Downloading(
        val downloadedBytes: Long,
        val totalBytes: Long,
        val speedKbps: Int
    ) : PartnerDownloadProgressState

    data class PausedInterrupted(
        val resumeOffsetBytes: Long,
        val totalBytes: Long
    ) : PartnerDownloadProgressState

    data class VerifiedReadyToInstall(
        val apkFile: File,
        val sha256Hex: String
    ) : PartnerDownloadProgressState

    data class Failed(
        val reasonCode: String,
        val message: String
    ) : PartnerDownloadProgressState
}
