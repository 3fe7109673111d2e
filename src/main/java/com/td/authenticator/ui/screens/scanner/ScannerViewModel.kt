package com.td.authenticator.ui.screens.scanner

import androidx.lifecycle.ViewModel
import javax.inject.Inject

/**
 * Holds no state and takes no injected dependencies.
 */
class ScannerViewModel @Inject constructor() : ViewModel()
