/*
 * Draws a partner's preferred-availability screen as a stateless Compose list. The caller owns the
 * set of selected slot ids and gets every toggle and reset through callbacks, so the screen only
 * redraws from whatever set it is handed. Slots come from PartnerCatalog.availabilityPreferences.
 * Each row and its checkbox fire a haptic tick and then call the same toggle callback with the
 * slot's id and title. A summary pill counts the selected ids and shows a Reset button only when
 * that count is above zero. A private helper maps slot ids to row icons.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material.icons.filled.WbTwilight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.PartnerCatalog
import com.example.ui.theme.PartnerAmberGold
import com.example.ui.theme.PartnerEmeraldOnline
import com.example.ui.theme.partnerPalette

/**
 * The screen keeps no state of its own, so a toggle is only visible once the caller passes back an
 * updated selectedAvailabilitySlots. Entries in that set are matched against each slot's id, not
 * its title. onClearSchedule defaults to a no-op, so a caller that leaves it out gets a Reset
 * button that changes nothing.
 */
@Composable
fun PartnerMyShiftsScreen(
    selectedAvailabilitySlots: Set<String>,
    onToggleAvailabilitySlot: (String, String) -> Unit,
    onClearSchedule: () -> Unit = {}
) {
    // The palette is read once per composition and drives every themed color below. The emerald
    // and amber constants used for the icon tint, checkbox and tip icon bypass it.
    val palette = partnerPalette()
    // The haptic handle is captured during composition because performHapticFeedback is later
    // called from click lambdas, which run outside composition where a CompositionLocal cannot be
    // read.
    val hapticFeedback = LocalHapticFeedback.current

    // The catalog's list order sets the row order. It also decides which rows get a divider, since
    // the last index is checked against this same list.
    val availabilityList = PartnerCatalog.availabilityPreferences

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.screenBackground),
        contentAlignment = Alignment.TopCenter
    ) {
        // The test tag sits on the list itself, so UI tests can find the whole scrollable screen
        // by it. Each item below is a separate lazy entry spaced 14.dp apart.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 840.dp)
                .testTag("partner_my_shifts_screen"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The header is static text with no dependence on the selection.
            item {
                Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        text = "My Schedule",
                        color = palette.textPrimary,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    Text(
                        text = "Choose when you prefer to be available. No penalties — go online anytime you want; this simply saves your preferred hours.",
                        color = palette.textSecondary,
                        fontSize = 13.sp,
                        lineHeight = 19.sp
                    )
                }
            }

            item {
                // Schedule Summary pill
                val activeSlotsCount = selectedAvailabilitySlots.size
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = if (activeSlotsCount > 0) palette.emeraldSoftBg else palette.subtleSurface,
                        border = BorderStroke(
                            1.dp,
                            if (activeSlotsCount > 0) palette.emeraldBorder else palette.borderSubtle
                        )
                    ) {
                        // The zero case uses its own fixed string, while any other count is
                        // interpolated. For example, a set of two ids reads "2 preferred slot(s)
                        // selected".
                        Text(
                            text = if (activeSlotsCount > 0) "$activeSlotsCount preferred slot(s) selected" else "0 preferred slots selected",
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            color = if (activeSlotsCount > 0) palette.emeraldAccentText else palette.textSecondary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                    }

                    // Reset is only composed when something is selected. SpaceBetween then pins it
                    // to the right edge, opposite the pill.
                    if (activeSlotsCount > 0) {
                        OutlinedButton(
                            onClick = { onClearSchedule() },
                            modifier = Modifier.testTag("clear_schedule_button"),
                            shape = RoundedCornerShape(12.dp)
                        ) {
                            Text("Reset", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            item {
                // Availability Matrix Card
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(22.dp),
                    colors = CardDefaults.cardColors(containerColor = palette.cardSurface),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                    border = BorderStroke(1.dp, palette.borderSubtle)
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.Top
                    ) {
                        // isSelected is recomputed for each slot on every recomposition with a set
                        // lookup by slot.id. That lookup is all that ties row styling and the
                        // checkbox state to the caller's set.
                        availabilityList.forEachIndexed { index, slot ->
                            val isSelected = selectedAvailabilitySlots.contains(slot.id)

                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                        onToggleAvailabilitySlot(slot.id, slot.title)
                                    }
                                    .padding(horizontal = 18.dp, vertical = 16.dp)
                                    .testTag("availability_slot_${slot.id}"),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                // weight(1f) gives the icon and text block all the width the
                                // checkbox does not need. This keeps the checkbox at the row's end
                                // even when the subtitle is long.
                                Row(
                                    modifier = Modifier.weight(1f),
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Surface(
                                        modifier = Modifier.size(42.dp),
                                        shape = CircleShape,
                                        color = if (isSelected) palette.emeraldSoftBg else palette.subtleSurface
                                    ) {
                                        Box(contentAlignment = Alignment.Center) {
                                            Icon(
                                                imageVector = iconForSlot(slot.id),
                                                contentDescription = slot.title,
                                                modifier = Modifier.size(21.dp),
                                                tint = if (isSelected) PartnerEmeraldOnline else palette.amberAccentText
                                            )
                                        }
                                    }

                                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                        Row(
                                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            Text(
                                                text = slot.title,
                                                color = palette.textPrimary,
                                                fontSize = 16.sp,
                                                fontWeight = FontWeight.ExtraBold
                                            )
                                            Text(
                                                text = slot.timeRange,
                                                color = palette.blueAccentText,
                                                fontSize = 12.sp,
                                                fontWeight = FontWeight.SemiBold
                                            )
                                        }
                                        Text(
                                            text = slot.subtitle,
                                            color = palette.textSecondary,
                                            fontSize = 12.5.sp
                                        )
                                    }
                                }

                                Checkbox(
                                    checked = isSelected,
                                    onCheckedChange = {
                                        hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                        onToggleAvailabilitySlot(slot.id, slot.title)
                                    },
                                    colors = CheckboxDefaults.colors(
                                        checkedColor = PartnerEmeraldOnline,
                                        uncheckedColor = palette.textMuted
                                    )
                                )
                            }
                            // Dividers go only between rows. With three slots, dividers follow
                            // indices 0 and 1 and none follows the last row, so no line touches
                            // the card's bottom border. An empty list draws no rows and no
                            // dividers.
                            if (index < availabilityList.lastIndex) {
                                HorizontalDivider(
                                    color = palette.borderSubtle.copy(alpha = 0.65f)
                                )
                            }
                        }
                    }
                }
            }

            // The tip card is static and does not depend on the selection or either callback.
            item {
                // Tip card
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = palette.subtleSurface,
                    border = BorderStroke(1.dp, palette.borderSubtle)
                ) {
                    Row(
                        modifier = Modifier.padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Info,
                            contentDescription = null,
                            tint = PartnerAmberGold,
                            modifier = Modifier.size(20.dp)
                        )
                        Text(
                            text = "Tip: You can toggle Online or Offline anytime from the Duty tab regardless of your saved schedule.",
                            color = palette.textSecondary,
                            fontSize = 12.5.sp,
                            lineHeight = 18.sp
                        )
                    }
                }
            }
        }
    }
}

// Picks the icon shown for an availability slot id; unknown ids fall back to a calendar.
private fun iconForSlot(slotId: String): ImageVector = when (slotId) {
    "morning" -> Icons.Default.WbTwilight
    "afternoon" -> Icons.Default.WbSunny
    "evening" -> Icons.Default.NightsStay
    else -> Icons.Default.CalendarMonth
}
