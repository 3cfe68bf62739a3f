/*
 * Runs the given command through sh -c and returns its stdout and stderr lines merged and trimmed,
 * or a short message on timeout or any exception.
 */
package com.dalralor.andbna.local

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit

/**
 * Shizuku UserService：由 Shizuku 拉起，执行 shell 命令并返回合并后的输出。
 */
class UserService : IUserService.Stub() {

    override fun exec(cmd: String?): String = try {
        val p = Runtime.getRuntime().exec(arrayOf("sh", "-c", cmd))
        // The buffer is synchronized because both reader threads append to it, and lines from the
        // two streams may interleave.
        val sb = StringBuffer()
        // stdout 与 stderr 各用一个线程并发读，避免某一路缓冲区写满导致进程阻塞
        val readOut = Thread {
            try { p.inputStream.bufferedReader().use { it.forEachLine { l -> sb.append("$l\n") } } }
            catch (_: Throwable) {}
        }
        val readErr = Thread {
            try { p.errorStream.bufferedReader().use { it.forEachLine { l -> sb.append("$l\n") } } }
            catch (_: Throwable) {}
        }
        readOut.start(); readErr.start()
        // After an 8-second limit the process is destroyed and any output read so far is dropped.
        val ok = p.waitFor(8, TimeUnit.SECONDS)
        if (!ok) { p.destroy(); "超时" }
        else { readOut.join(800); readErr.join(800); sb.toString().trim() }
    } catch (t: Throwable) { "执行失败：${t.message}" }
}
