package com.dalralor.andbna.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Resume effect whose pause and dispose steps have no work.
 */
class OnboardingScreenLifecyclePauseOrDispose(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {

    override fun runPauseOrOnDisposeEffect() {
        // Nothing is done on pause or dispose.
    }
}
