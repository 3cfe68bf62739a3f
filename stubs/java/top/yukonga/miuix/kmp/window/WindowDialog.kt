// Stand-in for miuix (top.yukonga.miuix.kmp.window): a dialog in its own window.
package top.yukonga.miuix.kmp.window

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** The dialogs' panel: title, optional summary, then the content. */
@Composable
internal fun DialogPanel(title: String, summary: String?, modifier: Modifier, content: @Composable () -> Unit) {
    val c = MiuixTheme.colorScheme
    Column(modifier.fillMaxWidth().clip(RoundedCornerShape(32.dp)).background(c.surfaceContainer).padding(24.dp)) {
        Text(title, Modifier.fillMaxWidth(), color = c.onSurface, fontSize = 19.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
        if (summary != null) {
            Text(summary, Modifier.fillMaxWidth().padding(top = 8.dp), color = c.onSurfaceVariantSummary, textAlign = TextAlign.Center, style = MiuixTheme.textStyles.body2)
        }
        Column(Modifier.padding(top = 16.dp)) { content() }
    }
}

@Composable
fun WindowDialog(show: Boolean, title: String, onDismissRequest: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    if (show) Dialog(onDismissRequest) { DialogPanel(title, null, modifier, content) }
}
