/*
 * Declares four bottom-bar destinations, each pairing a string resource id for its label with a
 * rounded Material icon.
 */
package com.dalralor.andbna.ui.component.bottombar

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Dashboard
import androidx.compose.material.icons.rounded.Psychology
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.SmartToy
import androidx.compose.ui.graphics.vector.ImageVector
import com.dalralor.andbna.R

/**
 * label is an Int resource id rather than text, so it has to be resolved through string resources
 * before it can be displayed.
 */
enum class BottomBarDestination(val label: Int, val icon: ImageVector) {
    Status(R.string.nav_status, Icons.Rounded.Dashboard),
    Memory(R.string.nav_memory, Icons.Rounded.Psychology),
    Bot(R.string.nav_bot, Icons.Rounded.SmartToy),
    Setting(R.string.nav_settings, Icons.Rounded.Settings)
}
