/*
 * Top-level values holding composable lambdas that supply the inner content of buttons and of one
 * text field placeholder: labels, icons and the spacing between them. Most take a RowScope
 * receiver, so the caller's slot already lays their children out in a row; the plain lambdas need
 * no such scope.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.PartnerNavyDark
import com.example.ui.theme.PartnerSafetyRed

/**
 * The RowScope receiver fits slots such as the Material3 Button content parameter, and the escape
 * renders a middle dot between the two phrases.
 */
internal val sosDialButtonContent: @Composable RowScope.() -> Unit = {
    Text("SOS \u00b7 Dial 112", fontWeight = FontWeight.ExtraBold)
}

internal val haltSessionButtonContent: @Composable RowScope.() -> Unit = {
    Text("Halt Unsafe Session", color = PartnerSafetyRed, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
}

/**
 * Having no RowScope receiver matches a plain slot such as a text field's placeholder parameter.
 */
internal val messagePlaceholder: @Composable () -> Unit = {
    Text("Message customer...")
}

/**
 * With no visible text, the content description "Send" is the only label accessibility services
 * get.
 */
internal val sendButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Send, "Send")
}

/**
 * Children appear in declaration order, icon then an 8dp gap then the label; the row mirrors them
 * in right-to-left layouts.
 */
internal val checkUpdatesButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.CloudDownload, "Update")
    Spacer(Modifier.width(8.dp))
    Text("Check for Updates", fontWeight = FontWeight.ExtraBold)
}

internal val signOutButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Logout, "Sign Out", tint = PartnerSafetyRed)
    Spacer(Modifier.width(8.dp))
    Text("Sign Out of HeyBuddy Partner", color = PartnerSafetyRed, fontWeight = FontWeight.Bold)
}

/**
 * Without a RowScope receiver, this builds its own Row, filling all the space the slot allows and
 * centering the children on both axes.
 */
internal val gotItButtonContent: @Composable () -> Unit = {
    Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        // A null content description marks the icon as decorative, so the text beside it carries
        // the meaning.
        Icon(Icons.Default.CheckCircle, null, modifier = Modifier.size(18.dp), tint = PartnerNavyDark)
        Spacer(Modifier.width(8.dp))
        Text("Awesome, Got it!", color = PartnerNavyDark, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
    }
}

/**
 * The 14dp icon, 4dp gap and 11sp text keep this control compact.
 */
internal val pauseButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Pause, "Pause", modifier = Modifier.size(14.dp))
    Spacer(Modifier.width(4.dp))
    Text("Pause", fontSize = 11.sp)
}

/**
 * Matches the pause content in sizes, but the label is bold.
 */
internal val resumeButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.PlayArrow, "Resume", modifier = Modifier.size(14.dp))
    Spacer(Modifier.width(4.dp))
    Text("Resume", fontSize = 11.sp, fontWeight = FontWeight.Bold)
}
