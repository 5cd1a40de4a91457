/*
 * Holds one theme's colors as a dark flag, surface and text tones, and soft background, border and
 * accent-text sets for amber, emerald, blue and danger.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

data class PartnerAdaptivePalette(
    val isDark: Boolean,
    val appBackground: Color,
    val cardSurface: Color,
    val subtleSurface: Color,
    val borderSubtle: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val amberSoftBg: Color,
    val amberSoftBorder: Color,
    val amberAccentText: Color,
    val emeraldSoftBg: Color,
    val emeraldSoftBorder: Color,
    val emeraldAccentText: Color,
    val blueSoftBg: Color,
    val blueSoftBorder: Color,
    val blueAccentText: Color,
    val dangerSoftBg: Color,
    val dangerSoftBorder: Color,
    val dangerAccentText: Color
) {
    /**
     * These getters return the matching constructor fields, so they never differ from them, and
     * they are left out of equals, hashCode and copy.
     */
    val screenBackground: Color get() = appBackground
    val amberBorder: Color get() = amberSoftBorder
    val emeraldBorder: Color get() = emeraldSoftBorder
    val blueBorder: Color get() = blueSoftBorder
    val dangerBorder: Color get() = dangerSoftBorder
}
