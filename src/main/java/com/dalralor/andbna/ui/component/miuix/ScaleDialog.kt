/*
 * Shows a dialog where the user types a scale as a whole percent and then confirms or cancels. The
 * caller owns the scale. The dialog reads it through the scale lambda when the dialog opens and
 * when the typed text can't be parsed. It writes the scale only through onScaleChange on confirm.
 * Typing changes only the local text state, so cancel just dismisses and leaves the scale
 * unchanged.
 */
package com.dalralor.andbna.ui.component.miuix

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.dalralor.andbna.R

import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.basic.TextField
import top.yukonga.miuix.kmp.overlay.OverlayDialog

@Composable
fun ScaleDialog(
    show: Boolean,
    onDismissRequest: () -> Unit,
    scale: () -> Float,
    onScaleChange: (value: Float) -> Unit,
) {
    OverlayDialog(
        show = show,
        title = stringResource(R.string.settings_page_scale),
        summary = "80% - 110%",
        onDismissRequest = onDismissRequest,
    ) {
        // Keyed on show, so each reopening reloads the text from scale and drops unconfirmed
        // edits. The value is stored as a whole percent: 0.955 becomes "95", since toInt
        // truncates.
        val percentText = remember(show) { mutableStateOf((scale() * 100f).toInt().toString()) }
        // Accepts only digit input; an empty value clears the field
        val onPercentTextChange = remember(percentText) {
            { newValue: String ->
                if (newValue.isEmpty()) {
                    // Clearing is allowed so the user can retype; confirming an empty field falls
                    // back to the current scale.
                    percentText.value = ""
                } else if (newValue.all { it.isDigit() }) {
                    // Any edit with a non-digit character, such as "9.5" or "-1", is ignored and
                    // the previous text stays.
                    percentText.value = newValue
                }
            }
        }

        TextField(
            value = percentText.value,
            onValueChange = onPercentTextChange,
            modifier = Modifier.padding(bottom = 16.dp),
            trailingIcon = { Text("%") },
            maxLines = 1
        )
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            TextButton(
                text = stringResource(android.R.string.cancel),
                onClick = onDismissRequest,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(20.dp))
            // The lambda is rebuilt whenever any captured value changes, so it never calls a stale
            // callback.
            val confirm = remember(percentText, scale, onScaleChange, onDismissRequest) {
                {
                    // Out-of-range input is clamped: "150" gives 110, so 1.1f, and "50" gives 80,
                    // so 0.8f. An empty field, or a digit string too long for Int, parses to null
                    // and keeps the current scale's truncated percent.
                    val percent = percentText.value.toIntOrNull()?.coerceIn(80, 110) ?: (scale() * 100f).toInt()
                    onScaleChange(percent / 100f)
                    // The dialog closes only after the new value has been handed to
                    // onScaleChange.
                    onDismissRequest()
                }
            }
            TextButton(
                text = stringResource(android.R.string.ok),
                onClick = confirm,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.textButtonColorsPrimary(),
            )
        }
    }
}
