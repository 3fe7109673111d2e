/*
 * Declares an empty Hilt-injected ViewModel that holds no state and has no dependencies.
 */
package com.td.authenticator.ui.screens.scanner

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class ScannerViewModel @Inject constructor() : ViewModel()
