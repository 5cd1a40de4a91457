/*
 * Turns a per-booking content-type function into a lookup by index, which the lazy list item API
 * expects.
 */
package com.example.ui.screens

import com.example.data.model.PartnerBooking

internal class PartnerRadarContentTypeLambda(
    private val contentType: (PartnerBooking) -> Any?,
    private val items: List<PartnerBooking>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
