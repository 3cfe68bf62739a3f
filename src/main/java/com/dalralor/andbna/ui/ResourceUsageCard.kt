/*
 * Shows a resource usage card that samples ResourceStats in the background and renders the latest
 * snapshot. While the card is visible, a coroutine samples about every five seconds and writes
 * each result into one remembered state. The layout reads that state to draw CPU and memory meters
 * with progress bars and captions, plus two megabyte rows. Small helpers turn nullable numbers
 * into text, using a dash for missing values.
 */
package com.dalralor.andbna.ui

import android.os.SystemClock
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalralor.andbna.local.ResourceSnapshot
import com.dalralor.andbna.local.ResourceStats
import com.dalralor.andbna.ui.component.PanelGroupCard
import com.dalralor.andbna.ui.component.PanelInfoRow
import com.dalralor.andbna.ui.component.PanelMetrics
import com.dalralor.andbna.ui.component.PanelTokens
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.Text

/** 刷新周期。 */
private const val REFRESH_MS = 5000L

/**
 * 资源占用卡片：CPU / 内存百分比 + 进度条，下方两行 —— 机器人 PSS、代理 RSS。
 *
 * 显示本应用 CPU 时附注说明。
 * 页面可见时才轮询，读取放后台线程。
 */
@Composable
fun ResourceUsageCard(visible: Boolean) {
    val context = LocalContext.current
    // Holds a default ResourceSnapshot until the first sample arrives. remember keeps it across
    // recompositions, so the meters show the default fields at first.
    val stats = remember { mutableStateOf(ResourceSnapshot()) }

    // Keyed on visible: a change cancels the running loop and starts a new one. When visible is
    // false the effect returns at once, so nothing polls while hidden.
    LaunchedEffect(visible) {
        if (!visible) return@LaunchedEffect
        while (true) {
            val t0 = SystemClock.elapsedRealtime()
            // Sampling runs on the IO dispatcher. The result is assigned after returning to the
            // effect's context, and that assignment triggers recomposition.
            stats.value = withContext(Dispatchers.IO) { ResourceStats.sample(context) }
            // Elapsed read time is subtracted from the period. A 1200 ms read gives a 3800 ms
            // delay, while a 6000 ms read is clamped to zero and the next sample starts
            // immediately.
            val took = SystemClock.elapsedRealtime() - t0
            // 固定 5s 周期：把读取本身耗时从间隔里扣掉
            delay((REFRESH_MS - took).coerceAtLeast(0L))
        }
    }

    PanelGroupCard {
        Text(
            text = "资源占用",
            color = PanelColors.onSurface,
            fontSize = PanelMetrics.CardTitleSize,
            fontWeight = FontWeight.Medium,
        )
        // The caption appears only when the snapshot marks the CPU figure as app-only; otherwise
        // null hides it.
        UsageMeter(
            label = if (stats.value.cpuIsApp) "CPU（本应用）" else "CPU",
            valueText = pctText(stats.value.cpuPct),
            fraction = stats.value.cpuPct,
            caption = if (stats.value.cpuIsApp) "整机 CPU 读数被系统拦下，这里显示本应用 CPU" else null,
        )
        // The memory caption needs a positive total, so a zero total shows only the percentage and
        // bar.
        UsageMeter(
            label = "内存",
            valueText = pctText(stats.value.memPct),
            fraction = stats.value.memPct,
            caption = if (stats.value.memTotalMb > 0) {
                "已用 ${gbText(stats.value.memUsedMb)} / ${gbText(stats.value.memTotalMb)}"
            } else null,
        )
        // 两行：机器人占用（PSS）、代理占用（RSS）
        Column(modifier = Modifier.padding(top = PanelMetrics.ContentGap)) {
            PanelInfoRow(
                icon = Icons.Filled.Memory,
                title = "机器人占用",
                value = mbText(stats.value.botPssMb),
            )
            PanelInfoRow(
                icon = Icons.Filled.Build,
                title = "代理占用",
                value = mbText(stats.value.proxyRssMb),
                divider = true,
            )
        }
    }
}

/** 百分比文本 + 进度条（null ⇒ 进度按 0 显示）+ 可选注释。 */
@Composable
private fun UsageMeter(label: String, valueText: String, fraction: Int?, caption: String?) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = PanelMetrics.ContentGap),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = PanelColors.onSurface,
                fontSize = PanelMetrics.BodySize,
            )
            Text(
                text = valueText,
                color = PanelColors.onSurface,
                fontSize = PanelMetrics.BodySize,
                fontWeight = FontWeight.Medium,
            )
        }
        // A null fraction draws as 0, and values are clamped to 0..100 before scaling. For
        // example, 42 becomes 0.42 and 150 becomes 1.0.
        LinearProgressIndicator(
            progress = { ((fraction ?: 0).coerceIn(0, 100)) / 100f },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = PanelTokens.RowSpacing),
            // 主题色 + 圆头 + 无间隙 + 无尾点
            color = PanelColors.primary,
            trackColor = PanelColors.surfaceContainerHigh,
            strokeCap = StrokeCap.Round,
            gapSize = 0.dp,
            drawStopIndicator = {},
        )
        // With a null caption no text or extra padding is added, so the meter ends at the bar.
        if (caption != null) {
            Text(
                text = caption,
                modifier = Modifier.padding(top = PanelTokens.InfoValueGap),
                color = PanelColors.onSurfaceVariantSummary,
                fontSize = PanelMetrics.HintSize,
            )
        }
    }
}

/**
 * The percent sign is always appended, so null renders as "—%".
 */
private fun pctText(v: Int?): String = (v?.toString() ?: "—") + "%"
/**
 * Null renders as a bare dash with no unit.
 */
private fun mbText(v: Int?): String = v?.let { "$it MB" } ?: "—"
/**
 * Switches units at 1024 MB: 1536 gives "1.5 GB" and 1000 gives "1000 MB". format uses the default
 * locale, so the decimal separator can differ.
 */
private fun gbText(mb: Long): String =
    if (mb >= 1024) "%.1f GB".format(mb / 1024.0) else "$mb MB"
