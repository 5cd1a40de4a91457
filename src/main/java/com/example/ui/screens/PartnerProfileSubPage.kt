/*
 * Names the three screens that a partner profile view switches between.
 */
package com.example.ui.screens

enum class PartnerProfileSubPage {
    MAIN_PROFILE,
    RATE_AND_SKILLS,
    CHAT_AND_SAFETY
}
