package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.PartnerBooking
import com.example.data.model.UiState
import com.example.ui.components.PartnerEarningsSkeletonCard
import com.example.ui.theme.partnerPalette
import com.example.viewmodel.PartnerViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Monday to Sunday of the week holding [now]: each day's net payout and session count from the
 * completed or paid bookings (by their last update), with today's online time on today.
 */
internal fun buildWeeklyDayData(bookings: List<PartnerBooking>, todayOnlineSeconds: Long, now: Calendar = Calendar.getInstance()): List<WeeklyDayData> {
    val dayKey = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    val dayNameFormat = SimpleDateFormat("EEEE", Locale.US)
    val dayAbbrFormat = SimpleDateFormat("EEE", Locale.US)
    val dateDisplayFormat = SimpleDateFormat("d MMM", Locale.US)
    val todayKey = dayKey.format(now.time)
    val monday = (now.clone() as Calendar).apply {
        firstDayOfWeek = Calendar.MONDAY
        set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
        if (after(now)) add(Calendar.DAY_OF_YEAR, -7)
    }
    val settled = bookings.filter { it.isCompletedOrPaid }
        .groupBy { booking -> (booking.updatedAt ?: booking.createdAt)?.toDate()?.let(dayKey::format) }
    return (0 until 7).map { offset ->
        val day = (monday.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, offset) }
        val key = dayKey.format(day.time)
        val dayBookings = settled[key].orEmpty()
        WeeklyDayData(
            dayName = dayNameFormat.format(day.time),
            dayAbbr = dayAbbrFormat.format(day.time),
            dateDisplay = dateDisplayFormat.format(day.time),
            fullDate = key,
            earningsInr = dayBookings.sumOf { it.effectiveNetPayoutInr },
            sessionCount = dayBookings.size,
            onlineTimeFormatted = if (key == todayKey) formatDuration(todayOnlineSeconds) else "",
            dayBookings = dayBookings,
            isToday = key == todayKey
        )
    }
}

@Composable
fun PartnerEarningsScreen(viewModel: PartnerViewModel) {
    val palette = partnerPalette()
    val profileState by viewModel.partnerProfileState.collectAsState()
    val bookingsState by viewModel.bookingsState.collectAsState()
    val payouts by viewModel.payoutsState.collectAsState()
    val withdrawalsUsed by viewModel.weeklyWithdrawalsCount.collectAsState()
    val onlineSeconds by viewModel.onlineShiftSeconds.collectAsState()
    val profile = (profileState as? UiState.Success)?.data
    var amountText by rememberSaveable { mutableStateOf("") }
    var upiText by rememberSaveable { mutableStateOf(profile?.upiVpa.orEmpty()) }

    if (profile == null) {
        PartnerEarningsSkeletonCard()
        return
    }
    val week = buildWeeklyDayData((bookingsState as? UiState.Success)?.data.orEmpty(), onlineSeconds)
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(palette.screenBackground).testTag("partner_earnings_screen"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            PartnerCard {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Wallet balance", color = palette.textSecondary, fontSize = 12.sp)
                    Text("₹${profile.walletBalanceInr}", color = palette.textPrimary, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.testTag("wallet_balance"))
                    Text("Total earned ₹${profile.totalEarnedInr} · ${profile.completedSessions} sessions", color = palette.textSecondary, fontSize = 13.sp)
                }
            }
        }
        item {
            PartnerCard {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("This week", color = palette.textPrimary, fontWeight = FontWeight.ExtraBold)
                    week.forEach { day ->
                        Row(Modifier.fillMaxWidth().testTag("week_day_${day.fullDate}")) {
                            Text(
                                if (day.isToday) "${day.dayAbbr} ${day.dateDisplay} · Today" else "${day.dayAbbr} ${day.dateDisplay}",
                                color = if (day.isToday) palette.amberAccentText else palette.textSecondary,
                                fontSize = 13.sp,
                                modifier = Modifier.weight(1f)
                            )
                            if (day.onlineTimeFormatted.isNotEmpty()) {
                                Text("${day.onlineTimeFormatted} online  ", color = palette.textMuted, fontSize = 12.sp)
                            }
                            Text("₹${day.earningsInr} · ${day.sessionCount}", color = palette.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
        item {
            PartnerCard {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Withdraw to UPI", color = palette.textPrimary, fontWeight = FontWeight.ExtraBold)
                    Text(
                        "$withdrawalsUsed of ${viewModel.weeklyWithdrawalsLimit} instant withdrawals used this week",
                        color = palette.textSecondary,
                        fontSize = 12.sp,
                        modifier = Modifier.testTag("withdrawals_used")
                    )
                    OutlinedTextField(
                        value = amountText,
                        onValueChange = { amountText = it.filter(Char::isDigit) },
                        label = { Text("Amount (₹)") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth().testTag("withdraw_amount")
                    )
                    OutlinedTextField(
                        value = upiText,
                        onValueChange = { upiText = it },
                        label = { Text("UPI ID") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("withdraw_upi")
                    )
                    Button(
                        onClick = { viewModel.withdrawEarningsToUpi(amountText.toLongOrNull() ?: 0L, upiText) },
                        modifier = Modifier.testTag("withdraw_button")
                    ) { Text("Withdraw") }
                }
            }
        }
        item { Text("Payouts", color = palette.textPrimary, fontWeight = FontWeight.ExtraBold) }
        items(payouts, key = { it.id }) { payout ->
            Row(Modifier.fillMaxWidth().testTag("payout_${payout.id}")) {
                Text("${payout.upiVpa} · ${payout.referenceId}", color = palette.textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                Text("₹${payout.amountInr} ${payout.status}", color = palette.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
