/*
 * Returns null as the content type for any item, so all rows share one type.
 */
package com.example.ui.screens

internal object PartnerRadarNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
