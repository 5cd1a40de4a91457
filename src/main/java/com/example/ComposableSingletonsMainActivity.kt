/*
 * Builds the activity's root Compose content. It restores the saved theme mode, wraps everything
 * in MyApplicationTheme, can show a theme-picker bottom sheet, and crossfades from an opening
 * splash to PartnerAppNavigation. Theme mode, sheet visibility and the splash flag are kept with
 * rememberSaveable, so they survive configuration changes. Changes from the theme callback and
 * from the sheet both go through one lambda that updates the state and persists the mode.
 */
package com.example

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import com.example.ui.components.BuddyNowPartnerLaunchSplash
import com.example.ui.theme.AppThemeMode
import com.example.ui.theme.AppearanceThemeBottomSheet
import com.example.ui.theme.MyApplicationTheme
import kotlinx.coroutines.delay

internal object ComposableSingletonsMainActivity {
    /**
     * Shared content for the Crossfade. The Boolean is the crossfade's target state: true renders
     * the splash and false renders the navigation. During the 380ms fade, both can be composed at
     * once.
     */
    private val splashOrNavigation: @Composable (Boolean) -> Unit = { showSplash ->
        if (showSplash) {
            BuddyNowPartnerLaunchSplash()
        } else {
            PartnerAppNavigation()
        }
    }

    val mainContent: @Composable () -> Unit = {
            val context = LocalContext.current
            // Start with the theme mode saved earlier.
            val themeMode = rememberSaveable { mutableStateOf(AppThemeMode.loadSavedMode(context)) }
            val showThemeSheet = rememberSaveable { mutableStateOf(false) }
            // Opening splash, hidden after 850ms.
            val showOpeningSplash = rememberSaveable { mutableStateOf(true) }
            LaunchedEffect(Unit) {
                // After recreation, rememberSaveable restores false and LaunchedEffect(Unit) runs
                // again. This check keeps the splash from being delayed or shown a second time.
                if (showOpeningSplash.value) {
                    delay(850)
                    showOpeningSplash.value = false
                }
            }
            val selectThemeMode = remember(themeMode, context) {
                { mode: AppThemeMode ->
                    themeMode.value = mode
                    // The state is set first so the UI recomposes at once, then the mode is saved
                    // so a later loadSavedMode returns it. remember keyed on themeMode and context
                    // reuses the same lambda across recompositions.
                    AppThemeMode.saveMode(context, mode)
                }
            }
            val openThemeSheet = remember(showThemeSheet) {
                { showThemeSheet.value = true }
            }
            MyApplicationTheme(
                themeMode = themeMode.value,
                onThemeModeChange = selectThemeMode,
                onOpenThemePicker = openThemeSheet,
            ) {
                // The sheet stays composed only while this flag is true. Choosing a mode calls
                // only selectThemeMode, so the sheet stays open until onDismiss clears the flag.
                if (showThemeSheet.value) {
                    AppearanceThemeBottomSheet(
                        selectedMode = themeMode.value,
                        onModeSelect = selectThemeMode,
                        onDismiss = {
                            showThemeSheet.value = false
                        },
                    )
                }
                // Crossfade between the opening splash and the navigation.
                Crossfade(
                    targetState = showOpeningSplash.value,
                    animationSpec = tween(durationMillis = 380),
                    label = "partner_opening_splash_crossfade",
                    content = splashOrNavigation,
                )
            }
        }
}
