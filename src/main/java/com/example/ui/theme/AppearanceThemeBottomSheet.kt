/*
 * Shows a modal bottom sheet with one row per theme mode and highlights the row that matches
 * selectedMode. Tapping a row reports the mode through onModeSelect and then closes the sheet
 * through onDismiss. The caller owns the mode, so the highlight moves only when a new selectedMode
 * is passed back in.
 */
package com.example.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Light / Dark / System picker; choosing a mode applies it and closes the sheet. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppearanceThemeBottomSheet(
    selectedMode: AppThemeMode,
    onModeSelect: (AppThemeMode) -> Unit,
    onDismiss: () -> Unit,
) {
    val palette = partnerPalette()
    // onDismissRequest fires when the user drags the sheet away or taps outside it. Closing that
    // way leaves the mode unchanged.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = palette.cardSurface) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Appearance", color = palette.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            // Rows follow the enum's declaration order, one per constant.
            AppThemeMode.entries.forEach { mode ->
                val isSelected = mode == selectedMode
                // The mode is reported before the sheet is dismissed. The tag is built from the
                // enum name, such as theme_option_DARK, which UI tests click directly.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            onModeSelect(mode)
                            onDismiss()
                        }
                        .testTag("theme_option_${mode.name}"),
                    shape = RoundedCornerShape(14.dp),
                    color = if (isSelected) palette.amberSoftBg else palette.subtleSurface,
                    border = BorderStroke(1.dp, if (isSelected) palette.amberBorder else palette.borderSubtle)
                ) {
                    Row(
                        modifier = Modifier.padding(14.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Each mode needs its own branch here to get an icon.
                        when (mode) {
                            AppThemeMode.LIGHT -> ComposableSingletonsThemeKt.lightModeIcon()
                            AppThemeMode.DARK -> ComposableSingletonsThemeKt.darkModeIcon()
                            AppThemeMode.SYSTEM -> ComposableSingletonsThemeKt.systemModeIcon()
                        }
                        // weight(1f) lets the label take the free width, which pushes the badge to
                        // the end of the row.
                        Text(mode.label, color = palette.textPrimary, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        if (isSelected) {
                            // Only the selected row shows its badge. After DARK is picked, tests
                            // expect this text to read DARK ACTIVE.
                            Text(mode.badgeLabel, color = palette.amberAccentText, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
                        }
                    }
                }
            }
        }
    }
}
