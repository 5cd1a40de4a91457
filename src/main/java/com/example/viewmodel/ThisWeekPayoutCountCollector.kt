/*
 * Counts the payouts created in the current calendar week and emits that count downstream once for
 * each upstream list.
 */
package com.example.viewmodel

import com.example.data.model.PartnerPayout
import java.util.Calendar
import kotlinx.coroutines.flow.FlowCollector

internal class ThisWeekPayoutCountCollector(
    private val collector: FlowCollector<Int>
) : FlowCollector<List<PartnerPayout>> {
    override suspend fun emit(value: List<PartnerPayout>) {
        val calendar = Calendar.getInstance()
        val currentWeek = calendar.get(Calendar.WEEK_OF_YEAR)
        // Week number and week-based year are compared together, so the same week number from
        // another year does not match.
        val currentYear = calendar.weekYear

        var count = 0
        value.forEach { payout ->
            val createdTs = payout.createdAt?.toDate()
            // Payouts without a creation time are skipped and do not add to the count.
            if (createdTs != null) {
                val cal = Calendar.getInstance().apply { time = createdTs }
                if (cal.get(Calendar.WEEK_OF_YEAR) == currentWeek && cal.weekYear == currentYear) {
                    count++
                }
            }
        }
        collector.emit(count)
    }
}
