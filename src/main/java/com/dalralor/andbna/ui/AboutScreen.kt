/*
 * Renders the app's about page and gathers the values it shows. AboutScreen starts with a null
 * info state and draws placeholder text from AboutInfo.EMPTY. On first composition it runs
 * readAbout once on the IO dispatcher, which reads package info, the debuggable flag, Build
 * fields, the last-update time and a Python version from BotHost. Assigning that result recomposes
 * the page with real values. LauncherIcon rasterizes the launcher mipmap once and falls back to a
 * lettered box, while InfoRow and CreditRow lay out the rows inside SectionCard blocks.
 */
package com.dalralor.andbna.ui

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalralor.andbna.R
import com.dalralor.andbna.local.BotHost
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.basic.Text

/** 关于页：应用图标 + 版本 + 技术信息 + 开源鸣谢 + 许可证。 */

private data class AboutInfo(
    val versionName: String,
    val versionCode: Long,
    val buildType: String,
    val buildTime: String,
    val android: String,
    val device: String,
    val python: String,
    val chaquopy: String,
) {
    companion object {
        /**
         * Placeholder used while readAbout is still running: every text field is "…" and the
         * version code is 0, so the brand block reads "版本 …（0）" until the real data arrives.
         */
        val EMPTY = AboutInfo("…", 0L, "…", "…", "…", "…", "…", "…")
    }
}

@Composable
fun AboutScreen(metrics: Metrics, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Null means "not loaded yet"; the page never waits on it and substitutes EMPTY at render time
    // instead.
    var info by remember { mutableStateOf<AboutInfo?>(null) }
    // 信息在 IO 取一次（含进程内调一次 Python 取版本），不阻塞首帧。
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the lookup runs once per time AboutScreen enters composition, not on
        // every recomposition; writing the state from the coroutine is what triggers the redraw
        // with real values.
        info = withContext(Dispatchers.IO) { readAbout(ctx) }
    }
    // Routes the system back gesture to the same callback as the header arrow, so both exits
    // behave identically.
    BackHandler { onBack() }

    // The scaffold padding keeps the scrolling content below AboutHeader, which handles the
    // status-bar inset itself.
    Scaffold(
        topBar = { AboutHeader(onBack) },
        containerColor = PanelColors.surface,
    ) { scaffoldPad ->
        Column(
            Modifier.fillMaxSize().padding(scaffoldPad).verticalScroll(rememberScrollState())
        ) {
            PageColumn(metrics) {
                val i = info ?: AboutInfo.EMPTY
                // 品牌区：图标 + 名称 + 版本
                SectionCard(metrics) {
                    Column(
                        Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        LauncherIcon(76.dp)
                        Text("AndbnA", fontSize = 22.sp, fontWeight = FontWeight(600),
                            color = PanelColors.onBackground)
                        // With versionName "1.2" and versionCode 12 this shows "版本 1.2（12）"; the
                        // numbers come from readAbout, or from EMPTY before it finishes.
                        Text("版本 ${i.versionName}（${i.versionCode}）",
                            fontSize = 14.sp, color = PanelColors.onSurfaceVariantSummary)
                        Text("构建类型 ${i.buildType}",
                            fontSize = 13.sp, color = PanelColors.onSurfaceVariantSummary)
                    }
                }

                SectionCard(metrics) {
                    Text("AndbnA 的版本与运行环境信息。",
                        fontSize = 14.sp, color = PanelColors.onSurface)
                }

                // Content padding is zero because each InfoRow adds its own 8dp vertical padding.
                SectionCard(metrics, title = "技术信息", contentPadding = 0.dp) {
                    InfoRow("Android 版本", i.android)
                    InfoRow("设备型号", i.device)
                    InfoRow("构建类型", i.buildType)
                    InfoRow("构建时间", i.buildTime)
                    InfoRow("Python", i.python)
                    InfoRow("Chaquopy", i.chaquopy)
                }

                SectionCard(metrics, title = "开源致谢", contentPadding = 0.dp) {
                    CreditRow("go-cqhttp", "过渡 OneBot v11 协议端体系")
                    CreditRow("chaquo/chaquopy", "Android 上嵌入 Python 的运行时")
                    CreditRow("miuix", "应用 UI 组件库")
                    CreditRow("Kotlin / Jetpack Compose",
                        "应用 UI 与逻辑")
                }

                SectionCard(metrics, title = "许可证说明") {
                    Text("本应用使用的第三方组件遵循各自的开源许可证。",
                        fontSize = 13.sp, color = PanelColors.onSurface)
                }
            }
        }
    }
}

@Composable
private fun AboutHeader(onBack: () -> Unit) {
    // The status-bar inset padding keeps the back button from sitting under the system bar.
    Column(
        Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.statusBars)
            .padding(start = 4.dp, end = 16.dp, bottom = 6.dp)
    ) {
        IconButton(
            onClick = onBack,
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "返回",
                tint = PanelColors.onBackground,
            )
        }
        Text(
            "关于", modifier = Modifier.padding(start = 12.dp, top = 2.dp),
            fontSize = 28.sp, fontWeight = FontWeight(600),
            color = PanelColors.onBackground,
        )
    }
}

/** 把应用 launcher 图标画成位图；取不到时用主色 A 方块兜底。 */
@Composable
private fun LauncherIcon(size: Dp) {
    val ctx = LocalContext.current
    // The remember call has no keys, so the bitmap is drawn once per composition instance.
    // runCatching turns any lookup or drawing exception into null, which selects the fallback box.
    val bmp = remember {
        runCatching {
            val d = ctx.getDrawable(R.mipmap.ic_launcher) ?: return@runCatching null
            // The raster is a fixed 180×180 px whatever the size argument is; Image then scales it
            // to the requested Dp size.
            val w = 180; val h = 180
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            // A Drawable paints only inside its bounds, which default to empty, so without
            // setBounds the bitmap would stay blank.
            d.setBounds(0, 0, w, h)
            d.draw(Canvas(bitmap))
            bitmap.asImageBitmap()
        }.getOrNull()
    }
    val shape = RoundedCornerShape(20.dp)
    // A null bitmap, from a missing drawable or a thrown exception, shows a primary-colored square
    // with the letter A in the same rounded shape.
    if (bmp != null) {
        Image(
            bitmap = bmp, contentDescription = "应用图标",
            modifier = Modifier.size(size).clip(shape),
        )
    } else {
        Box(
            Modifier.size(size).clip(shape).background(PanelColors.primary),
            contentAlignment = Alignment.Center,
        ) {
            Text("A", fontSize = 34.sp, fontWeight = FontWeight(600), color = PanelColors.onPrimary)
        }
    }
}

/** 关于页的 label - value 行：左 onSurface 标签，右 onSurfaceVariantSummary 值（靠右换行）。 */
@Composable
private fun InfoRow(label: String, value: String) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, fontSize = 15.sp, color = PanelColors.onSurface)
        // The value Text fills the remaining width after this 12dp gap and aligns to the end, so
        // long values wrap against the right edge.
        Spacer(Modifier.size(12.dp))
        Text(
            value, fontSize = 14.sp, color = PanelColors.onSurfaceVariantSummary,
            textAlign = TextAlign.End, modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** 关于页的 鸣谢：名字（onSurface） + 用途（次摘要色）。 */
@Composable
internal fun CreditRow(name: String, what: String) {
    // Internal rather than private, so other screens in the module can reuse it.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.fillMaxWidth()) {
            Text(name, fontSize = 15.sp, color = PanelColors.onSurface)
            Text(
                what, fontSize = 13.sp, color = PanelColors.onSurfaceVariantSummary,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}

private fun readAbout(ctx: Context): AboutInfo {
    val pm = ctx.packageManager
    // Flags 0 asks for basic package info only. A failed lookup leaves pi null, which later yields
    // "未知" for the name, 0 for the code and "未知" for the build time.
    val pi = runCatching { pm.getPackageInfo(ctx.packageName, 0) }.getOrNull()
    val versionName = pi?.versionName ?: "未知"
    // P 起 long 版；更低用 int 版。
    val versionCode = when {
        pi == null -> 0L
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> pi.longVersionCode
        else -> pi.versionCode.toLong()
    }
    // A null applicationInfo counts as flags 0 and therefore reports "release"; only the
    // debuggable bit decides "debug".
    val buildType = if (((ctx.applicationInfo?.flags ?: 0) and
            ApplicationInfo.FLAG_DEBUGGABLE) != 0
    ) "debug" else "release"
    val android = "${Build.VERSION.RELEASE}（API ${Build.VERSION.SDK_INT}）"
    // Null manufacturer or model become empty strings and trim drops the joining space. When both
    // are empty, the blank result is replaced by "未知" below.
    val device = "${Build.MANUFACTURER ?: ""} ${Build.MODEL ?: ""}".trim()
    val buildTime = buildTime(pi)
    return AboutInfo(
        versionName = versionName, versionCode = versionCode,
        buildType = buildType,
        buildTime = buildTime,
        android = android,
        device = device.ifBlank { "未知" },
        python = pythonVersion(),
        chaquopy = chaquopyVersion(),
    )
}

/**
 * This uses the package's install-or-update timestamp as the build time, formatted in the device's
 * default time zone. Locale.US keeps the digits ASCII.
 */
private fun buildTime(pi: PackageInfo?): String {
    val t = pi?.lastUpdateTime ?: 0L
    // A missing package info or a non-positive timestamp skips formatting and reports "未知".
    if (t <= 0L) return "未知"
    return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(t))
}

/** 进程内向 BotHost 取 Python 版本（仅显示用）。 */
private fun pythonVersion(): String =
    runCatching { BotHost.pythonVersion() }.getOrDefault("")
        .ifBlank { "未知（Python 未初始化）" }

/** Chaquopy 版本，静态写入。 */
private fun chaquopyVersion(): String = "17.1.0".ifBlank { "未知" }
