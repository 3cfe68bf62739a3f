/*
 * Collects the Miuix icon vectors used by the panel in one object, so screens refer to PanelIcons
 * rather than importing from the icon package directly. Each property is a plain alias assigned
 * when the object is initialised. Changing an assignment here changes that icon everywhere the
 * name is used.
 */
package com.dalralor.andbna.ui.component

import androidx.compose.ui.graphics.vector.ImageVector

import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.ChevronForward
import top.yukonga.miuix.kmp.icon.extended.ContactsCircle
import top.yukonga.miuix.kmp.icon.extended.Delete
import top.yukonga.miuix.kmp.icon.extended.Info
import top.yukonga.miuix.kmp.icon.extended.Lock
import top.yukonga.miuix.kmp.icon.extended.Messages
import top.yukonga.miuix.kmp.icon.extended.Notes
import top.yukonga.miuix.kmp.icon.extended.Report
import top.yukonga.miuix.kmp.icon.extended.Settings
import top.yukonga.miuix.kmp.icon.extended.Theme
import top.yukonga.miuix.kmp.icon.extended.Tune
import top.yukonga.miuix.kmp.icon.extended.Update

/** 统一图标 token：控制面板内的图标均由此处以 Miuix 图标包提供。 */
object PanelIcons {
    /**
     * Property names match the Miuix icon names one-to-one. To add an icon, import its extension
     * and assign it under the same name.
     */
    val Info: ImageVector = MiuixIcons.Info
    val Settings: ImageVector = MiuixIcons.Settings
    val Messages: ImageVector = MiuixIcons.Messages
    val ContactsCircle: ImageVector = MiuixIcons.ContactsCircle
    val Notes: ImageVector = MiuixIcons.Notes
    val Update: ImageVector = MiuixIcons.Update
    val Tune: ImageVector = MiuixIcons.Tune
    val Lock: ImageVector = MiuixIcons.Lock
    val Theme: ImageVector = MiuixIcons.Theme
    val Report: ImageVector = MiuixIcons.Report
    val Delete: ImageVector = MiuixIcons.Delete
    val ChevronForward: ImageVector = MiuixIcons.ChevronForward
}
