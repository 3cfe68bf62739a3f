/*
 * Shows an icon button for toggling whether a secret is revealed; the caller owns the revealed
 * state and must flip it in onToggle.
 */
package com.dalralor.andbna.ui.component

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.dalralor.andbna.ui.PanelColors

@Composable
fun SecretEyeButton(revealed: Boolean, onToggle: () -> Unit) {
    IconButton(onClick = onToggle) {
        Icon(
            imageVector = if (revealed) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
            contentDescription = if (revealed) "隐藏密钥" else "显示密钥",
            tint = PanelColors.onSurfaceVariantSummary
        )
    }
}
