package com.dalralor.andbna.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalralor.andbna.local.RootHost
import com.dalralor.andbna.local.RunMode
import com.dalralor.andbna.local.ShizukuShell
import kotlinx.coroutines.CoroutineScope

// Whitelists this app through the shell that matches the selected run mode.
internal class OnboardingScreenGrantWhitelist1(
    private val ctx: Context,
    private val modeDelegate: MutableState<RunMode>,
) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? {
        val packageName = ctx.packageName
        // The mode is read at call time. As an expression this when must cover every RunMode, so a
        // new mode will not compile until it is handled here.
        return when (modeDelegate.value) {
            RunMode.ROOT -> RootHost.whitelist(packageName)
            RunMode.ADB -> ShizukuShell.whitelist(packageName)
            // NORMAL uses neither shell; nothing is whitelisted.
            RunMode.NORMAL -> Unit
        }
    }
}
