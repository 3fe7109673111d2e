/*
 * Jumps the zoom animatable straight to the target value, with no animation in between.
 */
package com.td.authenticator.ui.screens.scanner

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun snapZoomTo(zoomAnimatable: Animatable<Float, AnimationVector1D>, target: Float) {
    zoomAnimatable.snapTo(target)
}
