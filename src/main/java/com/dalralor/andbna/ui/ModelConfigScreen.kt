package com.dalralor.andbna.ui

// Constant lists used by the model configuration screen: effort levels, window size
// presets, provider and authentication choices, and the menu items built from them.
private val EFFORT_DISPLAYS = listOf("None", "Minimal", "Low", "Medium", "High", "Xhigh", "Ultra", "Max")

/**
 * Each value is the label's size times 1024, e.g. 64K is 64 × 1024 = 65536.
 */
private val WINDOW_PRESETS = listOf("64K" to "65536", "128K" to "131072", "256K" to "262144", "512K" to "524288", "1M" to "1048576")

private val WINDOW_ITEMS = WINDOW_PRESETS.map { it.first } + listOf("\u81ea\u5b9a\u4e49\u2026")

private val PROVIDERS = listOf("deepseek", "searxng", "custom", "off")

/**
 * One label per PROVIDERS entry, in the same order.
 */
private val PROVIDER_LABELS = listOf("DeepSeek 官方（默认）", "SearXNG 自建", "自定义 JSON 接口", "关闭（不联网）")

private val AUTH_MODES = listOf("none", "bearer", "header")

private val AUTH_LABELS = listOf("无", "Bearer（用主模型 Key）", "自定义 Header…")

/**
 * One extra item comes first, so each effort sits one index later here than in EFFORT_DISPLAYS.
 */
private val EFFORT_ITEMS = listOf("\u4e0d\u6307\u5b9a\uff08\u7528\u5e73\u53f0\u9ed8\u8ba4\uff09") + EFFORT_DISPLAYS + listOf("\u81ea\u5b9a\u4e49\u2026")
