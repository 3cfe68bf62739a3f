package com.dalralor.andbna.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Back

private val EFFORT_DISPLAYS = listOf("None", "Minimal", "Low", "Medium", "High", "Xhigh", "Ultra", "Max")

private val PROVIDERS = listOf("openai_compat", "anthropic_compat", "deepseek", "raw")

/**
 * Must stay index-aligned with PROVIDERS.
 */
private val PROVIDER_LABELS = listOf("OpenAI 兼容", "Anthropic", "DeepSeek", "原始 curl")

/**
 * Returns -1 for empty or non-preset values. Matching ignores case, so effortWire("Xhigh") =
 * "xhigh" maps back to index 5.
 */
private fun effortPresetIndex(wire: String): Int {
  if (wire.isEmpty()) return -1
  EFFORT_DISPLAYS.forEachIndexed { i, d -> if (d.equals(wire, ignoreCase = true)) return i }
  return -1
}

@Composable
private fun ModelPickSheetContent(
  title: String,
  items: List<String>,
  current: String,
  onPick: (String) -> Unit,
) {
  Text(
    text = title,
    modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
    color = PanelColors.onBackground,
    fontSize = 17.sp,
    fontWeight = FontWeight.Medium,
  )
  LazyColumn(
    modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp),
    contentPadding = PaddingValues(bottom = 12.dp),
  ) {
    // Keys are the strings themselves, so items must be distinct: a duplicate key makes LazyColumn
    // throw. indexOf gives the first match.
    items(items, key = { it }) { m ->
      ModelPickItem(list = items, index = items.indexOf(m), current = current, onPick = onPick)
    }
  }
}

@Composable
private fun ModelConfigHeader(onBack: () -> Unit) {
  Column(
    modifier =
      Modifier.fillMaxWidth()
        .windowInsetsPadding(WindowInsets.statusBars)
        .padding(start = 4.dp, end = 16.dp, bottom = 6.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    IconButton(onClick = onBack) {
      Icon(
        imageVector = MiuixIcons.Back,
        contentDescription = "返回",
        modifier = Modifier.size(22.dp),
        tint = PanelColors.onBackground,
      )
    }
    Text(
      text = "模型配置",
      modifier = Modifier.padding(start = 12.dp, top = 2.dp),
      color = PanelColors.onBackground,
      fontSize = 28.sp,
      fontWeight = FontWeight.W600,
    )
  }
}

private fun providerLabel(p: String): String {
  val i = PROVIDERS.indexOf(p)
  // An unknown provider shows the first label instead of failing.
  return PROVIDER_LABELS[if (i >= 0) i else 0]
}

/**
 * This check is case-sensitive. Any other mode becomes "bearer" for deepseek and "none" for other
 * providers.
 */
private fun authModeCoerced(mode: String, provider: String): String {
  if (mode == "none" || mode == "bearer" || mode == "header") return mode
  return if (provider == "deepseek") "bearer" else "none"
}

/**
 * "header:" is matched case-sensitively, but "none" and "bearer" ignore case. Anything else yields
 * "".
 */
private fun authModeOf(s: String): String =
  if (s.startsWith("header:")) "header"
  else if (s.equals("none", ignoreCase = true)) "none"
  else if (s.equals("bearer", ignoreCase = true)) "bearer"
  else ""

/**
 * Splits at the first "=", so the value may contain "=": "header:X-Key=a=b" gives name "X-Key" and
 * value "a=b".
 */
private fun authNameOf(s: String): String {
  if (!s.startsWith("header:") || !s.contains("=")) return ""
  return s.removePrefix("header:").substringBefore("=").trim()
}

private fun authValueOf(s: String): String {
  if (!s.startsWith("header:") || !s.contains("=")) return ""
  return s.removePrefix("header:").substringAfter("=").trim()
}

/**
 * The name and value are trimmed, so ("header", " X-Key ", "abc", p) gives "header:X-Key=abc",
 * which authNameOf and authValueOf read back.
 */
private fun authWire(mode: String, name: String, value: String, provider: String): String {
  val m = authModeCoerced(mode, provider)
  if (m == "header") return "header:${name.trim()}=${value.trim()}"
  return m
}

private fun effortWire(display: String): String = display.lowercase()
