/*
 * Partner navigation tabs, each carrying the label text shown for it.
 */
package com.example.data.model

enum class PartnerNavTab(val label: String) {
    DUTY("Duty"),
    EARNINGS("Earnings"),
    SCHEDULE("Schedule"),
    PROFILE("Profile"),
}
