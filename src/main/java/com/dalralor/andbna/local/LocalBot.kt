/*
 * Holds one local bot's settings and converts them to and from JSON: toJson encrypts the secret
 * through SecureStore, and from decrypts it when reading back.
 */
package com.dalralor.andbna.local

import org.json.JSONObject

/** 本地 Bot 配置。secret 用 SecureStore 加密落盘。 */
data class LocalBot(
    val appid: String,
    val secret: String = "",
    val persona: String = "",
    val enabled: Boolean = false,
    val name: String = "",
    /** true：落回全局 LLM（默认）。 */
    val useGlobalLlm: Boolean = true,
) {
    /**
     * A blank name, including one made only of spaces, falls back to appid for display.
     */
    val title: String get() = name.ifBlank { appid }

    fun toJson(): JSONObject = JSONObject()
        .put("appid", appid)
        .put("secret", SecureStore.encrypt(secret))
        .put("persona", persona)
        .put("enabled", enabled)
        .put("name", name)
        .put("use_global_llm", useGlobalLlm)

    companion object {
        // Missing string keys become empty strings and a missing "enabled" becomes false, so an
        // empty JSONObject gives a disabled bot with empty fields.
        fun from(j: JSONObject) = LocalBot(
            appid = j.optString("appid"),
            secret = SecureStore.decrypt(j.optString("secret")),
            persona = j.optString("persona"),
            enabled = j.optBoolean("enabled"),
            name = j.optString("name"),
            // 无该字段 → true（默认落回全局 LLM）
            useGlobalLlm = j.optBoolean("use_global_llm", true),
        )
    }
}
