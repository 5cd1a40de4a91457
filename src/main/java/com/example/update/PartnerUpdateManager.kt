/*
 * Manages in-app updates: it keeps three user toggles and a remind-later version in private shared
 * preferences mirrored into state flows, obtains a manifest either from the network or by building
 * one locally for a release channel, signs it and publishes the result of
 * PartnerUpdateChecker.evaluateManifest as the evaluation state. When an optional update is
 * offered and auto-update is on, startDownload launches downloadAndVerifyApk on the manager's
 * scope. That download streams the APK into a .part file in the cache, resumes it with Range
 * requests, renames it and checks its SHA-256 before publishing a ready-to-install state. Pausing
 * cancels that job and records the byte offset reached. Installation tries a FileProvider view
 * intent first and falls back to a PackageInstaller session.
 */
package com.example.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Environment
import android.os.StatFs
import androidx.core.content.FileProvider
import com.example.BuildConfig
import com.example.data.remote.HeyBuddyBackendConfig
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Tiny data class used in buildSignedManifestForChannel helper to neatly bundle version metadata
private data class Quad<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)

/**
 * Needs a Context for preferences, the cache directory, storage stats, FileProvider and the
 * package manager; nothing here restricts it to an application context.
 */
class PartnerUpdateManager(private val context: Context) {
    /**
     * Build-time identity of the running app; every evaluation compares the offered manifest
     * against these values.
     */
    val installedApplicationId = BuildConfig.APPLICATION_ID
    val installedVersionCode = BuildConfig.VERSION_CODE
    val installedVersionName = BuildConfig.VERSION_NAME
    /**
     * Expected signing-certificate digest, written into every manifest built in this class and
     * passed to every evaluateManifest call.
     */
    val signingCertSha256 = "0b61bd9724747b24497ede6453d51c052d21d672aa7126fcf0fb752a08f24af4"

    /**
     * Backs the three toggle flows and remind-later version; each flow is seeded from it at
     * construction, with defaults true, true and false.
     */
    private val prefs = context.getSharedPreferences("partner_update_prefs", Context.MODE_PRIVATE)
    private val _autoCheckOnLaunch = MutableStateFlow(prefs.getBoolean("auto_check_on_launch", true))
    val autoCheckOnLaunch: StateFlow<Boolean> = _autoCheckOnLaunch.asStateFlow()

    private val _backgroundDownloadEnabled = MutableStateFlow(prefs.getBoolean("background_download_enabled", true))
    val backgroundDownloadEnabled: StateFlow<Boolean> = _backgroundDownloadEnabled.asStateFlow()

    private val _autoUpdateEnabled = MutableStateFlow(prefs.getBoolean("auto_update_enabled", false))
    val autoUpdateEnabled: StateFlow<Boolean> = _autoUpdateEnabled.asStateFlow()

    /**
     * SupervisorJob keeps one failed child, such as a download, from cancelling the scope;
     * children start on Main and the suspend functions switch to IO themselves.
     */
    private val managerScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * The current download; startDownload and pauseDownload cancel the previous job before
     * replacing or clearing this reference.
     */
    private var activeDownloadJob: Job? = null

    /**
     * -1 means no version has been dismissed; the value is handed to evaluateManifest except
     * during a manual network check.
     */
    private var remindLaterVersionCode = prefs.getInt("remind_later_version", -1)

    // Silent network query when the manager is created, if auto-check is enabled. It is dispatched
    // on Main, so it runs only after the constructor has set the channel and state flows below.
    init {
        if (_autoCheckOnLaunch.value) {
            managerScope.launch {
                checkForNetworkUpdates(forceUserManual = false)
            }
        }
    }

    /**
     * Each setter updates the flow first so observers see the change at once, then persists it
     * with apply(), which writes asynchronously.
     */
    fun setAutoCheckOnLaunch(enabled: Boolean) {
        _autoCheckOnLaunch.value = enabled
        prefs.edit().putBoolean("auto_check_on_launch", enabled).apply()
    }

    fun setBackgroundDownloadEnabled(enabled: Boolean) {
        _backgroundDownloadEnabled.value = enabled
        prefs.edit().putBoolean("background_download_enabled", enabled).apply()
    }

    /**
     * Turning auto-update on starts a download immediately only when an optional update is
     * currently offered and no download is running or already verified; any other evaluation state
     * starts nothing here.
     */
    fun setAutoUpdateEnabled(enabled: Boolean) {
        _autoUpdateEnabled.value = enabled
        prefs.edit().putBoolean("auto_update_enabled", enabled).apply()

        if (enabled) {
            val currentState = _evaluationState.value
            if (currentState is PartnerUpdateEvaluation.OptionalUpdateAvailable &&
                _downloadState.value !is PartnerDownloadProgressState.Downloading &&
                _downloadState.value !is PartnerDownloadProgressState.VerifiedReadyToInstall) {
                startDownload(currentState.manifest)
            }
        }
    }

    /**
     * Runs entirely on IO with 5-second connect and read timeouts; non-200 replies and any
     * exception leave the evaluation state as it was.
     */
    suspend fun checkForNetworkUpdates(forceUserManual: Boolean = false) {
        withContext(Dispatchers.IO) {
            try {
                val url = java.net.URL(HeyBuddyBackendConfig.updateManifestUrl)
                val connection = url.openConnection() as java.net.HttpURLConnection
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.requestMethod = "GET"
                connection.setRequestProperty("Accept", "application/json")

                if (connection.responseCode == java.net.HttpURLConnection.HTTP_OK) {
                    val responseStr = connection.inputStream.bufferedReader().use { it.readText() }
                    val responseJson = org.json.JSONObject(responseStr)

                    // Missing fields fall back to defaults: without a version name and code the
                    // manifest describes the installed build, and without mandatory the update
                    // counts as optional.
                    val serverVersionName = responseJson.optString("latest_version_name", installedVersionName)
                    val serverVersionCode = responseJson.optInt("latest_version_code", installedVersionCode)
                    val minSupportedVersionCode = responseJson.optInt("min_supported_version_code", 1)
                    val apkSize = responseJson.optLong("apk_size_bytes", 17500000L)
                    val apkUrlStr = responseJson.optString("apk_url", "https://partner-updates.example/gradio_api/downloads/heybuddy-partner-release.apk")
                    val serverChecksum = responseJson.optString("sha256", "")
                    val isMandatory = responseJson.optBoolean("mandatory", false)
                    
                    // Notes are copied element by element; when the array is absent a single fixed
                    // note is used instead.
                    val releaseNotesArray = responseJson.optJSONArray("release_notes")
                    val notesList = if (releaseNotesArray != null) {
                        List(releaseNotesArray.length()) { idx -> releaseNotesArray.getString(idx) }
                    } else listOf("Official Partner Production v1.2.0 (Build 13)")

                    // The channel id comes from the user's current selection, not from the server
                    // response.
                    val selectedChan = _selectedChannel.value.id
                    // Arguments are positional, so their order must follow PartnerUpdateManifest's
                    // constructor exactly.
                    val realManifest = PartnerUpdateManifest(
                        "com.aistudio.heybuddypartner.rqmxtv",
                        installedApplicationId,
                        "android",
                        selectedChan,
                        serverVersionName,
                        serverVersionCode,
                        minSupportedVersionCode,
                        isMandatory,
                        notesList,
                        apkUrlStr,
                        apkSize,
                        serverChecksum,
                        "",
                        signingCertSha256
                    )

                    // The signature covers canonicalPayload() of the manifest as built; it is
                    // attached with copy so the payload itself is left unchanged.
                    val updatedManifest = realManifest.copy(
                        signatureBase64 = PartnerApkIntegrityVerifier.signCanonicalPayloadForRelease(realManifest.canonicalPayload())
                    )

                    // Example: after the user dismissed version 14, an automatic check passes 14
                    // while a manual check passes -1, so the dismissed update can be offered
                    // again.
                    val remindLaterVer = if (forceUserManual) -1 else remindLaterVersionCode
                    val updatedEvaluation = PartnerUpdateChecker.evaluateManifest(
                        manifest = updatedManifest,
                        installedApplicationId = installedApplicationId,
                        installedVersionCode = installedVersionCode,
                        expectedSigningCertSha256 = signingCertSha256,
                        remindLaterVersionCode = remindLaterVer
                    )
                    // Set from the IO thread; MutableStateFlow accepts concurrent writes, and
                    // collectors observe the new value on their own dispatchers.
                    _evaluationState.value = updatedEvaluation

                    // Same guard as in setAutoUpdateEnabled, so repeated checks during a running
                    // or finished download do not restart it.
                    if (_autoUpdateEnabled.value && updatedEvaluation is PartnerUpdateEvaluation.OptionalUpdateAvailable &&
                        _downloadState.value !is PartnerDownloadProgressState.Downloading &&
                        _downloadState.value !is PartnerDownloadProgressState.VerifiedReadyToInstall) {
                        startDownload(updatedEvaluation.manifest)
                    }
                }
                // Reached for any response code, but skipped when an exception is thrown earlier.
                connection.disconnect()
            } catch (e: Exception) {
                // On a failed network query the current evaluation state is kept
            }
        }
    }

    /**
     * A restarted download resumes from whatever .part file the cancelled job left behind, because
     * downloadAndVerifyApk reads its offset from that file.
     */
    fun startDownload(manifest: PartnerUpdateManifest) {
        activeDownloadJob?.cancel()
        activeDownloadJob = managerScope.launch {
            downloadAndVerifyApk(manifest = manifest)
        }
    }

    /**
     * Publishes PausedInterrupted right away instead of waiting for the cancelled job to unwind;
     * that job's CancellationException handler may publish the same state once more.
     */
    fun pauseDownload(manifest: PartnerUpdateManifest) {
        activeDownloadJob?.cancel()
        activeDownloadJob = null
        // This path must match tempApkFile in downloadAndVerifyApk or the offset shown here will
        // not be the one resumed from.
        val cacheDir = File(context.cacheDir, "partner_updates")
        val partFile = File(cacheDir, "heybuddy-buddy-${manifest.versionCode}.apk.part")
        // The file length is preferred over the last reported progress, which is throttled to 150
        // ms and can lag; e.g. a file of 6,291,456 bytes while the state still says 6,000,000
        // gives an offset of 6,291,456.
        val currentBytes = if (partFile.exists()) partFile.length() else (_downloadState.value as? PartnerDownloadProgressState.Downloading)?.downloadedBytes ?: 0L
        _downloadState.value = PartnerDownloadProgressState.PausedInterrupted(resumeOffsetBytes = currentBytes, totalBytes = manifest.apkSizeBytes)
    }

    /**
     * Resuming is a plain restart; the Range offset is recomputed from the .part file.
     */
    fun resumeDownload(manifest: PartnerUpdateManifest) {
        startDownload(manifest)
    }

    /**
     * Every state other than Downloading, including Idle, Failed and VerifiedReadyToInstall, leads
     * to startDownload.
     */
    fun togglePauseResume(manifest: PartnerUpdateManifest) {
        if (_downloadState.value is PartnerDownloadProgressState.Downloading) {
            pauseDownload(manifest)
        } else {
            resumeDownload(manifest)
        }
    }

    private val sampleApkPayloadBytes = "HEYBUDDY_PARTNER_SIGNED_APK_BINARY_V105".toByteArray(Charsets.UTF_8)
    /**
     * Digest of the fixed payload, computed once during construction.
     */
    val sampleApkSha256Hex = PartnerApkIntegrityVerifier.computeSha256Hex(sampleApkPayloadBytes)

    // Active simulated channel state flow
    private val _selectedChannel = MutableStateFlow(PartnerReleaseChannel.STABLE)
    val selectedChannel: StateFlow<PartnerReleaseChannel> = _selectedChannel.asStateFlow()

    /**
     * Seeded with a locally built STABLE manifest and no remind-later argument, so
     * evaluateManifest's own default applies until a later call passes one.
     */
    private val _evaluationState = MutableStateFlow<PartnerUpdateEvaluation>(
        PartnerUpdateChecker.evaluateManifest(
            manifest = buildSignedManifestForChannel(PartnerReleaseChannel.STABLE),
            installedApplicationId = installedApplicationId,
            installedVersionCode = installedVersionCode,
            expectedSigningCertSha256 = signingCertSha256
        )
    )
    val evaluationState: StateFlow<PartnerUpdateEvaluation> = _evaluationState.asStateFlow()

    /**
     * Written only by downloadAndVerifyApk, pauseDownload, selectChannel and triggerSecurityDrill.
     */
    private val _downloadState = MutableStateFlow<PartnerDownloadProgressState>(PartnerDownloadProgressState.Idle)
    val downloadState: StateFlow<PartnerDownloadProgressState> = _downloadState.asStateFlow()

    /**
     * Builds and signs a manifest for the chosen release channel.
     */
    fun buildSignedManifestForChannel(
        channel: PartnerReleaseChannel,
        mandatoryOverride: Boolean = false,
        minSupportedOverride: Int = 1,
        maintenanceOverride: Boolean = false
    ): PartnerUpdateManifest {
        // STABLE reuses the installed version name and code, while BETA and INTERNAL carry the
        // fixed codes 14 and 15 and larger sizes.
        val (ver, code, size, notes) = when (channel) {
            PartnerReleaseChannel.STABLE -> Quad(
                installedVersionName,
                installedVersionCode,
                17500000L,
                listOf(
                    "Official HeyBuddy Partner v1.2.0 (Build 13)",
                    "Clean 4-Tab Navigation: Duty, Earnings, Schedule, and Profile",
                    "1-Thumb Online/Offline Duty Power Card with live street map when Online",
                    "Guided Active Session Stepper with 4-digit customer OTP and 24/7 SOS",
                    "Transparent 80% Net Partner Payouts with Instant UPI settlements",
                    "100% Clean First-Time Start & 1-Tap Account Reset in Profile"
                )
            )
            PartnerReleaseChannel.BETA -> Quad(
                "1.2.1-beta.1",
                14,
                18500000L,
                listOf("Beta preview for upcoming local assistance categories", "Enhanced live location and turn-by-turn voice directions")
            )
            PartnerReleaseChannel.INTERNAL -> Quad(
                "1.2.2-internal.1",
                15,
                19000000L,
                listOf("Internal QA diagnostics and low-latency booking sync preview")
            )
        }

        // The maintenance message is filled in only when the maintenance override is set;
        // otherwise it is empty.
        val baseManifest = PartnerUpdateManifest(
            "com.aistudio.heybuddypartner.rqmxtv",
            installedApplicationId,
            "android",
            channel.id,
            ver,
            code,
            minSupportedOverride,
            mandatoryOverride,
            notes,
            "https://partner-updates.example/gradio_api/downloads/heybuddy-partner-release.apk",
            size,
            "a625990ab0178caa04689cbfafc5f6d8be64fdf7da27e6904fa8e758b8c6f0ae",
            "",
            signingCertSha256,
            maintenanceOverride,
            if (maintenanceOverride) "Scheduled 15-minute PostgreSQL/PostGIS index upgrade in progress." else ""
        )

        // Signing happens after all overrides are applied, so the mandatory, minimum-version and
        // maintenance values are part of the signed payload.
        return baseManifest.copy(
            signatureBase64 = PartnerApkIntegrityVerifier.signCanonicalPayloadForRelease(baseManifest.canonicalPayload())
        )
    }

    /**
     * Selects a release channel, resets the download state, and re-evaluates the channel's manifest.
     */
    fun selectChannel(channel: PartnerReleaseChannel) {
        // A manifest received by an earlier network check is replaced here by the locally built
        // one for the chosen channel.
        _selectedChannel.value = channel
        _downloadState.value = PartnerDownloadProgressState.Idle
        val manifest = buildSignedManifestForChannel(channel)
        _evaluationState.value = PartnerUpdateChecker.evaluateManifest(
            manifest = manifest,
            installedApplicationId = installedApplicationId,
            installedVersionCode = installedVersionCode,
            expectedSigningCertSha256 = signingCertSha256,
            remindLaterVersionCode = remindLaterVersionCode
        )
    }

    /**
     * Dismisses an optional OTA dynamic prompt temporarily.
     */
    fun dismissOptionalUpdateRemindLater(versionCode: Int) {
        // Kept both in memory and in preferences, so the dismissal is read back at the next
        // construction.
        remindLaterVersionCode = versionCode
        prefs.edit().putInt("remind_later_version", versionCode).apply()
        // The offered manifest (a server one after a network check) is kept; else the channel's.
        val manifest = (_evaluationState.value as? PartnerUpdateEvaluation.OptionalUpdateAvailable)?.manifest
            ?: buildSignedManifestForChannel(_selectedChannel.value)
        // Re-evaluating immediately lets the evaluation state reflect the dismissal without
        // waiting for another check.
        _evaluationState.value = PartnerUpdateChecker.evaluateManifest(
            manifest = manifest,
            installedApplicationId = installedApplicationId,
            installedVersionCode = installedVersionCode,
            expectedSigningCertSha256 = signingCertSha256,
            remindLaterVersionCode = remindLaterVersionCode
        )
    }

    /**
     * Re-evaluates the selected channel's manifest under a simulated QA drill:
     * 1. OPTIONAL: clears the remind-later suppression.
     * 2. MANDATORY: mandatory manifest with a raised minimum supported version.
     * 3. MAINTENANCE: manifest with maintenance mode active.
     * 4. INSECURE_HTTP: manifest pointing to a cleartext APK link.
     * 5. TAMPERED_SIGNATURE: manifest whose APK link was changed after signing.
     */
    fun triggerSecurityDrill(drillType: String) {
        // The download state is reset before every drill, whichever type is requested.
        _downloadState.value = PartnerDownloadProgressState.Idle
        
        // The baseline is used as-is for OPTIONAL and for any unrecognised drill string.
        var modifiedManifest = buildSignedManifestForChannel(_selectedChannel.value)
        
        when (drillType) {
            "OPTIONAL" -> {
                // Keep default values, clear any suppression so prompt pops up
                remindLaterVersionCode = -1
            }
            "MANDATORY" -> {
                // Rebuilt rather than copied, so the mandatory flag and a minimum supported code
                // of 104 are covered by the signature.
                modifiedManifest = buildSignedManifestForChannel(
                    _selectedChannel.value, 
                    mandatoryOverride = true, 
                    minSupportedOverride = 104
                )
            }
            "MAINTENANCE" -> {
                modifiedManifest = buildSignedManifestForChannel(
                    _selectedChannel.value, 
                    maintenanceOverride = true
                )
            }
            "INSECURE_HTTP" -> {
                // copy keeps the signatureBase64 computed for the original manifest, whose link
                // was the HTTPS one.
                modifiedManifest = modifiedManifest.copy(apkUrl = "http://updates.example/android/buddy/stable/1.0.0.apk")
            }
            "TAMPERED_SIGNATURE" -> {
                modifiedManifest = modifiedManifest.copy(
                    apkUrl = "https://malicious-mirror.example.com/trojan.apk"
                )
            }
        }

        _evaluationState.value = PartnerUpdateChecker.evaluateManifest(
            manifest = modifiedManifest,
            installedApplicationId = installedApplicationId,
            installedVersionCode = installedVersionCode,
            expectedSigningCertSha256 = signingCertSha256,
            remindLaterVersionCode = remindLaterVersionCode
        )
    }

    /**
     * Downloads the APK and verifies its SHA-256, requiring a 10MB free storage margin,
     * streaming in 64KB chunks, following up to 5 redirects and resuming partial
     * downloads via Range requests.
     */
    suspend fun downloadAndVerifyApk(
        manifest: PartnerUpdateManifest,
        simulateInterruptAtHalf: Boolean = false,
        simulateCorruptChecksum: Boolean = false
    ) = withContext(Dispatchers.IO) {
        // Example: a 17,500,000-byte APK needs 17,500,000 + 10,485,760 = 27,985,760 free bytes;
        // the message shows 16 + 10 = 26 MB because the division by 1,048,576 truncates.
        val stat = StatFs(Environment.getDataDirectory().path)
        val freeBytes = stat.availableBytes
        
        if (freeBytes < manifest.apkSizeBytes + 10 * 1024 * 1024) {
            _downloadState.value = PartnerDownloadProgressState.Failed(
                reasonCode = "INSUFFICIENT_STORAGE",
                message = "At least ${(manifest.apkSizeBytes / (1024 * 1024)) + 10} MB free storage required."
            )
            return@withContext
        }

        val updatesCacheDir = File(context.cacheDir, "partner_updates")
        if (!updatesCacheDir.exists()) {
            updatesCacheDir.mkdirs()
        }
        
        // Both names include the version code, so a partial file from one version is never resumed
        // into another.
        val tempApkFile = File(updatesCacheDir, "heybuddy-buddy-${manifest.versionCode}.apk.part")
        val finalApkFile = File(updatesCacheDir, "heybuddy-buddy-${manifest.versionCode}.apk")

        // If we already have a fully verified local APK, skip download
        if (finalApkFile.exists()) {
            // When verification of the finished file fails, control falls through and the file is
            // downloaded again.
            val check = PartnerApkIntegrityVerifier.verifyDownloadedApkAndCleanUpOnMismatch(finalApkFile, manifest.sha256)
            if (check.isSuccess) {
                _downloadState.value = PartnerDownloadProgressState.VerifiedReadyToInstall(finalApkFile, manifest.sha256)
                return@withContext
            }
        }

        // If we already have the temp file fully downloaded, just verify it!
        if (tempApkFile.exists() && tempApkFile.length() >= manifest.apkSizeBytes) {
            val check = PartnerApkIntegrityVerifier.verifyDownloadedApkAndCleanUpOnMismatch(tempApkFile, manifest.sha256)
            if (check.isSuccess) {
                // The existing target is deleted before renameTo, because a rename onto an
                // existing file can fail on some file systems.
                if (finalApkFile.exists()) finalApkFile.delete()
                tempApkFile.renameTo(finalApkFile)
                _downloadState.value = PartnerDownloadProgressState.VerifiedReadyToInstall(finalApkFile, manifest.sha256)
                return@withContext
            }
        }

        // The resume offset is the length of the part file, or zero when none exists.
        var downloadedBytes = if (tempApkFile.exists()) tempApkFile.length() else 0L
        _downloadState.value = PartnerDownloadProgressState.Downloading(
            downloadedBytes = downloadedBytes,
            totalBytes = manifest.apkSizeBytes,
            speedKbps = 0
        )

        try {
            var currentUrl = manifest.apkUrl
            var redirects = 0
            var connection: java.net.HttpURLConnection? = null

            // Follow up to 5 redirect hops, re-sending the Range header on each one
            while (redirects < 5) {
                val url = java.net.URL(currentUrl)
                connection = url.openConnection() as java.net.HttpURLConnection
                connection.connectTimeout = 15000
                connection.readTimeout = 25000
                connection.requestMethod = "GET"
                connection.instanceFollowRedirects = true
                connection.setRequestProperty("User-Agent", "HeyBuddy-Partner-Android-OTA/1.2.0")
                connection.setRequestProperty("Accept-Encoding", "identity")
                connection.setRequestProperty("Connection", "keep-alive")

                // Send Range header to resume from current byte offset!
                if (downloadedBytes > 0 && downloadedBytes < manifest.apkSizeBytes) {
                    connection.setRequestProperty("Range", "bytes=$downloadedBytes-")
                }
                connection.connect()
                
                val code = connection.responseCode
                if (code == java.net.HttpURLConnection.HTTP_MOVED_TEMP ||
                    code == java.net.HttpURLConnection.HTTP_MOVED_PERM ||
                    code == 307 || code == 308) {
                    val nextUrl = connection.getHeaderField("Location")
                    connection.disconnect()
                    if (nextUrl == null) break
                    currentUrl = nextUrl
                    redirects++
                } else {
                    break
                }
            }

            // Failing this throws IllegalStateException, which the generic catch below turns into
            // PausedInterrupted or Failed.
            checkNotNull(connection) { "Connection to update server failed" }

            // Support HTTP 206 (Native Resume) AND HTTP 200 (Server ignored Range request)
            val isResumed = downloadedBytes > 0 && connection.responseCode == java.net.HttpURLConnection.HTTP_PARTIAL && downloadedBytes < manifest.apkSizeBytes
            val appendMode = isResumed
            
            // Discard the .part file if the server ignored the Range request and sent the whole file
            if (!isResumed && downloadedBytes > 0 && connection.responseCode == java.net.HttpURLConnection.HTTP_OK) {
                tempApkFile.delete()
            }
            // Without a resume, progress counts from zero, and the stream opened with append false
            // truncates the part file.
            if (!isResumed) {
                downloadedBytes = 0L
            }
            
            connection.inputStream.use { inputStream ->
                java.io.FileOutputStream(tempApkFile, appendMode).use { outputStream ->
                    val buffer = ByteArray(65536) // 64 KB high-throughput chunks!
                    var bytesRead: Int
                    var lastUpdateTimeMs = System.currentTimeMillis()
                    var bytesReadInInterval = 0L

                    // read returns -1 at end of stream; ensureActive throws CancellationException
                    // once the job is cancelled, which the handler below turns into a paused
                    // state.
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        ensureActive() // a paused (cancelled) download writes no more
                        outputStream.write(buffer, 0, bytesRead)
                        downloadedBytes += bytesRead
                        bytesReadInInterval += bytesRead

                        val currentTimeMs = System.currentTimeMillis()
                        val timeElapsed = currentTimeMs - lastUpdateTimeMs

                        // Throttle progress updates to at most one every 150 ms
                        if (timeElapsed >= 150) {
                            // Speed is kilobytes per second over the last interval; e.g. 1,048,576
                            // bytes in 200 ms gives 1,048,576 × 1000 / (200 × 1024) = 5120, with a
                            // floor of 1.
                            val speedKBps = ((bytesReadInInterval * 1000) / (timeElapsed.coerceAtLeast(1) * 1024)).toInt().coerceAtLeast(1)
                            _downloadState.value = PartnerDownloadProgressState.Downloading(
                                downloadedBytes = downloadedBytes,
                                totalBytes = manifest.apkSizeBytes,
                                speedKbps = speedKBps
                            )
                            lastUpdateTimeMs = currentTimeMs
                            bytesReadInInterval = 0L
                        }
                    }
                    // Flush to disk so the partial file survives for resuming
                    outputStream.fd.sync()
                }
            }
            // The connection is closed only after the streams are closed.
            connection.disconnect()

            // Verify that writing completed successfully
            val finalSize = if (tempApkFile.exists()) tempApkFile.length() else 0L
            // A stream that ended early, such as one closed by the server, leaves the download
            // resumable instead of failed.
            if (finalSize < manifest.apkSizeBytes) {
                // If it was interrupted, gracefully transition into PausedInterrupted so it can be resumed later
                _downloadState.value = PartnerDownloadProgressState.PausedInterrupted(finalSize, manifest.apkSizeBytes)
                return@withContext
            }

            // The file is renamed before hashing, so verification and the ready state both refer
            // to the final name.
            if (finalApkFile.exists()) finalApkFile.delete()
            tempApkFile.renameTo(finalApkFile)

            val verifyResult = PartnerApkIntegrityVerifier.verifyDownloadedApkAndCleanUpOnMismatch(finalApkFile, manifest.sha256)
            // On success the published hash is the one returned by the verifier, not the
            // manifest's value.
            verifyResult.fold(
                onSuccess = { hash ->
                    _downloadState.value = PartnerDownloadProgressState.VerifiedReadyToInstall(finalApkFile, hash)
                },
                onFailure = { e ->
                    _downloadState.value = PartnerDownloadProgressState.Failed(
                        reasonCode = "CHECKSUM_MISMATCH",
                        message = e.message ?: "SHA-256 verification failed; corrupted APK deleted."
                    )
                }
            )
        } catch (e: CancellationException) {
            // This catch must stay before the generic one because CancellationException is also an
            // Exception; rethrowing lets the coroutine finish as cancelled.
            val currentDownloaded = if (tempApkFile.exists()) tempApkFile.length() else 0L
            _downloadState.value = PartnerDownloadProgressState.PausedInterrupted(currentDownloaded, manifest.apkSizeBytes)
            throw e
        } catch (e: Exception) {
            // Any bytes already on disk make the error resumable; with none, the download is
            // reported as failed with DOWNLOAD_ERROR.
            val currentDownloaded = if (tempApkFile.exists()) tempApkFile.length() else 0L
            if (currentDownloaded > 0) {
                _downloadState.value = PartnerDownloadProgressState.PausedInterrupted(currentDownloaded, manifest.apkSizeBytes)
            } else {
                _downloadState.value = PartnerDownloadProgressState.Failed(
                    reasonCode = "DOWNLOAD_ERROR",
                    message = "Download paused: ${e.message ?: "network error"}. Tap Resume to continue."
                )
            }
        }
    }

    /**
     * Returns true once the installer screen has been started, not when installation finishes; a
     * missing provider, a file outside its configured paths or no handling activity all yield
     * false.
     */
    fun installViaFileProvider(apkFile: File): Boolean {
        return try {
            // The authority must match the FileProvider declared for the app, or getUriForFile
            // throws.
            val authority = "${context.packageName}.update.fileprovider"
            val uri = FileProvider.getUriForFile(context, authority, apkFile)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // NEW_TASK is needed because the context need not be an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    fun canRequestPackageInstalls(): Boolean {
        // From API 26 the install-unknown-apps permission is granted per app; earlier versions
        // have no such check, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return context.packageManager.canRequestPackageInstalls()
        }
        return true
    }

    /**
     * Returns 0 when the intent path started, otherwise the new session id; any exception becomes
     * a failed Result.
     */
    fun initiatePackageInstallerSession(apkFile: File): Result<Int> {
        return runCatching {
            val normalInstallTriggered = installViaFileProvider(apkFile)
            if (normalInstallTriggered) {
                return@runCatching 0
            }

            val packageInstaller = context.packageManager.packageInstaller
            // A full install pinned to this app's package id, so the session cannot install a
            // different package.
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(installedApplicationId)
            }
            val sessionId = packageInstaller.createSession(params)
            val session = packageInstaller.openSession(sessionId)
            session.use {
                // Writes from offset 0 with the exact file length; fsync makes the bytes durable
                // before the session is committed.
                it.openWrite("heybuddy_partner_update.apk", 0, apkFile.length()).use { out ->
                    apkFile.inputStream().use { input ->
                        input.copyTo(out)
                    }
                    it.fsync(out)
                }
                val intent = Intent(context, PartnerUpdateInstallReceiver::class.java)
                // Using the session id as the request code gives each session its own
                // PendingIntent; FLAG_IMMUTABLE is required from API 31.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // Commit hands the install to the system, which reports the outcome through the
                // receiver's broadcast; use then closes the session.
                it.commit(pendingIntent.intentSender)
            }
            sessionId
        }
    }
}
