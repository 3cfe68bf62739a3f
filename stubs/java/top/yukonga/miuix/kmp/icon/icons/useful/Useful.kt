// Stand-in for miuix (top.yukonga.miuix.kmp.icon.icons.useful): the back icon, as a Material vector.
package top.yukonga.miuix.kmp.icon.icons.useful

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.ui.graphics.vector.ImageVector
import top.yukonga.miuix.kmp.icon.MiuixIcons

val MiuixIcons.Useful.Back: ImageVector get() = Icons.AutoMirrored.Rounded.ArrowBack
