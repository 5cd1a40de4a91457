/*
 * Draws the duty side of the partner app from PartnerViewModel state. PartnerDutyScreen shows the
 * online switch and shift time, the map, service-mode filter chips, incoming offers narrowed by
 * that mode, and the partner's own bookings. ActiveSessionOverlay takes the active booking through
 * its statuses and adds route voice guidance, venue search, chat and safety actions.
 * SessionChatOverlay lists and sends that booking's messages. All three find the active booking
 * the same way, as the first isActiveSession entry of a successful bookingsState. Apart from the
 * dial button, actions go to view model calls, and the screens keep only small form state such as
 * rating, tags and the chat draft.
 */
package com.example.ui.screens

import android.content.Intent
import android.net.Uri
import android.speech.tts.TextToSpeech
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.data.model.PartnerBooking
import com.example.data.model.PartnerCatalog
import com.example.data.model.UiState
import com.example.ui.components.PartnerRadarSkeletonScreen
import com.example.ui.components.RealPartnerInteractiveMapView
import com.example.ui.theme.partnerPalette
import com.example.viewmodel.PartnerViewModel
import java.util.Locale
import kotlin.jvm.internal.Ref

/** Seconds as h:mm:ss. */
internal fun formatDuration(seconds: Long): String =
    String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60)

/**
 * The caller's modifier is applied before fillMaxWidth, so the card is always full width. Children
 * are placed in a Column with 8dp spacing, so callers just emit their rows.
 */
@Composable
internal fun PartnerCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val palette = partnerPalette()
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = palette.cardSurface),
        border = BorderStroke(1.dp, palette.borderSubtle)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { content() }
    }
}

/** A label with a switch at the row's end. */
@Composable
internal fun PartnerLabeledSwitch(label: String, checked: Boolean, tag: String, onChange: (Boolean) -> Unit) {
    // The label's weight(1f) pushes the switch to the row's end and lets a long label wrap instead
    // of crowding the switch out.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = partnerPalette().textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.testTag(tag))
    }
}

@Composable
fun PartnerDutyScreen(viewModel: PartnerViewModel) {
    val palette = partnerPalette()
    val profileState by viewModel.partnerProfileState.collectAsState()
    val bookingsState by viewModel.bookingsState.collectAsState()
    val onlineSeconds by viewModel.onlineShiftSeconds.collectAsState()
    val curbFix by viewModel.currentCurbFix.collectAsState()
    val route by viewModel.activeRouteResult.collectAsState()
    val buddies by viewModel.onlineBuddyDirectoryState.collectAsState()
    val countdown by viewModel.offerCountdownSeconds.collectAsState()
    val skeletonPreview by viewModel.isSkeletonPreviewActive.collectAsState()
    // profile is null while the profile is loading or failed. In that case isOnline is false, the
    // mode filter falls back to ALL and the duty switch is disabled.
    val profile = (profileState as? UiState.Success)?.data
    val isOnline = profile?.isOnline == true
    val modeFilter = profile?.serviceModeFilter ?: "ALL"
    // Anything other than Success, including Error, gives an empty booking list.
    val bookings = (bookingsState as? UiState.Success)?.data.orEmpty()
    // A filter of ALL keeps every incoming offer. Any other value keeps only offers whose
    // bookingMode equals it exactly; for example, a filter of X hides an offer with mode Y.
    val offers = bookings.filter { it.isIncomingOffer && (modeFilter == "ALL" || it.bookingMode == modeFilter) }
    // Non-offer bookings assigned to the signed-in partner. The active booking on the next line is
    // searched in the whole list, not only in these.
    val myBookings = bookings.filter { !it.isIncomingOffer && it.partnerUserId == viewModel.currentUserId }
    val activeBooking = bookings.firstOrNull { it.isActiveSession }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(palette.screenBackground).testTag("partner_duty_screen"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            PartnerCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            stringResource(if (isOnline) R.string.partner_online_status else R.string.partner_offline_status),
                            color = if (isOnline) palette.emeraldAccentText else palette.textPrimary,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                        Text("Online today ${formatDuration(onlineSeconds)}", color = palette.textSecondary, fontSize = 12.sp)
                    }
                    // The new checked value is ignored. The current isOnline is passed instead,
                    // and the view model decides the toggle from that.
                    Switch(
                        checked = isOnline,
                        onCheckedChange = { viewModel.togglePartnerOnlineDuty(isOnline) },
                        enabled = profile != null,
                        modifier = Modifier.testTag("duty_switch")
                    )
                }
                Text("${buddies.size} buddies online nearby", color = palette.textSecondary, fontSize = 12.sp, modifier = Modifier.testTag("online_buddy_count"))
            }
        }
        item {
            // With no active booking, the pickup coordinates and label are null. The recenter
            // button asks the view model to refresh GPS and re-snap to the curb.
            RealPartnerInteractiveMapView(
                partnerFix = curbFix,
                isPartnerOnline = isOnline,
                pickupLat = activeBooking?.pickupLatitude,
                pickupLng = activeBooking?.pickupLongitude,
                pickupVenueLabel = activeBooking?.pickupVenue,
                routeResult = route,
                onRecenter = viewModel::refreshHardwareGpsAndCurbSnap
            )
        }
        item {
            // The chips are ALL followed by each catalog category once, in catalog order. Labels
            // show underscores as spaces, while the value sent and the test tag keep the raw
            // string.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                (listOf("ALL") + PartnerCatalog.allServiceSkills.map { it.category }.distinct()).forEach { mode ->
                    FilterChip(
                        selected = mode == modeFilter,
                        onClick = { viewModel.updateServiceModeFilter(mode) },
                        label = { Text(mode.replace('_', ' '), fontSize = 10.sp) },
                        modifier = Modifier.testTag("service_mode_$mode")
                    )
                }
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.partner_new_requests_header),
                    color = palette.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.weight(1f)
                )
                // The skeleton preview is turned on before the next dispatch request is asked for,
                // so the list shows the skeleton state while that runs.
                TextButton(onClick = {
                    viewModel.triggerSkeletonPreview()
                    viewModel.receiveNextLiveDispatchRequest()
                }) { Text("Refresh") }
            }
        }
        // The skeleton appears while bookings load or a preview is active. An Error state takes
        // the other branch, where the empty offers list shows the "no requests" text.
        if (bookingsState is UiState.Loading || skeletonPreview) {
            item { PartnerRadarSkeletonScreen() }
        } else {
            if (offers.isEmpty()) {
                item { Text("No requests right now.", color = palette.textSecondary, fontSize = 13.sp) }
            }
            // Offers are keyed by booking id. The single offerCountdownSeconds value is passed for
            // the whole list, along with the accept and decline callbacks.
            items(
                count = offers.size,
                key = PartnerRadarItemKeyLambda({ it.id }, offers),
                contentType = PartnerRadarContentTypeLambda(PartnerRadarNullContentType, offers),
                itemContent = partnerRadarItemContent(offers, countdown, viewModel::acceptIncomingBooking, viewModel::declineIncomingBooking)
            )
        }
        item {
            Text(stringResource(R.string.partner_my_bookings_header), color = palette.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
        }
        // Keys in one LazyColumn must be unique. The mine_ prefix keeps these apart from the offer
        // items, which are keyed by bare id.
        items(myBookings, key = { "mine_${it.id}" }) { booking ->
            PartnerCard(Modifier.testTag("my_booking_${booking.id}")) {
                Text("${booking.serviceTitle} · ${booking.customerName}", color = palette.textPrimary, fontWeight = FontWeight.Bold)
                Text("${booking.status} · ₹${booking.effectiveNetPayoutInr} net", color = palette.textSecondary, fontSize = 12.sp)
                // Only the active booking gets a button to open the session overlay.
                if (booking.isActiveSession) {
                    Button(onClick = viewModel::openActiveSessionOverlay, modifier = Modifier.testTag("open_session_button")) { Text("Open session") }
                }
            }
        }
    }
}

/** One incoming offer with its countdown, accept and decline. */
@Composable
fun PartnerIncomingOfferCard(
    booking: PartnerBooking,
    offerCountdownSeconds: Int,
    onAccept: () -> Unit,
    onDecline: () -> Unit
) {
    val palette = partnerPalette()
    PartnerCard(Modifier.testTag("offer_card_${booking.id}")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(booking.serviceTitle, color = palette.textPrimary, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
            // Shows the countdown value passed in as whole seconds; the card does no timing of its
            // own.
            Text("${offerCountdownSeconds}s", color = palette.dangerAccentText, fontWeight = FontWeight.ExtraBold)
        }
        Text("${booking.customerName} · ★${booking.customerRating}", color = palette.textSecondary, fontSize = 13.sp)
        Text("${booking.pickupVenue} · ${booking.distanceKm} km", color = palette.textSecondary, fontSize = 13.sp)
        Text("₹${booking.effectiveNetPayoutInr} net payout", color = palette.emeraldAccentText, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onAccept, modifier = Modifier.testTag("accept_${booking.id}")) { Text("Accept") }
            OutlinedButton(onClick = onDecline, modifier = Modifier.testTag("decline_${booking.id}")) { Text("Decline") }
        }
    }
}

/**
 * The labels offered as feedback tags when completing a session. The selected ones are sent as one
 * comma-joined string.
 */
private val feedbackTagChoices = listOf("Punctual", "Friendly", "Respectful")

/** The active session: arrival, OTP, live timer, check-in, completion, route, venues and SOS. */
@Composable
fun ActiveSessionOverlay(viewModel: PartnerViewModel) {
    val palette = partnerPalette()
    val context = LocalContext.current
    val bookingsState by viewModel.bookingsState.collectAsState()
    val otp by viewModel.enteredOtpInput.collectAsState()
    val elapsed by viewModel.liveSessionElapsedSeconds.collectAsState()
    val route by viewModel.activeRouteResult.collectAsState()
    val voiceOn by viewModel.isVoiceNavEnabled.collectAsState()
    val venueQuery by viewModel.venueSearchQuery.collectAsState()
    val venues by viewModel.venueSearchResults.collectAsState()
    val booking = (bookingsState as? UiState.Success)?.data?.firstOrNull { it.isActiveSession }
    // Rating starts at 5 stars and tags start empty. Both reset only when the overlay leaves
    // composition.
    var rating by remember { mutableLongStateOf(5L) }
    var feedbackTags by remember { mutableStateOf(setOf<String>()) }

    // A mutable holder, so the engine can be created inside the effect rather than during
    // composition. The speech effect below reads whatever engine the holder has at that moment.
    val tts = remember { Ref.ObjectRef<TextToSpeech?>() }
    // Keyed on Unit, so one engine is created each time the overlay enters composition. The
    // returned disposal result is given the same holder.
    DisposableEffect(Unit) {
        tts.element = TextToSpeech(context) { }
        ActiveSessionTtsDisposable(tts)
    }
    val maneuver = route?.nextManeuverInstruction
    // Runs again whenever the instruction text or the voice switch changes. A new instruction, or
    // turning voice on, speaks the current instruction, and QUEUE_FLUSH drops anything still
    // queued.
    LaunchedEffect(maneuver, voiceOn) {
        if (voiceOn && maneuver != null) tts.element?.speak(maneuver, TextToSpeech.QUEUE_FLUSH, null, "next_maneuver")
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(palette.screenBackground).testTag("active_session_overlay"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Active session", color = palette.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
                TextButton(onClick = viewModel::closeActiveSessionOverlay) { Text("Close") }
            }
        }
        // Returning from the list builder leaves only the header and the "no active session" text.
        if (booking == null) {
            item { Text("No active session.", color = palette.textSecondary) }
            return@LazyColumn
        }
        item {
            PartnerCard {
                Text("${booking.serviceTitle} · ${booking.customerName}", color = palette.textPrimary, fontWeight = FontWeight.Bold)
                Text(booking.pickupVenue, color = palette.textSecondary, fontSize = 13.sp)
                Text("Status: ${booking.status}", color = palette.blueAccentText, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("session_status"))
                // The status picks the single action shown. ACCEPTED or EN_ROUTE shows mark
                // arrived, ARRIVED shows OTP entry, and ONGOING shows the timer, check-in, rating
                // and completion. Any other status shows no action.
                when (booking.status) {
                    "ACCEPTED", "EN_ROUTE" -> Button(
                        onClick = { viewModel.markArrivedAtPickupVenue(booking) },
                        modifier = Modifier.testTag("mark_arrived_button")
                    ) { Text("Mark arrived") }
                    "ARRIVED" -> {
                        // The field puts no limit on length or characters; every edit goes to
                        // updateOtpInput, and the view model holds the value.
                        OutlinedTextField(
                            value = otp,
                            onValueChange = viewModel::updateOtpInput,
                            label = { Text("Customer's 4-digit Start OTP") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth().testTag("otp_input")
                        )
                        Button(
                            onClick = { viewModel.verifyCustomerOtpAndStartSession(booking, otp) },
                            modifier = Modifier.testTag("verify_otp_button")
                        ) { Text("Verify OTP") }
                    }
                    "ONGOING" -> {
                        // elapsed comes from the view model. For example, 3725 seconds is shown as
                        // 1:02:05.
                        Text("Live ${formatDuration(elapsed)}", color = palette.emeraldAccentText, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.testTag("live_timer"))
                        // The check-in button stays until the booking's safetyCheckInPassed is
                        // true, then a confirmation text replaces it.
                        if (!booking.safetyCheckInPassed) {
                            OutlinedButton(
                                onClick = { viewModel.confirmMidSessionSafetyCheckIn(booking) },
                                modifier = Modifier.testTag("safety_check_in_button")
                            ) { Text("I'm safe · Check in") }
                        } else {
                            Text("Safety check-in done", color = palette.emeraldAccentText, fontSize = 12.sp)
                        }
                        // One chip per star count from 1 to 5. Exactly one is selected, the one
                        // equal to the local rating.
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            (1L..5L).forEach { stars ->
                                FilterChip(selected = stars == rating, onClick = { rating = stars }, label = { Text("$stars★") })
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Tapping a tag toggles its membership; set plus and minus return new
                            // sets that keep insertion order.
                            feedbackTagChoices.forEach { tag ->
                                FilterChip(
                                    selected = tag in feedbackTags,
                                    onClick = { feedbackTags = if (tag in feedbackTags) feedbackTags - tag else feedbackTags + tag },
                                    label = { Text(tag) }
                                )
                            }
                        }
                        // Tags are joined in the order they were selected. For example, selecting
                        // Friendly then Punctual sends "Friendly,Punctual", and no tags sends an
                        // empty string.
                        Button(
                            onClick = { viewModel.completeActiveSessionAndSettle8020(booking, rating, feedbackTags.joinToString(",")) },
                            modifier = Modifier.testTag("complete_session_button")
                        ) { Text("Complete session") }
                    }
                }
            }
        }
        item {
            PartnerCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(maneuver ?: "No route yet", color = palette.textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f).testTag("next_maneuver"))
                    Text("Voice", color = palette.textSecondary, fontSize = 11.sp)
                    // The switch passes no value. The view model flips its own flag, and the
                    // speech effect above reacts to the change.
                    Switch(checked = voiceOn, onCheckedChange = { viewModel.toggleVoiceNavigation() }, modifier = Modifier.testTag("voice_nav_switch"))
                }
                OutlinedTextField(
                    value = venueQuery,
                    onValueChange = viewModel::onVenueSearchQueryChange,
                    label = { Text("Search a public venue") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("venue_search_input")
                )
                // Tapping a venue asks the view model to preview a route to it. The resulting
                // route supplies the maneuver text shown above.
                venues.forEach { venue ->
                    Text(
                        "${venue.name} · ${venue.distanceKm} km",
                        color = palette.blueAccentText,
                        fontSize = 13.sp,
                        modifier = Modifier.fillMaxWidth().clickable { viewModel.previewRouteToPublicVenue(venue) }.padding(vertical = 4.dp)
                    )
                }
            }
        }
        item {
            PartnerCard {
                Text(stringResource(R.string.partner_safety_stop_notice), color = palette.dangerAccentText, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // ACTION_DIAL opens the dialer with the number filled in, and the user still
                    // has to place the call. NEW_TASK lets the context start the activity even
                    // when it is not an activity.
                    Button(
                        onClick = { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:112")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) },
                        colors = ButtonDefaults.buttonColors(containerColor = palette.dangerAccentText),
                        modifier = Modifier.testTag("sos_dial_button"),
                        content = sosDialButtonContent
                    )
                    // Reports the booking with the SAFETY_STOP type and a fixed description.
                    OutlinedButton(
                        onClick = { viewModel.triggerUnconditionalSafetyStopOrSos(booking, "SAFETY_STOP", "Partner halted the session as unsafe.") },
                        modifier = Modifier.testTag("halt_session_button"),
                        content = haltSessionButtonContent
                    )
                }
                OutlinedButton(onClick = viewModel::openSessionChatOverlay, modifier = Modifier.testTag("open_chat_button")) { Text("Chat with customer") }
            }
        }
    }
}

/** Messages of the active session and a field to send one. */
@Composable
fun SessionChatOverlay(viewModel: PartnerViewModel) {
    val palette = partnerPalette()
    val bookingsState by viewModel.bookingsState.collectAsState()
    val messages by viewModel.messagesState.collectAsState()
    // Empty when no booking is active. An empty id both shows every message and is what gets sent
    // with a new message.
    val bookingId = (bookingsState as? UiState.Success)?.data?.firstOrNull { it.isActiveSession }?.id.orEmpty()
    var draft by remember { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().background(palette.screenBackground).padding(16.dp).testTag("session_chat_overlay"),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Session chat", color = palette.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
            TextButton(onClick = viewModel::closeSessionChatOverlay) { Text("Close") }
        }
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A blank id shows all messages; otherwise only those of the active booking. Message
            // ids must be unique, because they are the list keys.
            items(messages.filter { bookingId.isBlank() || it.bookingId == bookingId }, key = { it.id }) { message ->
                PartnerCard {
                    Text(message.senderName, color = palette.textSecondary, fontSize = 11.sp)
                    Text(message.text, color = palette.textPrimary)
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it },
                placeholder = messagePlaceholder,
                modifier = Modifier.weight(1f).testTag("chat_input")
            )
            // The draft is sent as typed, even when blank, and then cleared. The draft uses plain
            // remember, so it is lost on activity recreation.
            IconButton(
                onClick = {
                    viewModel.sendPartnerChatMessage(bookingId, draft)
                    draft = ""
                },
                modifier = Modifier.testTag("chat_send_button")
            ) { Row(content = sendButtonContent) }
        }
    }
}
