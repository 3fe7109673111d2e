/*
 * Stages of PIN setup: entering a new PIN, then confirming it.
 */
package com.td.authenticator.ui.screens.pin

enum class PinStep { INPUT_NEW, CONFIRM_NEW }
