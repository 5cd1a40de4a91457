/*
 * Carries one release's update metadata, including the download location, expected APK hash and
 * signing certificate digest, and renders the subset the signature covers as a single string.
 */
package com.example.update

data class PartnerUpdateManifest(
    val appId: String,
    val applicationId: String,
    val platform: String,
    val channel: String,
    val latestVersion: String,
    val versionCode: Int,
    val minimumSupportedVersion: Int,
    val mandatory: Boolean,
    val releaseNotes: List<String>,
    val apkUrl: String,
    val apkSizeBytes: Long,
    val sha256: String,
    val signatureBase64: String,
    val signingCertSha256: String,
    val maintenanceMode: Boolean = false,
    val maintenanceMessage: String = ""
) {
    // Pipe-joined fields covered by the signature; release notes, the signature itself
    // and the maintenance fields are not part of it.
    fun canonicalPayload(): String {
        // Order is part of the signed format, so reordering or adding entries changes the string
        // and signatures made over the old layout would stop matching.
        val fields = listOf(
            appId,
            applicationId,
            platform,
            channel,
            latestVersion,
            versionCode.toString(),
            minimumSupportedVersion.toString(),
            mandatory.toString(),
            apkUrl,
            apkSizeBytes.toString(),
            sha256,
            signingCertSha256
        )
        return fields.joinToString("|")
    }
}
