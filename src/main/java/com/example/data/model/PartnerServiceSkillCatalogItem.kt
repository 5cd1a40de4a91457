package com.example.data.model

/**
 * One service a partner can offer; tagLabel is "LIVE" or "COMING SOON".
 */
data class PartnerServiceSkillCatalogItem(
    val skillId: String,
    val title: String,
    val description: String,
    val category: String,
    val hourlyRateInr: Long,
    val policy: String,
    val tagLabel: String,
)
