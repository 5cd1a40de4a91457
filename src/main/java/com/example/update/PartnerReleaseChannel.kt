package com.example.update

/**
 * Release channels of the update manifest; id is the channel name the manifest carries.
 */
enum class PartnerReleaseChannel(val id: String) {
    STABLE("stable"),
    BETA("beta"),
    INTERNAL("internal"),
}
