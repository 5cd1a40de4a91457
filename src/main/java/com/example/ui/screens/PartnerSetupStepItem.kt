package com.example.ui.screens

/**
 * Data model for a single partner setup step.
 * @param stepIndex Index of the step
 * @param title Step label
 * @param subtitle Descriptive sub-line
 * @param isCompleted Whether this step has been checked off
 */
internal data class PartnerSetupStepItem(
    val stepIndex: Int,
    val title: String,
    val subtitle: String,
    val isCompleted: Boolean
)
