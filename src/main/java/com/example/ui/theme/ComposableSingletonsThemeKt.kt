package com.example.ui.theme

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrightnessAuto
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Theme-mode icons as shared 18 dp lambdas, tinted PartnerAmberGold. The descriptions equal
 * AppThemeMode labels but are not read from there, so edits must be made in both places.
 */
object ComposableSingletonsThemeKt {

    // Icon for the light theme option
    val lightModeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.LightMode,
            contentDescription = "Light",
            modifier = Modifier.size(18.dp),
            tint = PartnerAmberGold
        )
    }

    // Icon for the dark theme option
    val darkModeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.DarkMode,
            contentDescription = "Dark",
            modifier = Modifier.size(18.dp),
            tint = PartnerAmberGold
        )
    }

    // Icon for the system theme option
    val systemModeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.BrightnessAuto,
            contentDescription = "System",
            modifier = Modifier.size(18.dp),
            tint = PartnerAmberGold
        )
    }
}
