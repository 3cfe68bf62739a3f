// Stand-in for miuix (top.yukonga.miuix.kmp.overlay): the dialog with a summary under its title,
// shown in a dialog window; a tap outside or back dismisses it.
package top.yukonga.miuix.kmp.overlay

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import top.yukonga.miuix.kmp.window.DialogPanel

@Composable
fun OverlayDialog(
    show: Boolean,
    title: String,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    summary: String? = null,
    content: @Composable () -> Unit,
) {
    if (show) Dialog(onDismissRequest) { DialogPanel(title, summary, modifier, content) }
}
