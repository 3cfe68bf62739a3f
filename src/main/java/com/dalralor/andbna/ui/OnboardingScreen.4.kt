package com.dalralor.andbna.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.dalralor.andbna.ui.component.PanelTokens
import kotlin.ranges.coerceIn
import top.yukonga.miuix.kmp.basic.Text

/**
 * Five titles indexed by step, so step must be 0..4 or the label lookup throws. The header also
 * hardcodes 5 as the total.
 */
private val STEP_TITLES = listOf("欢迎", "保活方式", "权限检测", "模型配置", "完成")

@Composable
private fun OnboardHeader(step: Int, onSkip: () -> Unit) {
    // Step 0 gives 0.2 and step 4 gives 1.0, so the bar is never empty, even on the first step.
    val progress by animateFloatAsState(
        targetValue = (step + 1) / 5f,
        animationSpec = spring(stiffness = 200f),
        label = "onboard-progress"
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(
                start = PanelTokens.PageHorizontal,
                top = PanelTokens.OnboardProgressTop,
                end = PanelTokens.PageHorizontal,
                bottom = PanelTokens.OnboardHeaderBottom
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 进度条
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(PanelTokens.OnboardProgressHeight)
                .clip(CircleShape)
                .background(PanelColors.surfaceContainerHigh)
        ) {
            // Keeps the fraction within the 0..1 range that fillMaxWidth expects.
            Box(
                modifier = Modifier
                    .fillMaxWidth(progress.coerceIn(0f, 1f))
                    .fillMaxHeight()
                    .clip(CircleShape)
                    .background(PanelColors.primary)
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = PanelTokens.OnboardProgressGap),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight takes the leftover width, which pushes "跳过" to the end of the row.
            Text(
                text = "第 ${step + 1} / 5 步 · ${STEP_TITLES[step]}",
                modifier = Modifier.weight(1f),
                color = PanelColors.onSurfaceVariantSummary,
                fontSize = PanelTokens.OnboardStepLabelSize
            )
            // Clip comes before clickable so the ripple is round. Padding comes after it so the
            // padded area is tappable too.
            Text(
                text = "跳过",
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable { onSkip() }
                    .padding(horizontal = PanelTokens.OnboardSkipPaddingH, vertical = PanelTokens.OnboardSkipPaddingV),
                color = PanelColors.onSurfaceVariantSummary,
                fontSize = PanelTokens.OnboardSkipSize
            )
        }
    }
}

// Slides in from the side matching the navigation direction, while the old step slides out the other way.
private fun AnimatedContentTransitionScope<Int>.onboardStepTransition(): ContentTransform {
    // A move to the same index counts as backward.
    val forward = targetState > initialState
    // The offset is a sixth of the width, so 1080 px gives 180 px.
    return slideInHorizontally(animationSpec = tween(300)) { w ->
        if (forward) w / 6 else -w / 6
    } + fadeIn(tween(300)) togetherWith
        slideOutHorizontally(animationSpec = tween(300)) { w ->
            if (forward) -w / 6 else w / 6
        } + fadeOut(tween(300)) using
        // With clip off, sliding content can draw outside the bounds while the size animates.
        SizeTransform(clip = false)
}
