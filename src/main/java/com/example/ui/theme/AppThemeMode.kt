/*
 * Defines the three theme choices with their display and badge text, and stores the chosen one by
 * its constant name in private SharedPreferences. loadSavedMode reads that name back and falls
 * back to LIGHT, while saveMode writes it with apply.
 */
package com.example.ui.theme

import android.content.Context

enum class AppThemeMode(val label: String, val badgeLabel: String) {
    LIGHT("Light", "LIGHT ACTIVE"),
    DARK("Dark", "DARK ACTIVE"),
    SYSTEM("System", "SYSTEM ACTIVE");

    companion object {
        private const val PREFS_NAME = "heybuddy_partner_theme_prefs"
        private const val KEY_THEME_MODE = "theme_mode"

        fun loadSavedMode(context: Context): AppThemeMode {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val savedName = prefs.getString(KEY_THEME_MODE, LIGHT.name)
            // Matching is by exact constant name, so a missing key, a renamed constant or an
            // unknown string such as "Dim" yields LIGHT instead of throwing as valueOf would.
            return AppThemeMode.entries.find { it.name == savedName } ?: LIGHT
        }

        fun saveMode(context: Context, mode: AppThemeMode) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit()
                .putString(KEY_THEME_MODE, mode.name)
                .apply()
        }
    }
}
