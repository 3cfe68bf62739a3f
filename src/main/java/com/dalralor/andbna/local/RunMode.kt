package com.dalralor.andbna.local

/**
 * 保活模式 —— 决定后台 bot 怎么活、扛不扛杀。
 * App 内运行 bot（所有模式都跑前台服务），差异在保活能力：
 *   NORMAL = 无额外保活权限（易被系统清理）
 *   ADB    = 经 Shizuku 授权 —— 电池白名单 + 被杀后拉回
 *   ROOT   = su 最稳（开机自启，不易被省电清理）
 */
enum class RunMode(val key: String, val label: String, val summary: String, val detail: String) {
    /**
     * key is the string of() matches, so each value must stay distinct.
     */
    NORMAL("normal", "普通模式", "直接用，什么都不用装",
        "最省事。没有额外保活权限，可能被系统清理 —— 被清掉以后新消息就收不到了。"),
    ADB("adb", "ADB 模式", "用 Shizuku 授权，能加电池白名单、被杀后能拉回来",
        "运行内核和普通模式完全一样（都是 App 内跑 bot），区别只在保活权限：普通=无，ADB=Shizuku，root=su。手机重启后需要重连一次。"),
    ROOT("root", "root 模式", "最稳，适合长期挂着",
        "手机重启后自动起来，也不容易被省电清理掉。需要 root。");

    companion object {
        /**
         * Returns null for a null or unknown key.
         */
        fun of(key: String?): RunMode? = entries.find { it.key == key }
    }
}
