/*
 * Tests buildWeeklyDayData. It must return a Monday-to-Sunday week for a given now, sum the
 * settled payouts of each day, count sessions, and put today's online time on today's entry only.
 */
package com.example.ui

import com.example.data.model.PartnerBooking
import com.example.ui.screens.buildWeeklyDayData
import com.google.firebase.Timestamp
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WeeklyDayDataTest {
    /**
     * The month uses Calendar's zero-based constants. Calendar.set leaves the milliseconds from
     * getInstance untouched.
     */
    private fun at(year: Int, month: Int, day: Int, hour: Int = 12) =
        Timestamp(Calendar.getInstance().apply { set(year, month, day, hour, 0, 0) }.time)

    @Test
    fun weekRunsMondayToSundayWithSettledBookingsOnTheirDayAndTodayMarked() {
        // Wednesday, 16 December 2026, at 18:00, so the week runs from Monday the 14th.
        val wednesday = Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, 16, 18, 0, 0) }
        val bookings = listOf(
            PartnerBooking(status = "PAID", buddyPayoutInr = 160, updatedAt = at(2026, Calendar.DECEMBER, 14)),
            PartnerBooking(status = "COMPLETED", grossAmountInr = 500, updatedAt = at(2026, Calendar.DECEMBER, 16)),
            PartnerBooking(status = "PAID", buddyPayoutInr = 100, updatedAt = at(2026, Calendar.DECEMBER, 16, 9)),
            PartnerBooking(status = "CANCELLED", buddyPayoutInr = 999, updatedAt = at(2026, Calendar.DECEMBER, 16)),
            PartnerBooking(status = "PAID", buddyPayoutInr = 50, updatedAt = at(2026, Calendar.DECEMBER, 13)),
        )
        // 3,725 seconds is 1 h 2 m 5 s, which formats as 1:02:05.
        val week = buildWeeklyDayData(bookings, todayOnlineSeconds = 3_725, now = wednesday)

        assertEquals(listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"), week.map { it.dayAbbr })
        assertEquals("2026-12-14", week.first().fullDate)
        // Wednesday sums the COMPLETED booking's 80% of 500 (400) and the PAID 100, giving 500.
        // The cancelled booking is skipped, and Saturday the 13th is outside the week.
        assertEquals(listOf(160L, 0L, 500L, 0L, 0L, 0L, 0L), week.map { it.earningsInr })
        assertEquals(2, week[2].sessionCount)
        assertTrue(week[2].isToday)
        assertEquals("1:02:05", week[2].onlineTimeFormatted)
        assertEquals(1, week.count { it.isToday })
    }

    @Test
    fun sundayBelongsToTheWeekThatStartedOnMonday() {
        val sunday = Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, 20, 10, 0, 0) }
        // Sunday the 20th must still map back to Monday the 14th, not forward into a new week.
        val week = buildWeeklyDayData(emptyList(), 0, now = sunday)
        assertEquals("2026-12-14", week.first().fullDate)
        assertTrue(week.last().isToday)
    }
}
