/*
 * Graphics-layer block that, while dragging, shifts the row by the shared vertical drag offset and
 * adds a shadow; otherwise both are zero.
 */
package com.td.authenticator.ui.screens.home

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class DragElevation(
    private val isDragging: Boolean,
    private val dragOffsetY: MutableFloatState
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.translationY = if (isDragging) dragOffsetY.floatValue else 0f
        graphicsLayer.shadowElevation = if (isDragging) 12f else 0f
    }
}
