package com.example.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Data model for a single walkthrough slide.
 *
 * @param badge Short category label
 * @param title Main heading
 * @param subtitle Description text
 * @param highlightPill A short key metric or phrase
 * @param icon Illustrative icon for the slide
 * @param accentColor Accent color for the slide
 */
internal data class PartnerWalkthroughSlide(
    val badge: String,
    val title: String,
    val subtitle: String,
    val highlightPill: String,
    val icon: ImageVector,
    val accentColor: Color
)
