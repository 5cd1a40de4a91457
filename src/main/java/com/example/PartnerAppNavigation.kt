/*
 * Shows the partner app through a fixed series of gates. The walkthrough appears until onboarding
 * is marked seen, then an email/password sign-in form appears until a user id exists, and only
 * then the signed-in shell. The shell builds one PartnerViewModel per user id and collects its
 * flows. It draws a Scaffold with one bottom-bar item per PartnerNavTab entry, a tappable status
 * banner, the selected tab's screen, and the session and chat overlays stacked over it. Both
 * sign-in and sign-out work only by changing the local signedInUid, and recomposition then picks
 * the gate or the shell.
 */
package com.example

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CurrencyRupee
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.data.model.PartnerNavTab
import com.example.data.repository.HeyBuddyPartnerRepository
import com.example.location.PartnerLocationEngine
import com.example.ui.screens.ActiveSessionOverlay
import com.example.ui.screens.PartnerDutyScreen
import com.example.ui.screens.PartnerEarningsScreen
import com.example.ui.screens.PartnerMoreHubScreen
import com.example.ui.screens.PartnerMyShiftsScreen
import com.example.ui.screens.PartnerUpdateDialog
import com.example.ui.screens.PartnerWalkthroughScreen
import com.example.ui.screens.SessionChatOverlay
import com.example.ui.theme.partnerPalette
import com.example.update.PartnerUpdateManager
import com.example.viewmodel.PartnerViewModel
import com.google.firebase.auth.FirebaseAuth

/**
 * The signed-in shell: a sign-in gate without a user; with one, the partner view model and the
 * four tabs with the status banner above them.
 */
@Composable
fun PartnerAppNavigation() {
    // Remembered so the initial user read below and the sign-out callback use the same
    // FirebaseAuth reference across recompositions.
    val auth = remember { FirebaseAuth.getInstance() }
    val context = LocalContext.current
    // Seeded once from the current user. After that it changes only through the sign-in gate's
    // callback and the sign-out callback, because nothing in this function listens for auth state
    // changes.
    var signedInUid by remember { mutableStateOf(auth.currentUser?.uid) }
    // Read once when first composed, and set to true only by the walkthrough's onFinished.
    // Flipping it here changes only this remembered state.
    var hasSeenOnboarding by remember { mutableStateOf(PartnerViewModel.hasSeenOnboarding(context)) }
    // The walkthrough comes before the sign-in check, so it appears even when a user is already
    // signed in.
    if (!hasSeenOnboarding) {
        PartnerWalkthroughScreen(onFinished = { hasSeenOnboarding = true })
        return
    }
    // Copied into a local val because a delegated var can't be smart cast; after the null check,
    // uid is a non-null String for the factory below.
    val uid = signedInUid
    if (uid == null) {
        // The callback re-reads auth.currentUser instead of taking an id from the sign-in result.
        // If that is still null, signedInUid stays null and the gate stays up.
        PartnerSignInGate(onSignedIn = { signedInUid = auth.currentUser?.uid })
        return
    }
    // The application context outlives the activity, so the view model and the repository,
    // location engine and update manager it is given don't keep the activity alive.
    val appContext = context.applicationContext
    // The key includes the uid, so each user gets their own entry in the view model store. For
    // example, signing out as A and in as B asks for key partner_B, and the factory then builds a
    // fresh view model with currentUserId = B instead of reusing A's. The factory lambda runs only
    // when no view model exists yet for that key.
    val viewModel: PartnerViewModel = viewModel(key = "partner_$uid") {
        PartnerViewModel(
            repository = HeyBuddyPartnerRepository(appContext),
            locationEngine = PartnerLocationEngine(appContext),
            updateManager = PartnerUpdateManager(appContext),
            appContext = appContext,
            currentUserId = uid,
        )
    }
    val palette = partnerPalette()
    // Each flow is collected as Compose state, so any emission recomposes the parts of this shell
    // that read it.
    val selectedTab by viewModel.selectedTab.collectAsState()
    val bannerMessage by viewModel.statusBannerMessage.collectAsState()
    val selectedSlots by viewModel.selectedAvailabilitySlots.collectAsState()
    val showSessionOverlay by viewModel.showActiveSessionOverlay.collectAsState()
    val showChatOverlay by viewModel.showSessionChatOverlay.collectAsState()
    val showUpdateModal by viewModel.showUpdateModal.collectAsState()
    // The session overlay belongs to the Duty tab: leaving it (as settling a session does) closes it.
    LaunchedEffect(selectedTab) { if (selectedTab != PartnerNavTab.DUTY) viewModel.closeActiveSessionOverlay() }
    // The dialog is drawn while the flag is true. Dismissing it only sets the flag to false
    // through the view model.
    if (showUpdateModal) {
        PartnerUpdateDialog(viewModel.updateManager, onDismiss = { viewModel.setShowUpdateModal(false) })
    }

    Scaffold(
        modifier = Modifier.fillMaxSize().testTag("partner_app_navigation"),
        containerColor = palette.screenBackground,
        bottomBar = {
            NavigationBar(containerColor = palette.cardSurface) {
                // Items follow the declaration order of PartnerNavTab.entries. A tap goes through
                // selectTab, and the selectedTab flow that comes back drives both the highlighted
                // item and the content below.
                PartnerNavTab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = tab == selectedTab,
                        onClick = { viewModel.selectTab(tab) },
                        icon = { Icon(iconForTab(tab), contentDescription = null) },
                        label = { Text(tab.label) },
                        modifier = Modifier.testTag("nav_tab_${tab.name}")
                    )
                }
            }
        }
    ) { innerPadding ->
        Column(Modifier.fillMaxSize().padding(innerPadding)) {
            // The banner exists only while the message is non-null. Tapping anywhere on it asks
            // the view model to clear the message.
            bannerMessage?.let { message ->
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { viewModel.clearBannerMessage() }
                        .testTag("status_banner"),
                    color = palette.amberSoftBg
                ) {
                    Text(
                        message,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                        color = palette.amberAccentText,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // weight(1f) gives this Box the height left under the banner. The overlays are emitted
            // after the tab screen in the same Box, so they draw on top of it.
            Box(Modifier.weight(1f)) {
                // Each PartnerNavTab entry needs its own branch here and in iconForTab.
                when (selectedTab) {
                    PartnerNavTab.DUTY -> PartnerDutyScreen(viewModel)
                    PartnerNavTab.EARNINGS -> PartnerEarningsScreen(viewModel)
                    // Unlike the other tabs, the schedule screen gets only the slot state and two
                    // callbacks, not the view model.
                    PartnerNavTab.SCHEDULE -> PartnerMyShiftsScreen(
                        selectedAvailabilitySlots = selectedSlots,
                        onToggleAvailabilitySlot = viewModel::toggleAvailabilitySlot,
                        onClearSchedule = viewModel::clearAllAvailabilitySlots
                    )
                    // Sign-out clears the Firebase session and nulls signedInUid, so the next
                    // composition shows the sign-in gate again.
                    PartnerNavTab.PROFILE -> PartnerMoreHubScreen(viewModel, onSignOut = {
                        auth.signOut()
                        signedInUid = null
                    })
                }
                // Both overlays can be open at once. The chat overlay is emitted last, so it sits
                // on top.
                if (showSessionOverlay) ActiveSessionOverlay(viewModel)
                if (showChatOverlay) SessionChatOverlay(viewModel)
            }
        }
    }
}

/**
 * An exhaustive when expression, so adding a PartnerNavTab entry fails to compile until an icon is
 * chosen for it.
 */
private fun iconForTab(tab: PartnerNavTab) = when (tab) {
    PartnerNavTab.DUTY -> Icons.Default.PowerSettingsNew
    PartnerNavTab.EARNINGS -> Icons.Default.CurrencyRupee
    PartnerNavTab.SCHEDULE -> Icons.Default.CalendarMonth
    PartnerNavTab.PROFILE -> Icons.Default.AccountCircle
}

/** Signs in through FirebaseAuth; the repository needs a signed-in partner. */
@Composable
private fun PartnerSignInGate(onSignedIn: () -> Unit) {
    val palette = partnerPalette()
    // rememberSaveable keeps the typed email and password across configuration changes such as
    // rotation.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // Plain remember, so an error text does not survive activity recreation.
    var error by remember { mutableStateOf<String?>(null) }
    Box(
        modifier = Modifier.fillMaxSize().background(palette.screenBackground).safeDrawingPadding().testTag("partner_sign_in_gate"),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(stringResource(R.string.partner_brand_title), color = palette.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
            Text(stringResource(R.string.partner_tagline), color = palette.textSecondary, fontSize = 13.sp)
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                label = { Text("E-mail") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth().testTag("sign_in_email")
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth().testTag("sign_in_password")
            )
            // Shows the failure exception's message. If that message is null, error becomes null
            // and no text appears.
            error?.let { Text(it, color = palette.dangerAccentText, fontSize = 12.sp) }
            // The fields go to Firebase as typed. On success only onSignedIn runs, and on failure
            // the exception's message replaces any earlier error text.
            Button(
                onClick = {
                    FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
                        .addOnSuccessListener { onSignedIn() }
                        .addOnFailureListener { error = it.message }
                },
                shape = RoundedCornerShape(14.dp),
                modifier = Modifier.fillMaxWidth().testTag("sign_in_button")
            ) {
                Text("Sign in", fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}
