package com.dalralor.andbna.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.dalralor.andbna.local.RunMode
import com.dalralor.andbna.ui.component.PanelNotice
import com.dalralor.andbna.ui.component.PanelTokens
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Text

// Content of the probe step card: a status row, an optional hint, and an
// expandable detail panel whose open state is owned by the caller.
@Composable
private fun ColumnScope.probeStep(result: ProbeResult, color: Color, mode: RunMode, expandedState: MutableState<Boolean>) {
    // The open state lives in the caller's MutableState, so it outlives this function's
    // recompositions. Toggling here writes straight back to it.
    var detailExpanded by expandedState
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(PanelTokens.OnboardStateIcon)
                .clip(CircleShape)
                .background(color.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            // This icon is decorative, since the state label next to it already says the same
            // thing.
            Icon(imageVector = stateIcon(result.state), modifier = Modifier.size(PanelTokens.OnboardStateGlyph), tint = color, contentDescription = null)
        }
        Column(
            modifier = Modifier.padding(start = PanelTokens.InfoIconGap),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = result.state.label,
                color = color,
                fontSize = PanelTokens.InfoTitleSize,
                fontWeight = FontWeight.Medium,
            )
            Text(
                text = "当前方式：${mode.label}",
                modifier = Modifier.padding(top = PanelTokens.InfoValueGap),
                color = PanelColors.onSurfaceVariantSummary,
                fontSize = PanelTokens.OnboardListNoteSize,
            )
        }
    }
    Text(
        text = result.headline,
        modifier = Modifier.padding(top = PanelTokens.ContentGap),
        color = PanelColors.onBackground,
        fontSize = PanelTokens.OnboardSummaryValueSize,
        lineHeight = PanelTokens.OnboardHeroBodyLineHeight,
    )
    // A hint of only whitespace counts as blank, so the "next step" line is skipped.
    if (result.hint.isNotBlank()) {
        Text(
            text = "下一步：${result.hint}",
            modifier = Modifier.padding(top = PanelTokens.InfoValueGap * 3f),
            color = PanelColors.onSurfaceVariantSummary,
            fontSize = PanelTokens.OnboardListNoteSize,
            lineHeight = PanelTokens.OnboardHeroBodyLineHeight,
        )
    }
    // With a blank detail, the toggle and panel are not drawn at all, and expandedState keeps
    // whatever value it last had.
    if (result.detail.isNotBlank()) {
        // The arrow points at 90 degrees when closed and 270 when open, so each tap turns it half
        // a circle over 300 ms.
        val arrowRotation by animateFloatAsState(
            targetValue = if (detailExpanded) 270f else 90f,
            animationSpec = tween(300),
            label = "onboard-detail-arrow",
        )
        // clip comes before clickable so the ripple stays inside the pill shape, and the vertical
        // padding comes after clickable so it counts as part of the touch area. Reordering these
        // changes both.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = PanelTokens.ContentGap)
                .clip(CircleShape)
                .clickable { detailExpanded = !detailExpanded }
                .padding(vertical = PanelTokens.OnboardDetailGlyph / 2f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "详细信息",
                modifier = Modifier.weight(1f),
                color = PanelColors.onSurfaceVariantSummary,
                fontSize = PanelTokens.OnboardDetailToggleSize,
            )
            Icon(
                imageVector = OnboardIcons.expand,
                modifier = Modifier
                    .size(PanelTokens.OnboardDetailGlyph)
                    .rotate(arrowRotation),
                tint = PanelColors.onSurfaceVariantSummary,
                contentDescription = null,
            )
        }
        // Uses the same 300 ms as the arrow so the panel and the arrow finish together.
        AnimatedVisibility(
            visible = detailExpanded,
            enter = fadeIn(tween(300)) + expandVertically(tween(300)),
            exit = fadeOut(tween(300)) + shrinkVertically(tween(300)),
        ) {
            Box(
                modifier = Modifier.padding(top = PanelTokens.ButtonGap),
                contentAlignment = Alignment.TopStart,
            ) {
                // The notice is styled as an error only for ProbeState.FAIL. Other states share
                // the normal style.
                PanelNotice(
                    text = result.detail,
                    isError = result.state == ProbeState.FAIL,
                    true,
                )
            }
        }
    }
}
