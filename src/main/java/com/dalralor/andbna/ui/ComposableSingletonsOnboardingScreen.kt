package com.dalralor.andbna.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalralor.andbna.ui.component.PanelTokens
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Text

object `ComposableSingletons$OnboardingScreenKt` {
    /**
     * Emits one row per WELCOME_POINTS entry, in list order; an empty list draws nothing.
     */
    internal var `lambda$876203455`: @Composable ColumnScope.() -> Unit = {
        for ((index, item) in WELCOME_POINTS.withIndex()) {
            // Each entry destructures into exactly two parts: a title and a detail line.
            val (title, detail) = item
            // Only rows after the first get top padding, so the gaps sit between rows. For
            // example, three points give two gaps of contentGap.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = if (index == 0) 0.dp else PanelTokens.ContentGap),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Decorative check glyph with no content description; the title text carries the
                // meaning.
                Icon(
                    imageVector = OnboardIcons.pass,
                    contentDescription = null,
                    modifier = Modifier.size(PanelTokens.OnboardDetailGlyph),
                    tint = PanelColors.primary
                )
                Column(
                    modifier = Modifier.padding(start = PanelTokens.InfoIconGap),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = title,
                        color = PanelColors.onBackground,
                        fontSize = PanelTokens.OnboardListTitleSize,
                        fontWeight = FontWeight.Medium
                    )
                    // Detail sits under the title, separated by infoValueGap.
                    Text(
                        text = detail,
                        modifier = Modifier.padding(top = PanelTokens.InfoValueGap),
                        color = PanelColors.onSurfaceVariantSummary,
                        fontSize = PanelTokens.OnboardListNoteSize,
                        lineHeight = PanelTokens.OnboardHeroBodyLineHeight
                    )
                }
            }
        }
    }
}
