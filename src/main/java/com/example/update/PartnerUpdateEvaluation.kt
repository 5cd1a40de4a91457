/*
 * Lists the five outcomes an update check can end in: up to date, optional or mandatory update,
 * active maintenance, or a security rejection carrying a reason code and detail.
 */
package com.example.update

sealed interface PartnerUpdateEvaluation {
    data class UpToDate(val currentVersionCode: Int) : PartnerUpdateEvaluation
    data class OptionalUpdateAvailable(val manifest: PartnerUpdateManifest) : PartnerUpdateEvaluation
    data class MandatoryUpdateRequired(val manifest: PartnerUpdateManifest) : PartnerUpdateEvaluation
    data class MaintenanceModeActive(val message: String, val manifest: PartnerUpdateManifest) : PartnerUpdateEvaluation
    data class SecurityRejected(val reasonCode: String, val detail: String) : PartnerUpdateEvaluation
}
