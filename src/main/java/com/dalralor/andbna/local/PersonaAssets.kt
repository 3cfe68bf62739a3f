/*
 * Manages persona text presets from two sources: read-only ones bundled under assets/personas and
 * custom ones imported into filesDir/personas. Built-in names are used as they are, while custom
 * names carry CUSTOM_PREFIX, and readText uses that prefix to choose where to read from. select
 * and writeTo copy the chosen text into persona.txt and persona_name.txt. select also does this
 * for each non-blank appid from BotStore and then stores the name in SharedPreferences. importFrom
 * reads a content uri under a size cap, decodes it and writes a .txt file plus a .orig sidecar;
 * removePersona deletes both and refuses built-in names.
 */
package com.dalralor.andbna.local

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

/**
 * 随包人格预设，放 app/src/main/assets/personas/ 下，每个 .txt 一个人格。
 *
 * 装备时把同名 .txt 的正文写进 localbot/<appid>/persona.txt + persona_name.txt。
 *
 * select() 还会把选中的人格名存进 SharedPreferences。
 */
object PersonaAssets {

    /**
     * selected reads this file and key, which select writes, and returns "" when nothing has been
     * stored yet.
     */
    private const val PREF = "andbna_local"
    private const val KEY = "local_persona"
    private const val DIR = "personas"

    // 导入的自定义人格单档硬顶 256KB
    const val MAX_BYTES = 256 * 1024
    /**
     * The prefix is added only for display, in listAll. customFile, originalName and removePersona
     * strip it and trim the rest, so CUSTOM_PREFIX + "abc" maps to personas/abc.txt.
     */
    const val CUSTOM_PREFIX = "自定义："
    private const val ORIG_SUFFIX = ".orig"  // 和 .txt 同目录、同名前缀存导入时的原始文件名
    const val BUILTIN_LOCKED = "内置预设不可删除"
    private const val TAG = "PersonaAssets"

    fun list(ctx: Context): List<String> = try {
        ctx.assets.list(DIR)?.filter { it.endsWith(".txt") }
            ?.map { it.removeSuffix(".txt") }?.filter { it.isNotBlank() }?.sorted()
            ?: emptyList()
    } catch (e: Exception) { emptyList() }

    // ===== 自定义（外部导入）人格：私有目录，永远不进 APK assets =====
    fun customDir(ctx: Context): File = File(ctx.filesDir, DIR)

    private fun customFile(ctx: Context, name: String): File =
        File(customDir(ctx), name.removePrefix(CUSTOM_PREFIX).trim() + ".txt")

    /** 自定义人格名列表（不带前缀，按名排序）。用户往 filesDir/personas/ 丢 .txt 也会被扫到。 */
    fun customNames(ctx: Context): List<String> = try {
        // Only regular files ending in .txt are listed, so the .orig sidecars next to them never
        // show up as personas.
        customDir(ctx).listFiles()?.filter { it.isFile && it.name.endsWith(".txt") }
            ?.map { it.name.removeSuffix(".txt") }?.filter { it.isNotBlank() }?.sorted()
            ?: emptyList()
    } catch (e: Exception) { emptyList() }

    /** 下拉里展示的全集——内置名原样，自定义加前缀。 */
    fun listAll(ctx: Context): List<String> =
        list(ctx) + customNames(ctx).map { "$CUSTOM_PREFIX$it" }

    fun isCustom(name: String): Boolean = name.startsWith(CUSTOM_PREFIX)

    /**
     * Both branches trim the text. Any read failure, such as a missing asset, returns null instead
     * of throwing.
     */
    fun readText(ctx: Context, name: String): String? = try {
        if (isCustom(name)) {
            // 自定义：只从私有目录读，文件不存在/读不了一律返回 null
            val f = customFile(ctx, name)
            if (f.isFile) f.readText(Charsets.UTF_8).trim() else null
        } else {
            ctx.assets.open("$DIR/$name.txt").bufferedReader(Charsets.UTF_8).use { it.readText().trim() }
        }
    } catch (e: Exception) { null }

    fun selected(ctx: Context): String =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, "") ?: ""

    /**
     * Returns the persona's text length as the success value, or 0 when the text can't be read or
     * a write throws. If an exception is thrown partway through, the appids already written keep
     * the new files and the preference is not updated.
     */
    fun select(ctx: Context, name: String): Int {
        return try {
            // 正文写进 persona.txt，人格名写进 persona_name.txt
            val text = readText(ctx, name) ?: return 0
            val dir = File(ctx.filesDir, "localbot").apply { mkdirs() }
            // 遍历所有已装机身，把人格装到每个身上
            val appids = BotStore.load(ctx).mapNotNull { it.appid.takeIf { a -> a.isNotBlank() } }
            for (appid in appids) {
                val d = File(dir, appid).apply { mkdirs() }
                File(d, "persona.txt").writeText(text + "\n")
                File(d, "persona_name.txt").writeText(name + "\n")
            }
            ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, name).apply()
            text.length
        } catch (e: Exception) { 0 }
    }

    /** 按名字后缀 完整/精华/精简 分组，空组不返回 */
    fun group(ctx: Context): Map<String, List<String>> {
        val names = list(ctx)
        // mutableMapOf keeps insertion order, so the groups come out as 完整, 精华, 精简. For example,
        // "A-精华" goes into 精华, while "A" or "A-x" falls through to 精简.
        val out = mutableMapOf("完整" to mutableListOf<String>(), "精华" to mutableListOf(), "精简" to mutableListOf())
        for (n in names) {
            when {
                n.endsWith("-完整") -> out["完整"]!!.add(n)
                n.endsWith("-精华") -> out["精华"]!!.add(n)
                else -> out["精简"]!!.add(n)
            }
        }
        return out.filterValues { it.isNotEmpty() }
    }

    /** 把指定人格文本原样写入任意目录的 persona.txt + persona_name.txt——和 select() 同一份文本。 */
    fun writeTo(ctx: Context, name: String, dir: File): Boolean {
        // The text is read before the try block, so an unreadable persona returns false without
        // touching dir.
        val text = readText(ctx, name) ?: return false
        return try {
            dir.mkdirs()
            File(dir, "persona.txt").writeText(text + "\n")
            File(dir, "persona_name.txt").writeText(name + "\n")
            true
        } catch (e: Exception) { false }
    }

    // ===== 导入 / 删除 =====

    class ImportResult(val ok: Boolean = false, val name: String = "", val message: String = "")
    class DeleteResult(val ok: Boolean = false, val name: String = "", val message: String = "")

    /**
     * 把外部 uri（.md / .txt）拷进私有 personas/，文件名即人格名。
     * 结果不更新 list()——调用方需自己刷新下拉。
     * 同名文件覆盖；和内置预设重名时加「-自定义」。校验：扩展名、≤256KB、非空、UTF-8 或 GBK 解码（剥 BOM）。
     */
    fun importFrom(ctx: Context, uri: Uri): ImportResult {
        val displayname = displayName(ctx, uri)
        /**
         * A display name that is blank or has no dot gives an empty ext, which is then rejected.
         */
        val ext = displayname.substringAfterLast('.', "").lowercase()
        if (ext != "md" && ext != "txt") {
            return ImportResult(message = "只支持 .md / .txt（选的是 ${displayname.ifBlank { "无扩展名文件" }}）")
        }
        val bytes = try {
            ctx.contentResolver.openInputStream(uri)?.use { input ->
                val buf = ByteArrayOutputStream()
                val chunk = ByteArray(8 * 1024)
                var total = 0
                // read returns -1 at end of stream, which ends the loop. The total includes the
                // current chunk before it is written, so exactly 262144 bytes are accepted and
                // 262145 are rejected.
                while (true) {
                    val n = input.read(chunk)
                    if (n <= 0) break
                    total += n
                    // This return exits importFrom itself from inside the inline use block, and
                    // the stream is still closed. The KB figure is truncated, so 300000 bytes
                    // reads as 292KB.
                    if (total > MAX_BYTES) return ImportResult(message = "文件超过 256KB（已读到 ${total / 1024}KB），拒绝导入")
                    buf.write(chunk, 0, n)
                }
                buf.toByteArray()
            } ?: return ImportResult(message = "打不开这个文件（拿不到读取流）")
        } catch (e: SecurityException) {
            return ImportResult(message = "没有读取权限：${e.message ?: "被系统拒绝"}")
        } catch (e: Exception) {
            return ImportResult(message = "读取失败：${e.message ?: e.javaClass.simpleName}")
        }
        if (bytes.isEmpty()) return ImportResult(message = "文件是空的")
        val text = decode(bytes) ?: return ImportResult(message = "内容既不是 UTF-8 也不是 GBK 文本")
        return try {
            // 写入。safeName 只剥非法字符，不强制前缀——显示时才贴「自定义：」
            val dir = customDir(ctx)
            dir.mkdirs()
            // Only the last extension is removed, so "a.v2.md" becomes the base "a.v2".
            val base = safeName(displayname.substringBeforeLast('.', missingDelimiterValue = displayname))
            // Only a clash with a built-in name gets the suffix. An existing custom file with the
            // same name is overwritten.
            val safe = if (list(ctx).contains(base)) safeName("$base-自定义") else base
            File(dir, "$safe.txt").writeText(text.trimEnd() + "\n", Charsets.UTF_8)
            // The .orig sidecar stores the untouched display name, which originalName later shows.
            File(dir, "$safe$ORIG_SUFFIX").writeText(displayname.trim(), Charsets.UTF_8)
            ImportResult(ok = true, name = safe, message = displayname.trim())
        } catch (e: Exception) {
            ImportResult(message = "写入失败：${e.message ?: e.javaClass.simpleName}")
        }
    }

    /** 导入时存的原始文件名（和存的 .orig 同名前缀）；没找到就返回去掉前缀的名字。 */
    fun originalName(ctx: Context, name: String): String {
        val key = name.removePrefix(CUSTOM_PREFIX).trim()
        return try {
            val f = File(customDir(ctx), key + ORIG_SUFFIX)
            // Falls back to the stripped key when the sidecar is missing, blank or unreadable.
            if (f.isFile) f.readText(Charsets.UTF_8).trim().ifBlank { key } else key
        } catch (e: Exception) { key }
    }

    /** 删自定义人格（内置预设点不动）。 */
    fun removePersona(ctx: Context, name: String): DeleteResult {
        val key = name.removePrefix(CUSTOM_PREFIX).trim()
        if (key.isBlank()) return DeleteResult(message = "名字是空的")
        // The check uses the stripped key, so a custom name that matches a built-in name is also
        // refused here.
        if (list(ctx).contains(key)) {
            Log.w(TAG, "拒绝删除内置预设：$key")
            return DeleteResult(message = "内置预设不可删除", name = key)
        }
        val f = customFile(ctx, key)
        val deleted = try {
            // 防路径穿越：解析后规范路径必须落在 customDir 之下
            if (f.isFile && f.canonicalFile.parentFile == customDir(ctx).canonicalFile) f.delete() else false
        } catch (e: Exception) { false }
        // deleted is false for a missing file, a path outside customDir, or a delete call that
        // failed.
        if (!deleted) return DeleteResult(message = "没找到这个人格，可能已经删掉了", name = key)
        // 同步删掉对应的 .orig 侧车文件（没有也无所谓）
        try { File(customDir(ctx), key + ORIG_SUFFIX).delete() } catch (_: Exception) {}
        Log.i(TAG, "已删除自定义人格：$key")
        return DeleteResult(ok = true, name = key, message = "已删除 $key")
    }

    /** 删自定义人格（内置预设点不动），只返回成败；想要失败原因请用 removePersona。 */
    fun deleteCustom(ctx: Context, name: String): Boolean = removePersona(ctx, name).ok

    /** 依次尝试 UTF-8（严格）、GBK，再剥 BOM。都解不出来返回 null。 */
    private fun decode(bytes: ByteArray): String? {
        // 先试严格 UTF-8，非法字节直接报错，再退到 GBK
        val s = try {
            // The strict decoder throws CharacterCodingException on any invalid byte sequence,
            // which sends the bytes to GBK instead. The String constructor replaces bad input
            // rather than throwing, so null comes only from the charset lookup failing.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString()
        } catch (e: Exception) {
            try { String(bytes, charset("GBK")) } catch (_: Exception) { return null }
        }
        // The BOM is stripped after decoding, whichever charset succeeded.
        return s.removePrefix("\uFEFF")
    }

    /** 清出适合当文件名的人格名：去路径分隔符/控制字符、压空白、限 40 字，空名兜底时间戳。 */
    private fun safeName(raw: String): String {
        var s = raw.trim()
        // Backslash, slash, colon, * ? " < > | and control characters 0–31 each become an
        // underscore.
        s = s.replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001f]"), "_")
        // Runs of whitespace collapse to one space, and leading and trailing dots are removed, so
        // "..a b." becomes "a b".
        s = s.replace(Regex("\\s+"), " ").trim().trim('.')
        // take counts UTF-16 chars, not bytes.
        s = s.take(40)
        // The fallback uses the last five digits of the current millis.
        return s.ifBlank { "自定义人格${System.currentTimeMillis() % 100000}" }
    }

    /** 从 content uri 取显示名（拿不到就退文件段）。 */
    private fun displayName(ctx: Context, uri: Uri): String {
        try {
            ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cur ->
                    if (cur.moveToFirst()) {
                        val col = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        // A missing column or a blank value falls through to the uri fallback
                        // below.
                        if (col >= 0) cur.getString(col)?.takeIf { it.isNotBlank() }?.let { return it }
                    }
                }
        } catch (_: Exception) {}
        // Uses the part after the last '/', or "" when the uri has no path segment.
        return uri.lastPathSegment?.substringAfterLast('/') ?: ""
    }
}
