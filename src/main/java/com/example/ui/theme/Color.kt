/*
 * Fixed ARGB colour constants for the partner theme; the leading FF byte in every literal makes
 * each colour fully opaque.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val PartnerNavyDark = Color(0xFF0F172A)
val PartnerSlateCard = Color(0xFF1E293B)
val PartnerSlateSurface = Color(0xFF334155)
val PartnerAmberGold = Color(0xFFF59E0B)
val PartnerAmberBright = Color(0xFFFBBF24)
val PartnerAmberSoft = Color(0xFFFEF3C7)
val PartnerEmeraldOnline = Color(0xFF10B981)
val PartnerEmeraldSoft = Color(0xFFD1FAE5)
val PartnerRouteBlue = Color(0xFF2563EB)
val PartnerSafetyRed = Color(0xFFEF4444)
val PartnerSafetySoft = Color(0xFFFEE2E2)
val PartnerBgLight = Color(0xFFF8FAFC)
val PartnerSurfaceWhite = Color(0xFFFFFFFF)
/**
 * Holds the same value as PartnerNavyDark but is a separate constant, so changing one does not
 * change the other.
 */
val PartnerTextPrimary = Color(0xFF0F172A)
val PartnerTextSecondary = Color(0xFF475569)
val PartnerBorderSubtle = Color(0xFFE2E8F0)
