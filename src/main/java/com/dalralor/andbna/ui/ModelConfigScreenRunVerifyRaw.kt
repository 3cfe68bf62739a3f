package com.dalralor.andbna.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalralor.andbna.local.BotHost

/** 用当前填写的配置校验思考档位，返回 BotHost 的原始结果串。 */
private fun runVerifyRaw(
    ctx: Context,
    api: MutableState<String>,
    key: MutableState<String>,
    mainModel: MutableState<String>,
    effort: MutableState<String>,
): String {
    // A blank model falls back to "deepseek-chat"; every field is trimmed so typed spaces never
    // reach BotHost.
    val model = mainModel.value.trim().ifBlank { "deepseek-chat" }
    return BotHost.verifyReasoning(
        ctx = ctx,
        apiBaseUrl = api.value.trim(),
        apiKey = key.value.trim(),
        model = model,
        effort = effort.value.trim(),
    )
}
