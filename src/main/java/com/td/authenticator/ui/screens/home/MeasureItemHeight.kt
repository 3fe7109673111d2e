package com.td.authenticator.ui.screens.home

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Records one slot's pitch, e.g. a 120px item plus 8px spacing gives a 128px reorder step.
 */
internal class MeasureItemHeight(
    private val spacingPx: Float,
    private val measuredItemHeightPx: MutableFloatState
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coords: LayoutCoordinates) {
        // Only record a height once the item has actually been laid out
        if (coords.size.height > 0) {
            measuredItemHeightPx.floatValue = coords.size.height + spacingPx
        }
    }
}
