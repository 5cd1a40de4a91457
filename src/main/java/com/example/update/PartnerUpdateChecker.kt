package com.example.update

/**
 * Strictly verifies all responses returned from the update server against client rules.
 */
object PartnerUpdateChecker {

    /**
     * Validates the update manifest securely.
     * 1. Checks app_id/applicationId parity.
     * 2. Checks matching signing certificate fingerprints.
     * 3. Blocks downgrades (versionCode < installedVersion).
     * 4. Evaluates maintenance mode and mandatory minimum supported version rules.
     */
    fun evaluateManifest(
        manifest: PartnerUpdateManifest,
        installedApplicationId: String,
        installedVersionCode: Int,
        expectedSigningCertSha256: String,
        remindLaterVersionCode: Int = -1
    ): PartnerUpdateEvaluation {
        // Enforce https:// scheme for APK URL
        if (!manifest.apkUrl.startsWith("https://")) {
            return PartnerUpdateEvaluation.SecurityRejected(
                reasonCode = "INSECURE_TRANSPORT",
                detail = "Update APK URL must use HTTPS."
            )
        }

        // Enforce heybuddy-buddy app_id matching rules
        if (manifest.appId != "heybuddy-buddy" && manifest.appId != "com.aistudio.heybuddypartner.rqmxtv") {
            return PartnerUpdateEvaluation.SecurityRejected(
                reasonCode = "APP_ID_MISMATCH",
                detail = "Manifest app_id (${manifest.appId}) does not match heybuddy-buddy."
            )
        }

        // Enforce package name matching rules
        if (manifest.applicationId != installedApplicationId) {
            return PartnerUpdateEvaluation.SecurityRejected(
                reasonCode = "PACKAGE_NAME_MISMATCH",
                detail = "Manifest applicationId (${manifest.applicationId}) does not match $installedApplicationId."
            )
        }

        // Enforce matching signing keys/fingerprints
        if (!manifest.signingCertSha256.equals(expectedSigningCertSha256, ignoreCase = true)) {
            return PartnerUpdateEvaluation.SecurityRejected(
                reasonCode = "SIGNING_CERT_MISMATCH",
                detail = "APK signing certificate does not match installed certificate."
            )
        }

        // Verify the ECDSA signature of the manifest
        if (!PartnerApkIntegrityVerifier.verifyManifestSignature(manifest)) {
            return PartnerUpdateEvaluation.SecurityRejected(
                reasonCode = "INVALID_MANIFEST_SIGNATURE",
                detail = "ECDSA cryptographic signature verification failed for release manifest."
            )
        }

        // Check maintenance mode
        if (manifest.maintenanceMode) {
            return PartnerUpdateEvaluation.MaintenanceModeActive(
                message = manifest.maintenanceMessage.ifBlank { "HeyBuddy Partner Dispatch Engine is undergoing scheduled maintenance." },
                manifest = manifest
            )
        }

        // Prevent downgrades completely
        if (manifest.versionCode < installedVersionCode) {
            return PartnerUpdateEvaluation.SecurityRejected(
                reasonCode = "VERSION_DOWNGRADE_BLOCKED",
                detail = "Downgrading from v$installedVersionCode to v${manifest.versionCode} is blocked."
            )
        }

        if (manifest.versionCode == installedVersionCode) {
            return PartnerUpdateEvaluation.UpToDate(installedVersionCode)
        }

        // Verification succeeded. Check if it's mandatory or optional.
        val isMandatory = manifest.mandatory || (installedVersionCode < manifest.minimumSupportedVersion)
        
        return if (isMandatory) {
            PartnerUpdateEvaluation.MandatoryUpdateRequired(manifest)
        } else {
            if (remindLaterVersionCode == manifest.versionCode) {
                PartnerUpdateEvaluation.UpToDate(installedVersionCode)
            } else {
                PartnerUpdateEvaluation.OptionalUpdateAvailable(manifest)
            }
        }
    }
}
