/*
 * Holds an enabled color and a disabled color, and returns one of them based on the enabled flag.
 */
package com.dalralor.andbna.ui.component.miuix

import androidx.compose.ui.graphics.Color

class BasicComponentColors internal constructor(
    private val color: Color,
    private val disabledColor: Color
) {
    fun color(enabled: Boolean): Color {
        return if (enabled) color else disabledColor
    }
}
