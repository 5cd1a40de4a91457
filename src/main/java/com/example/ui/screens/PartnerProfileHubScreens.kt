package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.PartnerCatalog
import com.example.data.model.PartnerProfile
import com.example.data.model.UiState
import com.example.ui.theme.LocalOpenThemePicker
import com.example.ui.theme.partnerPalette
import com.example.viewmodel.PartnerViewModel

/** The Profile tab: its pages, appearance, updates, account reset and sign-out. */
@Composable
fun PartnerMoreHubScreen(viewModel: PartnerViewModel, onSignOut: () -> Unit) {
    val palette = partnerPalette()
    val profileState by viewModel.partnerProfileState.collectAsState()
    val isResetting by viewModel.isResettingAccount.collectAsState()
    val openThemePicker = LocalOpenThemePicker.current
    var subPage by rememberSaveable { mutableStateOf<PartnerProfileSubPage?>(null) }
    var showResetDialog by remember { mutableStateOf(false) }
    val profile = (profileState as? UiState.Success)?.data ?: return

    subPage?.let { page ->
        BackHandler { subPage = null }
        Column(Modifier.fillMaxSize().background(palette.screenBackground)) {
            TextButton(onClick = { subPage = null }, modifier = Modifier.testTag("profile_back")) { Text("‹ Back") }
            when (page) {
                PartnerProfileSubPage.MAIN_PROFILE -> MainProfilePage(viewModel, profile)
                PartnerProfileSubPage.RATE_AND_SKILLS -> RateAndSkillsPage(viewModel, profile)
                PartnerProfileSubPage.CHAT_AND_SAFETY -> ChatAndSafetyPage(viewModel)
            }
        }
        return
    }

    if (showResetDialog) {
        AlertDialog(
            onDismissRequest = { showResetDialog = false },
            icon = ComposableSingletons.PartnerMoreHubScreenKt.resetWarningIcon,
            title = { Text("Reset account to 0 data?") },
            text = { Text("Bookings, messages, incidents, payouts and your profile are cleared.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showResetDialog = false
                        viewModel.resetPartnerAccountToZero()
                    },
                    modifier = Modifier.testTag("confirm_reset_button"),
                    content = ComposableSingletons.PartnerMoreHubScreenKt.confirmResetButtonContent
                )
            },
            dismissButton = {
                TextButton(onClick = { showResetDialog = false }, content = ComposableSingletons.PartnerMoreHubScreenKt.cancelButtonContent)
            }
        )
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(palette.screenBackground).testTag("partner_more_hub_screen"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            PartnerCard {
                Text(profile.displayName, color = palette.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                Text("KYC ${profile.kycStatus} · ${profile.completedSetupStepsCount}/6 steps", color = palette.textSecondary, fontSize = 13.sp, modifier = Modifier.testTag("kyc_status"))
            }
        }
        item {
            PartnerCard {
                listOf(
                    PartnerProfileSubPage.MAIN_PROFILE to "Main profile & KYC",
                    PartnerProfileSubPage.RATE_AND_SKILLS to "Rate & skills",
                    PartnerProfileSubPage.CHAT_AND_SAFETY to "Chat & safety history",
                ).forEach { (page, title) ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { subPage = page }.padding(vertical = 8.dp).testTag("profile_page_${page.name}"),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        if (page == PartnerProfileSubPage.RATE_AND_SKILLS) ComposableSingletons.PartnerMoreHubScreenKt.rateAndSkillsIcon()
                        Text(title, color = palette.textPrimary, fontWeight = FontWeight.Bold)
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { openThemePicker() }.padding(vertical = 8.dp).testTag("appearance_row"),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Appearance", color = palette.textPrimary, fontWeight = FontWeight.Bold)
                }
            }
        }
        item {
            PartnerCard {
                Button(onClick = { viewModel.setShowUpdateModal(true) }, modifier = Modifier.testTag("check_updates_button"), content = checkUpdatesButtonContent)
                OutlinedButton(
                    onClick = { showResetDialog = true },
                    enabled = !isResetting,
                    modifier = Modifier.testTag("reset_account_button")
                ) { Text(if (isResetting) "Resetting account…" else "Reset account to 0 data") }
                OutlinedButton(onClick = onSignOut, modifier = Modifier.testTag("sign_out_button"), content = ComposableSingletons.PartnerMoreHubScreenKt.signOutButtonContent)
            }
        }
    }
}

@Composable
private fun MainProfilePage(viewModel: PartnerViewModel, profile: PartnerProfile) {
    val palette = partnerPalette()
    var edited by remember(profile) { mutableStateOf(profile) }
    val steps = listOf(
        PartnerSetupStepItem(1, "City", "Where you meet customers", edited.city.isNotBlank()),
        PartnerSetupStepItem(2, "Name & phone", "How customers reach you", edited.displayName.isNotBlank() && edited.phone.isNotBlank()),
        PartnerSetupStepItem(3, "Aadhaar", "Identity verification", edited.aadhaarVerified),
        PartnerSetupStepItem(4, "Police verification", "Background check", edited.policeVerified),
        PartnerSetupStepItem(5, "UPI", "Where payouts go", edited.upiVpa.isNotBlank()),
        PartnerSetupStepItem(6, "Languages", "What you speak", edited.languages.isNotBlank()),
    )
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.testTag("main_profile_page")) {
        item { Text("${edited.completedSetupStepsCount}/6 setup steps · KYC ${profile.kycStatus}", color = palette.textPrimary, fontWeight = FontWeight.ExtraBold) }
        items(steps, key = { it.stepIndex }) { step ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.testTag("setup_step_${step.stepIndex}")) {
                Text(if (step.isCompleted) "✓" else "○", color = if (step.isCompleted) palette.emeraldAccentText else palette.textMuted, fontWeight = FontWeight.ExtraBold)
                Column(Modifier.padding(start = 10.dp)) {
                    Text(step.title, color = palette.textPrimary, fontWeight = FontWeight.Bold)
                    Text(step.subtitle, color = palette.textSecondary, fontSize = 12.sp)
                }
            }
        }
        item { ProfileField("Name", edited.displayName, "field_name") { edited = edited.copy(displayName = it) } }
        item { ProfileField("Phone", edited.phone, "field_phone") { edited = edited.copy(phone = it) } }
        item { ProfileField("City", edited.city, "field_city") { edited = edited.copy(city = it) } }
        item { ProfileField("Bio", edited.bio, "field_bio") { edited = edited.copy(bio = it) } }
        item { ProfileField("Languages", edited.languages, "field_languages") { edited = edited.copy(languages = it) } }
        item { ProfileField("UPI ID", edited.upiVpa, "field_upi") { edited = edited.copy(upiVpa = it) } }
        item { PartnerLabeledSwitch("Aadhaar verified", edited.aadhaarVerified, "switch_aadhaar") { edited = edited.copy(aadhaarVerified = it) } }
        item { PartnerLabeledSwitch("Police verified", edited.policeVerified, "switch_police") { edited = edited.copy(policeVerified = it) } }
        item {
            Text("Preferred shift: ${profile.preferredShift.ifBlank { "not set" }}", color = palette.textSecondary, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                PartnerCatalog.availabilityPreferences.forEach { slot ->
                    FilterChip(selected = profile.preferredShift == slot.title, onClick = { viewModel.updatePreferredShift(slot.title) }, label = { Text(slot.title, fontSize = 11.sp) })
                }
            }
        }
        item {
            Button(onClick = { viewModel.updatePartnerKycProfile(edited) }, modifier = Modifier.testTag("save_profile_button")) { Text("Save profile") }
        }
    }
}

@Composable
private fun ProfileField(label: String, value: String, tag: String, onChange: (String) -> Unit) {
    OutlinedTextField(value = value, onValueChange = onChange, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth().testTag(tag))
}

@Composable
private fun RateAndSkillsPage(viewModel: PartnerViewModel, profile: PartnerProfile) {
    val palette = partnerPalette()
    var rateText by remember(profile) { mutableStateOf(profile.hourlyRateInr.toString()) }
    var upi by remember(profile) { mutableStateOf(profile.upiVpa) }
    var languages by remember(profile) { mutableStateOf(profile.languages) }
    val activeSkills = profile.activeServices.split(",").map(String::trim)
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.testTag("rate_and_skills_page")) {
        item { Text("₹${profile.hourlyRateInr}/hr · ₹${PartnerCatalog.computeHourlyNetPayout(profile.hourlyRateInr)}/hr net", color = palette.textPrimary, fontWeight = FontWeight.ExtraBold, modifier = Modifier.testTag("current_rate")) }
        item { ProfileField("Hourly rate (₹99–999)", rateText, "field_rate") { rateText = it.filter(Char::isDigit) } }
        item { ProfileField("UPI ID", upi, "field_rate_upi") { upi = it } }
        item { ProfileField("Languages", languages, "field_rate_languages") { languages = it } }
        item {
            Button(
                onClick = { viewModel.updatePartnerRateAndSkills(rateText.toLongOrNull() ?: profile.hourlyRateInr, upi, languages) },
                modifier = Modifier.testTag("save_rate_button")
            ) { Text("Save rate") }
        }
        items(PartnerCatalog.allServiceSkills, key = { it.skillId }) { skill ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.testTag("skill_${skill.skillId}")) {
                Checkbox(
                    checked = skill.skillId in activeSkills,
                    onCheckedChange = {
                        viewModel.updatePartnerRateAndSkills(rateText.toLongOrNull() ?: profile.hourlyRateInr, upi, languages, toggledServiceId = skill.skillId)
                    }
                )
                Column(Modifier.weight(1f)) {
                    Text(skill.title, color = palette.textPrimary, fontWeight = FontWeight.Bold)
                    Text("₹${skill.hourlyRateInr}/hr · ${skill.policy}", color = palette.textSecondary, fontSize = 11.sp)
                }
                Text(
                    skill.tagLabel,
                    color = if (skill.tagLabel == "LIVE") palette.emeraldAccentText else palette.textMuted,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
        }
    }
}

@Composable
private fun ChatAndSafetyPage(viewModel: PartnerViewModel) {
    val palette = partnerPalette()
    val incidents by viewModel.incidentsState.collectAsState()
    val messages by viewModel.messagesState.collectAsState()
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.testTag("chat_and_safety_page")) {
        item { Text("Safety incidents", color = palette.textPrimary, fontWeight = FontWeight.ExtraBold) }
        if (incidents.isEmpty()) item { Text("None", color = palette.textSecondary) }
        items(incidents, key = { it.id }) { incident ->
            PartnerCard(Modifier.testTag("incident_${incident.id}")) {
                Text("${incident.incidentType} · ${incident.severity} · ${incident.status}", color = palette.dangerAccentText, fontWeight = FontWeight.Bold)
                Text(incident.description, color = palette.textSecondary, fontSize = 12.sp)
            }
        }
        item { Text("Messages", color = palette.textPrimary, fontWeight = FontWeight.ExtraBold) }
        if (messages.isEmpty()) item { Text("None", color = palette.textSecondary) }
        items(messages, key = { it.id }) { message ->
            PartnerCard {
                Text("${message.senderName} · ${message.bookingId}", color = palette.textSecondary, fontSize = 11.sp)
                Text(message.text, color = palette.textPrimary)
            }
        }
    }
}
