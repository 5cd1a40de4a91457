/*
 * Turns a per-booking key function into a lookup by index so that lazy list rows keep stable keys.
 */
package com.example.ui.screens

import com.example.data.model.PartnerBooking

internal class PartnerRadarItemKeyLambda(
    private val key: (PartnerBooking) -> Any,
    private val items: List<PartnerBooking>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
