/*
 * Shows a confirm dialog that holds no state of its own, so it stays open until the caller sets
 * show to false from onDismiss or onConfirm. The body text sits above a row with cancel on the
 * left and the confirm action on the right.
 */
package com.dalralor.andbna.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.window.WindowDialog

/** 确认对话框 */
@Composable
fun PanelConfirmDialog(
    show: Boolean,
    title: String,
    body: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    danger: Boolean = true,
) {
    // The dialog's own dismiss request and the cancel button share onDismiss, so the caller
    // handles both in one place.
    WindowDialog(
        show = show,
        title = title,
        onDismissRequest = onDismiss,
        content = {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(PanelTokens.RowSpacing),
            ) {
                Text(
                    text = body,
                    style = MiuixTheme.textStyles.body2,
                    color = MiuixTheme.colorScheme.onBackground,
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(PanelMetrics.ButtonGap),
                ) {
                    // The cancel label is hard-coded, so only the confirm label changes from one
                    // use to the next.
                    TextButton(
                        text = "取消",
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f),
                    )
                    // Both buttons take weight 1f, so they split whatever width the row has left
                    // after ButtonGap.
                    TextButton(
                        text = confirmLabel,
                        onClick = onConfirm,
                        modifier = Modifier.weight(1f),
                        colors = if (danger) {
                            // With danger left at its default of true, the confirm button is
                            // tinted PanelTokens.ErrorColor. Pass false to get the theme's
                            // standard primary button colours.
                            ButtonDefaults.textButtonColorsPrimary(color = PanelTokens.ErrorColor)
                        } else {
                            ButtonDefaults.textButtonColorsPrimary()
                        },
                    )
                }
            }
        },
    )
}
