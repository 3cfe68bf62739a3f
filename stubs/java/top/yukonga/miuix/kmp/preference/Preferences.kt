// Stand-in for miuix (top.yukonga.miuix.kmp.preference), written from this project's calls: the
// arrow, switch and dropdown preference rows.
package top.yukonga.miuix.kmp.preference

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.UnfoldMore
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Switch
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

private val DefaultInside = PaddingValues(16.dp)

/** The row the preferences (and BasicComponent) share: start action, title and summary, end actions, bottom action. */
@Composable
internal fun PreferenceRow(
    title: String,
    summary: String?,
    onClick: (() -> Unit)?,
    startAction: (@Composable () -> Unit)?,
    insideMargin: PaddingValues,
    modifier: Modifier = Modifier,
    holdDown: Boolean = false,
    endActions: @Composable RowScope.() -> Unit = {},
    bottomAction: (@Composable () -> Unit)? = null,
) {
    val c = MiuixTheme.colorScheme
    Column(
        modifier.fillMaxWidth()
            .background(if (holdDown) c.onBackground.copy(alpha = 0.08f) else Color.Transparent)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(insideMargin),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (startAction != null) Box(Modifier.padding(end = 12.dp)) { startAction() }
            Column(Modifier.weight(1f)) {
                Text(title, color = c.onSurface)
                if (summary != null) Text(summary, color = c.onSurfaceVariantSummary, style = MiuixTheme.textStyles.body2)
            }
            endActions()
        }
        bottomAction?.invoke()
    }
}

@Composable
fun ArrowPreference(
    title: String,
    modifier: Modifier = Modifier,
    summary: String? = null,
    onClick: (() -> Unit)? = null,
    startAction: (@Composable () -> Unit)? = null,
    endActions: @Composable RowScope.() -> Unit = {},
    bottomAction: (@Composable () -> Unit)? = null,
    holdDownState: Boolean = false,
    insideMargin: PaddingValues = DefaultInside,
) {
    PreferenceRow(title, summary, onClick, startAction, insideMargin, modifier, holdDownState, {
        endActions()
        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = MiuixTheme.colorScheme.onSurfaceVariantActions)
    }, bottomAction)
}

/** A tap anywhere on the row flips the switch. */
@Composable
fun SwitchPreference(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    summary: String? = null,
    startAction: (@Composable () -> Unit)? = null,
    insideMargin: PaddingValues = DefaultInside,
) {
    PreferenceRow(title, summary, { onCheckedChange(!checked) }, startAction, insideMargin, modifier, endActions = {
        Switch(checked, onCheckedChange)
    })
}

/** Shows the selected item; a tap opens the list, and picking an item closes it and reports its index. */
@Composable
fun OverlayDropdownPreference(
    title: String,
    items: List<String>,
    selectedIndex: Int,
    onSelectedIndexChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    summary: String? = null,
    startAction: (@Composable () -> Unit)? = null,
    insideMargin: PaddingValues = DefaultInside,
) {
    var open by remember { mutableStateOf(false) }
    val c = MiuixTheme.colorScheme
    PreferenceRow(title, summary, { open = true }, startAction, insideMargin, modifier, holdDown = open, endActions = {
        Text(items.getOrElse(selectedIndex) { "" }, color = c.onSurfaceVariantActions, style = MiuixTheme.textStyles.body2)
        Icon(Icons.Rounded.UnfoldMore, null, tint = c.onSurfaceVariantActions)
    })
    // The list opens in a dialog window (a popup would keep polling its position).
    if (open) Dialog({ open = false }) {
        // The list shows centred in a dialog over a dimmed scrim, unlike miuix, where the list
        // drops down as a popup beside the row. A tap outside closes it through the dialog's
        // dismiss request, and the selection stays the same.
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(c.surfaceContainer).padding(vertical = 8.dp)) {
            items.forEachIndexed { i, item ->
                Row(
                    Modifier.fillMaxWidth().clickable {
                        open = false
                        onSelectedIndexChange(i)
                    }.padding(horizontal = 20.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(item, Modifier.weight(1f), color = if (i == selectedIndex) c.primary else c.onSurface)
                    if (i == selectedIndex) Icon(Icons.Rounded.Check, null, tint = c.primary)
                }
            }
        }
    }
}
