package com.td.authenticator.security

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Holds the unlock state for the whole process, so it survives the activity's recreation.
 */
@Singleton
class UnlockStateHolder @Inject constructor() {
    @Volatile
    private var unlocked = false

    fun isUnlocked(): Boolean = unlocked

    fun setUnlocked(value: Boolean) {
        unlocked = value
    }
}
