/*
 * Exercises, under Robolectric, the partner jobs that make real network calls: the update check,
 * download, pause and resume, checksum verification and installer hand-off of
 * PartnerUpdateManager, venue search through PartnerLocationEngine, and duty and booking sync
 * through PartnerCloudBridge. setUp registers free space for the data directory and then builds a
 * new manager for each test. Each update test starts from checkedManifest, which forces a manual
 * check and insists on an optional update. Work that runs in the background is awaited by polling
 * state with settleUntil. The server's request log, read back through recordedRequests, shows what
 * was actually sent.
 */
package com.example

import android.content.Intent
import android.os.Environment
import com.example.PartnerTestSupport.app
import com.example.PartnerTestSupport.newViewModel
import com.example.PartnerTestSupport.settleUntil
import com.example.PartnerTestSupport.signInNewPartner
import com.example.data.remote.PartnerCloudBridge
import com.example.location.PartnerLocationEngine
import com.example.update.PartnerDownloadProgressState
import com.example.update.PartnerUpdateEvaluation
import com.example.update.PartnerUpdateManager
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/** Jobs that reach the servers; run against stubs/server with -Pstub (see the README). */
@RunWith(RobolectricTestRunner::class)
class PartnerStubBackedJobsTest {
    private lateinit var manager: PartnerUpdateManager

    @Before
    fun setUp() {
        // The host's part: Robolectric reports no free space unless told.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000)
        // Built only after the stats are registered, so any free-space reading the manager takes
        // sees the registered figures.
        manager = PartnerUpdateManager(app)
    }

    /**
     * runBlocking waits for the check to finish before evaluationState is read. The hard cast
     * throws if the evaluation is anything other than OptionalUpdateAvailable (up to date,
     * mandatory or rejected), which fails the calling test at its first step.
     */
    private fun checkedManifest() = runBlocking {
        manager.checkForNetworkUpdates(forceUserManual = true)
        (manager.evaluationState.value as PartnerUpdateEvaluation.OptionalUpdateAvailable).manifest
    }

    @Test
    fun updateCheckDownloadVerifyAndInstall() {
        val manifest = checkedManifest()
        // These are the version values the server's manifest must carry; the partial-file name in
        // the pause test also uses version 14.
        assertEquals(14, manifest.versionCode)
        assertEquals("1.3.0", manifest.latestVersion)

        manager.startDownload(manifest)
        // This wait allows 20 s instead of the default 8 s, because it covers the whole transfer
        // plus hashing.
        settleUntil(20_000) { manager.downloadState.value is PartnerDownloadProgressState.VerifiedReadyToInstall }
        val ready = manager.downloadState.value as PartnerDownloadProgressState.VerifiedReadyToInstall
        assertEquals(manifest.sha256, ready.sha256Hex)
        assertEquals(manifest.apkSizeBytes, ready.apkFile.length())

        // getOrThrow rethrows a failed Result, so a refused installer start fails here rather than
        // at the intent checks. The intent is then taken from the shadow application's record of
        // started activities.
        assertEquals(0, manager.initiatePackageInstallerSession(ready.apkFile).getOrThrow())
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("${app.packageName}.update.fileprovider", install.data?.authority)
    }

    @Test
    fun pauseStopsALiveDownloadAndResumeFinishesItFromThePartialFile() {
        val manifest = checkedManifest()
        // The in-progress download lands in this .part file, and the test measures its length to
        // see how far the transfer got.
        val part = File(app.cacheDir, "partner_updates/heybuddy-buddy-14.apk.part")
        // The kbps query slows the transfer, so the pause lands while bytes are still arriving.
        manager.startDownload(manifest.copy(apkUrl = manifest.apkUrl + "?kbps=40"))
        // The safe cast with ?: 0 keeps polling through any state other than Downloading, until at
        // least one byte is in.
        settleUntil { ((manager.downloadState.value as? PartnerDownloadProgressState.Downloading)?.downloadedBytes ?: 0) > 0 }
        manager.pauseDownload(manifest)

        // Together with the later 500 ms sleep, this checks that pausing really stops writes: the
        // state must report exactly the partial file's length, and that length must not grow
        // afterwards.
        Thread.sleep(1_500) // the server is still sending
        val paused = part.length()
        assertEquals(PartnerDownloadProgressState.PausedInterrupted(paused, manifest.apkSizeBytes), manager.downloadState.value)
        Thread.sleep(500)
        assertEquals(paused, part.length())

        // On a paused download, togglePauseResume resumes it.
        manager.togglePauseResume(manifest)
        settleUntil(20_000) { manager.downloadState.value is PartnerDownloadProgressState.VerifiedReadyToInstall }
        assertEquals(manifest.sha256, (manager.downloadState.value as PartnerDownloadProgressState.VerifiedReadyToInstall).sha256Hex)
        // The server log must hold a request whose "from" equals the paused length, showing that
        // the resume continued from the partial file instead of starting over.
        assertTrue(recordedRequests().contains("{\"path\":\"/downloads/heybuddy-partner-14.apk\",\"from\":$paused}"))
    }

    @Test
    fun wrongChecksumFailsAndDeletesTheDownload() {
        // Only the expected hash is replaced, so the real file is downloaded and verification of
        // it must fail.
        val manifest = checkedManifest().copy(sha256 = "0".repeat(64))
        // The call is awaited directly here instead of through startDownload, so the state can be
        // read at once without polling.
        runBlocking { manager.downloadAndVerifyApk(manifest) }
        val failed = manager.downloadState.value as PartnerDownloadProgressState.Failed
        assertEquals("CHECKSUM_MISMATCH", failed.reasonCode)
        // It is the finished .apk name, not the .part file, that must be gone after the mismatch.
        assertFalse(File(app.cacheDir, "partner_updates/heybuddy-buddy-14.apk").exists())
    }

    @Test
    fun venueSearchReturnsTheStubsMatchesNearestFirst() {
        val results = runBlocking { PartnerLocationEngine(app).searchPublicMeetingVenues("cafe", 18.52, 73.85) }
        assertEquals(listOf("Cafe Goodluck", "Vohuman Cafe", "Lakeside Cafe", "Blue Tokai Cafe", "Jehangir Art Gallery Cafe"), results.map { it.name })
        // The result must already be in ascending distance order, so it equals its own sorted
        // copy.
        assertEquals(results.map { it.distanceKm }.sorted(), results.map { it.distanceKm })
        assertEquals("Deccan · Verified Public Curb", results.first().addressLabel)
    }

    @Test
    fun goingOnlineReachesTheDutyEndpoint() {
        // The health check's Result must succeed and its text must contain UP before the duty flow
        // is tried.
        assertTrue(runBlocking { PartnerCloudBridge.checkCloudHealth() }.getOrThrow().contains("UP"))
        val uid = signInNewPartner()
        val vm = newViewModel(uid)
        // Passing currentlyOnline = false asks the view model to go online.
        vm.togglePartnerOnlineDuty(currentlyOnline = false)
        // The test waits until the server has logged a duty request carrying this partner's id and
        // an ONLINE status.
        settleUntil(10_000) {
            recordedRequests().any { it.contains("/admin/partners/duty") && it.contains("\"partner_id\":\"$uid\"") && it.contains("\"duty_status\":\"ONLINE\"") }
        }
        // A refused sync (the stub refuses a blank id) is a failure, not a success.
        assertTrue(runBlocking { PartnerCloudBridge.syncDutyStatus("", "Asha", true, 149L) }.isFailure)
        // A booking status sync with a blank id must fail in the same way.
        assertTrue(runBlocking { PartnerCloudBridge.syncBookingStatusToCloud("", "ACCEPTED") }.isFailure)
    }

    /**
     * Each call fetches the server's whole request log again, with one recorded request per line.
     */
    private fun recordedRequests(): List<String> =
        URL("https://localhost:8443/stub/requests").readText().lines()
}
