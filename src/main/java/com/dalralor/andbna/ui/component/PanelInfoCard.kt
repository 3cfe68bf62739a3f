/*
 * Renders a full-width card that shows a panel's title, its base URL, whether its token is
 * configured, and then any caller-supplied label/value rows. The public entry point reads the
 * current UI mode from the composition and hands the same arguments to either a Miuix or a
 * Material variant. Both variants share the padding and row spacing from PanelTokens and lay out
 * each row as a label on the left and a value on the right.
 */
package com.dalralor.andbna.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.dalralor.andbna.ui.UiMode
import com.dalralor.andbna.ui.component.material.TonalCard
import com.dalralor.andbna.ui.LocalUiMode
import com.dalralor.andbna.ui.design.StatusColors

import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Shared by both variants as the value color of the TOKEN row when a token is configured.
 */
private val OkColor = StatusColors.OkAccent

/** Card showing panel URL, token status and extra info rows. */
@Composable
fun PanelInfoCard(
    title: String,
    baseUrl: String,
    configured: Boolean,
    rows: List<Pair<String, String>> = emptyList(),
    modifier: Modifier = Modifier,
) {
    // The variant is chosen from the composition local rather than by the caller, so one call site
    // adapts to whichever theme is active.
    when (LocalUiMode.current) {
        UiMode.Miuix -> PanelInfoCardMiuix(title, baseUrl, configured, rows, modifier)
        UiMode.Material -> PanelInfoCardMaterial(title, baseUrl, configured, rows, modifier)
    }
}

/**
 * Miuix variant; uses Miuix Card, text styles and color scheme.
 */
@Composable
private fun PanelInfoCardMiuix(
    title: String,
    baseUrl: String,
    configured: Boolean,
    rows: List<Pair<String, String>>,
    modifier: Modifier,
) {
    Card(modifier = modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(PanelTokens.CardInside),
            verticalArrangement = Arrangement.spacedBy(PanelTokens.RowSpacing),
            horizontalAlignment = androidx.compose.ui.Alignment.Start,
        ) {
            Text(title, style = MiuixTheme.textStyles.headline1, color = MiuixTheme.colorScheme.onBackground)
            InfoRowMiuix("面板地址", baseUrl)
            // Both the text and the color follow `configured`: true gives the configured label in
            // OkColor, false gives the unconfigured label in PanelTokens.ErrorColor.
            InfoRowMiuix(
                "TOKEN",
                if (configured) "已配置" else "未配置",
                valueColor = if (configured) OkColor else PanelTokens.ErrorColor,
            )
            // Extra rows come after the fixed rows in list order; an empty list leaves only the
            // fixed rows, and duplicate keys each get their own row.
            rows.forEach { (k, v) -> InfoRowMiuix(k, v) }
        }
    }
}

/**
 * Color.Unspecified acts as "no override", so callers that omit valueColor get the theme's default
 * text color.
 */
@Composable
private fun InfoRowMiuix(label: String, value: String, valueColor: Color = Color.Unspecified) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // The label is dimmed to 70% alpha of onBackground so the value stands out.
        Text(label, style = MiuixTheme.textStyles.body2, color = MiuixTheme.colorScheme.onBackground.copy(alpha = 0.7f))
        Text(
            value,
            style = MiuixTheme.textStyles.body2,
            color = if (valueColor != Color.Unspecified) valueColor else MiuixTheme.colorScheme.onBackground,
        )
    }
}

/**
 * Material variant; mirrors the Miuix layout but uses TonalCard and Material typography and
 * colors.
 */
@Composable
private fun PanelInfoCardMaterial(
    title: String,
    baseUrl: String,
    configured: Boolean,
    rows: List<Pair<String, String>>,
    modifier: Modifier,
) {
    TonalCard(modifier = modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(PanelTokens.CardInside),
            verticalArrangement = Arrangement.spacedBy(PanelTokens.RowSpacing),
            horizontalAlignment = androidx.compose.ui.Alignment.Start,
        ) {
            androidx.compose.material3.Text(title, style = MaterialTheme.typography.titleMedium)
            InfoRowMaterial("面板地址", baseUrl)
            InfoRowMaterial(
                "TOKEN",
                if (configured) "已配置" else "未配置",
                valueColor = if (configured) OkColor else PanelTokens.ErrorColor,
            )
            rows.forEach { (k, v) -> InfoRowMaterial(k, v) }
        }
    }
}

@Composable
private fun InfoRowMaterial(label: String, value: String, valueColor: Color = Color.Unspecified) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        androidx.compose.material3.Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // With the default Unspecified valueColor, the value uses onSurface; the TOKEN row passes
        // a status color, which replaces it.
        androidx.compose.material3.Text(
            value,
            style = MaterialTheme.typography.bodyMedium,
            color = if (valueColor != Color.Unspecified) valueColor else MaterialTheme.colorScheme.onSurface,
        )
    }
}
