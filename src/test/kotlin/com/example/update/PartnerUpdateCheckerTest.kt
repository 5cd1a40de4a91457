/*
 * Unit tests of PartnerUpdateChecker.evaluateManifest and PartnerApkIntegrityVerifier. The default
 * manifest offers an optional newer version, and signed() then signs its canonical payload, so
 * each test changes one field to trigger one rule. evaluate() supplies installed version 13, the
 * expected app id and certificate, and a remind-later value that matches no version. The integrity
 * test hashes a temporary file and checks that a mismatch deletes it.
 */
package com.example.update

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PartnerUpdateCheckerTest {
    /**
     * This is the expected signing-certificate value. The manifest carries the same string, so the
     * certificate rule passes unless a test changes it.
     */
    private val cert = "0b61bd9724747b24497ede6453d51c052d21d672aa7126fcf0fb752a08f24af4"
    private val appId = "com.aistudio.heybuddypartner.rqmxtv"

    private fun manifest(versionCode: Int = 14, minimum: Int = 1, mandatory: Boolean = false, apkUrl: String = "https://updates.example/app.apk") =
        PartnerUpdateManifest(
            "heybuddy-buddy", appId, "android", "stable", "1.3.0", versionCode, minimum, mandatory,
            listOf("notes"), apkUrl, 1_000L, "ab", "", cert
        )

    /**
     * The signature covers the payload as it stands when this runs. A copy made afterwards that
     * changes a signed field no longer verifies.
     */
    private fun signed(m: PartnerUpdateManifest) =
        m.copy(signatureBase64 = PartnerApkIntegrityVerifier.signCanonicalPayloadForRelease(m.canonicalPayload()))

    /**
     * The default of -1 matches no version code, so remind-later hides nothing unless a test sets
     * it.
     */
    private fun evaluate(m: PartnerUpdateManifest, installed: Int = 13, remindLater: Int = -1, installedId: String = appId, expectedCert: String = cert) =
        PartnerUpdateChecker.evaluateManifest(m, installedId, installed, expectedCert, remindLater)

    /**
     * The cast fails the test if the result is not a security rejection.
     */
    private fun rejection(result: PartnerUpdateEvaluation) = (result as PartnerUpdateEvaluation.SecurityRejected).reasonCode

    @Test
    fun newerSignedManifestIsOptionalUnlessRemindedLater() {
        val m = signed(manifest())
        assertEquals(PartnerUpdateEvaluation.OptionalUpdateAvailable(m), evaluate(m))
        // A remind-later value equal to the offered version gives UpToDate, which carries the
        // installed version 13; an offered version equal to the installed one does the same.
        assertEquals(PartnerUpdateEvaluation.UpToDate(13), evaluate(m, remindLater = 14))
        assertEquals(PartnerUpdateEvaluation.UpToDate(13), evaluate(signed(manifest(versionCode = 13))))
    }

    @Test
    fun mandatoryByFlagOrByMinimumVersionIgnoresRemindLater() {
        // A mandatory flag ignores remind-later, and a minimum of 14 above installed 13 forces the
        // update.
        assertTrue(evaluate(signed(manifest(mandatory = true)), remindLater = 14) is PartnerUpdateEvaluation.MandatoryUpdateRequired)
        assertTrue(evaluate(signed(manifest(minimum = 14))) is PartnerUpdateEvaluation.MandatoryUpdateRequired)
    }

    @Test
    fun eachSecurityRuleRejects() {
        assertEquals("INSECURE_TRANSPORT", rejection(evaluate(signed(manifest(apkUrl = "http://updates.example/app.apk")))))
        assertEquals("APP_ID_MISMATCH", rejection(evaluate(signed(manifest().copy(appId = "other-app")))))
        assertEquals("PACKAGE_NAME_MISMATCH", rejection(evaluate(signed(manifest()), installedId = "com.other")))
        assertEquals("SIGNING_CERT_MISMATCH", rejection(evaluate(signed(manifest()), expectedCert = "00")))
        // Changing the URL after signing breaks the signature, as does leaving a manifest
        // unsigned.
        val tampered = signed(manifest()).copy(apkUrl = "https://mirror.example/app.apk")
        assertEquals("INVALID_MANIFEST_SIGNATURE", rejection(evaluate(tampered)))
        assertEquals("INVALID_MANIFEST_SIGNATURE", rejection(evaluate(manifest())))
        // Offering 12 while 13 is installed is blocked as a downgrade.
        assertEquals("VERSION_DOWNGRADE_BLOCKED", rejection(evaluate(signed(manifest(versionCode = 12)))))
    }

    @Test
    fun maintenanceWinsOverTheVersionChecks() {
        // Maintenance mode on a downgrade manifest still yields MaintenanceModeActive, so the
        // maintenance check runs before the version checks.
        val result = evaluate(signed(manifest(versionCode = 12).copy(maintenanceMode = true)))
        assertEquals("HeyBuddy Partner Dispatch Engine is undergoing scheduled maintenance.", (result as PartnerUpdateEvaluation.MaintenanceModeActive).message)
    }

    @Test
    fun checksumMismatchDeletesTheApk() {
        val apk = Files.createTempFile("update", ".apk").toFile().apply { writeText("apk bytes") }
        val sha = PartnerApkIntegrityVerifier.computeSha256Hex("apk bytes".toByteArray())
        // The expected hash is given in uppercase, so the comparison ignores case; the result is
        // the computed hex.
        assertEquals(sha, PartnerApkIntegrityVerifier.verifyDownloadedApkAndCleanUpOnMismatch(apk, sha.uppercase()).getOrThrow())
        assertTrue(apk.exists())
        // A mismatch both fails and deletes the file, and a later check of the missing file fails
        // too.
        assertTrue(PartnerApkIntegrityVerifier.verifyDownloadedApkAndCleanUpOnMismatch(apk, "00").isFailure)
        assertFalse(apk.exists())
        assertTrue(PartnerApkIntegrityVerifier.verifyDownloadedApkAndCleanUpOnMismatch(File(apk.path), sha).isFailure)
    }
}
