/*
 * Counts memory entries across all enabled bots; any thrown error, including unparsable JSON,
 * yields -1.
 */
package com.dalralor.andbna.ui

import android.content.Context

import com.dalralor.andbna.local.BotHost
import com.dalralor.andbna.local.BotStore

import org.json.JSONArray

/**
 * 本地记忆条数：所有启用的内置 bot·各自 memoryList 的条目数之和。
 * 出错返回 -1。
 */
fun localMemoryCount(ctx: Context): Int = try {
    // Two enabled bots holding 3 and 2 entries give 5.
    BotStore.load(ctx).filter { it.enabled }.sumOf { JSONArray(BotHost.memoryList(ctx, it.appid)).length() }
} catch (e: Throwable) { -1 }
