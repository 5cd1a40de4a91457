/*
 * Holds composable lambdas for icons and button contents as vals on objects, so each lambda is
 * created once when its object is first used and the same instance is passed each time. Some
 * lambdas fill icon slots with no receiver. Others are RowScope lambdas meant for button content.
 * All colours come from the shared theme values PartnerEmeraldOnline and PartnerSafetyRed.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.PartnerEmeraldOnline
import com.example.ui.theme.PartnerSafetyRed

/**
 * Stable composable lambda instances used by PartnerMoreHubScreen.
 */
internal object ComposableSingletons {

    /**
     * The three RowScope lambdas below can be passed only where a RowScope receiver is expected,
     * such as button content, where their children are laid out in a row. The two icon lambdas
     * take no receiver. The nested object is initialized on first access of any of its members.
     */
    object PartnerMoreHubScreenKt {

        /** Centered tune icon. */
        internal val rateAndSkillsIcon: @Composable () -> Unit = {
            Box(contentAlignment = Alignment.Center) {
                // With a null contentDescription the icon counts as decorative and accessibility
                // services skip it. The Box centers the 21 dp icon whenever the slot's minimum
                // size is larger than the icon.
                Icon(
                    Icons.Default.Tune,
                    contentDescription = null,
                    tint = PartnerEmeraldOnline,
                    modifier = Modifier.size(21.dp)
                )
            }
        }

        /** Warning icon for the Reset Account confirmation. */
        internal val resetWarningIcon: @Composable () -> Unit = {
            Icon(
                Icons.Default.Warning,
                contentDescription = "Reset Account",
                tint = PartnerSafetyRed,
                modifier = Modifier.size(36.dp)
            )
        }

        /** Confirm button content of the Reset Account confirmation. */
        internal val confirmResetButtonContent: @Composable RowScope.() -> Unit = {
            Text("Yes, Reset to 0 Data",
                fontWeight = FontWeight.ExtraBold)
        }

        /** Cancel button content. */
        internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
            Text("Cancel",
                fontWeight = FontWeight.SemiBold)
        }

        /** Sign Out button content. */
        internal val signOutButtonContent: @Composable RowScope.() -> Unit = {
            Icon(
                Icons.AutoMirrored.Filled.Logout,
                contentDescription = "Sign Out",
                tint = PartnerSafetyRed,
                modifier = Modifier.size(18.dp)
            )
            Spacer(Modifier.width(8.dp))
            Text("Sign Out",
                color = PartnerSafetyRed,
                fontWeight = FontWeight.ExtraBold)
        }
    }
}
