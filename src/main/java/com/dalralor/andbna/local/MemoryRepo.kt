/*
 * Wraps BotHost memory operations for one bot and turns each text receipt into a Result. Success
 * is judged only by the receipt's leading phrase. Deletes and undos then restart that bot and
 * append its restart note, while clear does neither.
 */
package com.dalralor.andbna.local

import android.content.Context

object MemoryRepo {
    data class Result(
        val ok: Boolean,
        val text: String,
        /** true 表示本次是删除且成功：撤销可用。 */
        val undo: Boolean = false,
    )

    /** 删除单条：与多条删除同一语义。 */
    suspend fun delete(ctx: Context, appid: String, key: String): Result = deleteMany(ctx, appid, listOf(key))

    /** 删除：成功后重启该 Bot，让删除即刻生效。 */
    suspend fun deleteMany(ctx: Context, appid: String, keys: List<String>): Result {
        /**
         * Blank and duplicate keys are dropped first, so ["a", "a", " "] sends only ["a"]. If
         * nothing is left, the method fails without calling BotHost.
         */
        val list = keys.filter { it.isNotBlank() }.distinct()
        if (list.isEmpty()) return Result(ok = false, text = "没有选中任何会话")

        val msg = BotHost.memoryDeleteMany(ctx, appid, list)
        /**
         * Any receipt that does not start with the delete phrase counts as failure. A blank
         * receipt gets a fallback message; any other receipt is shown as it is.
         */
        if (!msg.startsWith("已删除")) {
            return Result(ok = false, text = msg.ifBlank { "删除失败：没有回执" })
        }

        /**
         * The restart runs only after a confirmed delete, and its note is joined to the receipt.
         */
        val note = BotHost.restartOne(ctx, appid, "删除记忆")
        return Result(ok = true, text = withNote(msg, note), undo = true)
    }

    /** 撤销上一次删除：成功后同样重启该 Bot。 */
    suspend fun undo(ctx: Context, appid: String): Result {
        val msg = BotHost.memoryUndo(ctx, appid)
        if (!msg.startsWith("已撤销")) return Result(ok = false, text = msg.ifBlank { "撤销失败：没有回执" })
        val note = BotHost.restartOne(ctx, appid, "撤销删除")
        return Result(ok = true, text = withNote(msg, note), undo = false)
    }

    /** 一键清空：不重启，不提供撤销。 */
    suspend fun clear(ctx: Context, appid: String): Result {
        val msg = BotHost.memoryClear(ctx, appid)
        if (!msg.startsWith("已清空")) return Result(ok = false, text = msg.ifBlank { "清空失败：没有回执" })
        return Result(ok = true, text = msg)
    }

    /**
     * An empty note leaves the receipt unchanged; otherwise the result reads "receipt · note".
     */
    private fun withNote(text: String, note: String): String = if (note.isBlank()) text else "$text · $note"
}
