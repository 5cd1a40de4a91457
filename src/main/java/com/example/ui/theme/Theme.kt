/*
 * Picks a light or dark palette from the requested theme mode and publishes it to the composition.
 * MyApplicationTheme resolves the mode, picks the matching palette and builds a Material colour
 * scheme from a few of its colours. It then provides the palette, the dark flag and the
 * theme-picker callback through composition locals before wrapping the content in MaterialTheme.
 * Screens read their colours through partnerPalette().
 */
package com.example.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Both palettes fill the same fields, so a screen can read any colour without checking the mode.
 */
private val LightPartnerPalette = PartnerAdaptivePalette(
    isDark = false,
    appBackground = PartnerBgLight,
    cardSurface = PartnerSurfaceWhite,
    subtleSurface = Color(0xFFF1F5F9),
    borderSubtle = PartnerBorderSubtle,
    textPrimary = PartnerTextPrimary,
    textSecondary = PartnerTextSecondary,
    textMuted = Color(0xFF94A3B8),
    amberSoftBg = PartnerAmberSoft,
    amberSoftBorder = Color(0xFFFCD34D),
    amberAccentText = Color(0xFFB45309),
    emeraldSoftBg = PartnerEmeraldSoft,
    emeraldSoftBorder = Color(0xFF6EE7B7),
    emeraldAccentText = Color(0xFF047857),
    blueSoftBg = Color(0xFFDBEAFE),
    blueSoftBorder = Color(0xFF93C5FD),
    blueAccentText = PartnerRouteBlue,
    dangerSoftBg = PartnerSafetySoft,
    dangerSoftBorder = Color(0xFFFCA5A5),
    dangerAccentText = Color(0xFFB91C1C),
)

/**
 * In the dark palette, the soft backgrounds and borders carry a partial alpha byte, so they tint
 * the dark surface beneath them instead of covering it.
 */
private val DarkPartnerPalette = PartnerAdaptivePalette(
    isDark = true,
    appBackground = PartnerNavyDark,
    cardSurface = PartnerSlateCard,
    subtleSurface = PartnerSlateSurface,
    borderSubtle = Color(0xFF475569),
    textPrimary = Color(0xFFF1F5F9),
    textSecondary = Color(0xFFCBD5E1),
    textMuted = Color(0xFF94A3B8),
    amberSoftBg = Color(0x33F59E0B),
    amberSoftBorder = Color(0x66F59E0B),
    amberAccentText = PartnerAmberBright,
    emeraldSoftBg = Color(0x3310B981),
    emeraldSoftBorder = Color(0x6610B981),
    emeraldAccentText = Color(0xFF34D399),
    blueSoftBg = Color(0x332563EB),
    blueSoftBorder = Color(0x662563EB),
    blueAccentText = Color(0xFF60A5FA),
    dangerSoftBg = Color(0x33EF4444),
    dangerSoftBorder = Color(0x66EF4444),
    dangerAccentText = Color(0xFFF87171),
)

/** True while the dark palette is in use. */
val LocalIsPartnerDarkTheme = staticCompositionLocalOf { false }

/**
 * Defaults to the light palette, in line with the false default of LocalIsPartnerDarkTheme. Code
 * outside MyApplicationTheme therefore still gets a consistent light look.
 */
private val LocalPartnerPalette = staticCompositionLocalOf { LightPartnerPalette }

/** Opens the appearance sheet; screens such as the profile page call it. */
val LocalOpenThemePicker = staticCompositionLocalOf<() -> Unit> { {} }

/** The palette of the theme mode in force. */
@Composable
fun partnerPalette(): PartnerAdaptivePalette = LocalPartnerPalette.current

@Composable
fun MyApplicationTheme(
    themeMode: AppThemeMode,
    onThemeModeChange: (AppThemeMode) -> Unit,
    onOpenThemePicker: () -> Unit,
    content: @Composable () -> Unit
) {
    // SYSTEM follows isSystemInDarkTheme, which recomposes when the device setting changes. LIGHT
    // and DARK ignore the device setting.
    val isDark = when (themeMode) {
        AppThemeMode.LIGHT -> false
        AppThemeMode.DARK -> true
        AppThemeMode.SYSTEM -> isSystemInDarkTheme()
    }
    val palette = if (isDark) DarkPartnerPalette else LightPartnerPalette
    // Only primary, onPrimary, background and surface are set. Every other Material role keeps the
    // library's light or dark default.
    val colorScheme = if (isDark) {
        darkColorScheme(primary = PartnerAmberGold, onPrimary = PartnerNavyDark, background = palette.appBackground, surface = palette.cardSurface)
    } else {
        lightColorScheme(primary = PartnerAmberGold, onPrimary = PartnerNavyDark, background = palette.appBackground, surface = palette.cardSurface)
    }
    // The locals wrap MaterialTheme, so the content sees both the partner palette and the Material
    // scheme, derived from the same isDark value.
    CompositionLocalProvider(
        LocalIsPartnerDarkTheme provides isDark,
        LocalPartnerPalette provides palette,
        LocalOpenThemePicker provides onOpenThemePicker,
    ) {
        MaterialTheme(colorScheme = colorScheme, content = content)
    }
}
