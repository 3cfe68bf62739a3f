package com.dalralor.andbna.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalralor.andbna.local.RunMode
import kotlinx.coroutines.CoroutineScope

// Runs the probe for the currently selected run mode.
internal class OnboardingScreenDetectR1(
    private val ctx: Context,
    private val modeDelegate: MutableState<RunMode>,
) : suspend (CoroutineScope) -> ProbeResult {

    /**
     * The mode is read when the probe runs, so a selection changed after creation is used.
     */
    override suspend fun invoke(scope: CoroutineScope): ProbeResult =
        runProbe(ctx, modeDelegate.value)
}
