/*
 * Records the result of a Coil logo request in two Compose state holders. A failed load sets the
 * first to true, a successful load sets the second to false, and start or cancel leave both
 * unchanged.
 */
package com.td.authenticator.ui.screens.home

import androidx.compose.runtime.MutableState
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

class AccountCardImageListener(
    private val hasLogoErrorOnError: MutableState<Boolean>,
    private val hasLogoErrorOnSuccess: MutableState<Boolean>
) : ImageRequest.Listener {
    override fun onStart(request: ImageRequest) = Unit
    override fun onCancel(request: ImageRequest) = Unit
    override fun onError(request: ImageRequest, result: ErrorResult) {
        hasLogoErrorOnError.value = true
    }
    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        hasLogoErrorOnSuccess.value = false
    }
}
