package com.dalralor.andbna.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

// Content of the notification permission card, bound to the values it was created with.
class OnboardingScreenKtExternalSyntheticLambda34(
    @JvmField val `f$0`: NotifState,
    @JvmField val `f$1`: Boolean,
    @JvmField val `f$2`: Long,
    @JvmField val `f$3`: ImageVector,
) : Function3<ColumnScope, Composer, Int, Any?> {

    /**
     * Forwards the four bound values, then the column scope, composer and change bitmask, to the
     * card's content function.
     */
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int): Any? =
        `NotifPermCard$lambda$0`(`f$0`, `f$1`, `f$2`, `f$3`, scope, composer, changed)
}
