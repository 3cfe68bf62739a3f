/*
 * Keeps a greeting slot's form fields as text and converts them for storage.
 */
package com.dalralor.andbna.ui

import com.dalralor.andbna.local.WordsStore

/** 问候时段的界面表单数据。转换成 WordsStore.Slot 时 on 取反。 **/
internal data class GreetSlot(
    val name: String,
    val at: String,
    val windowMin: String,
    val lines: List<String>,
    val on: Boolean = true
) {
    /**
     * Non-numeric window text becomes 30, and numbers clamp to 1..1440, so "0" gives 1.
     */
    fun toWordsSlot(): WordsStore.Slot = WordsStore.Slot(
        name = name.trim(),
        at = at.trim(),
        windowMin = windowMin.trim().toIntOrNull()?.coerceIn(1, 1440) ?: 30,
        lines = lines,
        disabled = !on
    )
}
