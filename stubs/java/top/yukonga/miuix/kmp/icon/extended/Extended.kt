// Stand-in for miuix (top.yukonga.miuix.kmp.icon.extended): the icons the project calls, drawn with
// the fitting Material vectors.
package top.yukonga.miuix.kmp.icon.extended

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Chat
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.rounded.Notes
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Report
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material.icons.rounded.Update
import androidx.compose.ui.graphics.vector.ImageVector
import top.yukonga.miuix.kmp.icon.MiuixIcons

val MiuixIcons.Back: ImageVector get() = Icons.AutoMirrored.Rounded.ArrowBack
val MiuixIcons.ChevronForward: ImageVector get() = Icons.AutoMirrored.Rounded.KeyboardArrowRight
val MiuixIcons.ContactsCircle: ImageVector get() = Icons.Rounded.AccountCircle
val MiuixIcons.Delete: ImageVector get() = Icons.Rounded.Delete
val MiuixIcons.Info: ImageVector get() = Icons.Rounded.Info
val MiuixIcons.Lock: ImageVector get() = Icons.Rounded.Lock
val MiuixIcons.Messages: ImageVector get() = Icons.AutoMirrored.Rounded.Chat
val MiuixIcons.More: ImageVector get() = Icons.Rounded.MoreVert
val MiuixIcons.Notes: ImageVector get() = Icons.AutoMirrored.Rounded.Notes
val MiuixIcons.Report: ImageVector get() = Icons.Rounded.Report
val MiuixIcons.Settings: ImageVector get() = Icons.Rounded.Settings
val MiuixIcons.Theme: ImageVector get() = Icons.Rounded.Palette
val MiuixIcons.Tune: ImageVector get() = Icons.Rounded.Tune
val MiuixIcons.Undo: ImageVector get() = Icons.AutoMirrored.Rounded.Undo
val MiuixIcons.Update: ImageVector get() = Icons.Rounded.Update
