package com.dalralor.andbna.local

/** Shizuku 可用性状态（不含绑定） */
enum class ShizukuState {
    NOT_RUNNING,   // Shizuku 服务没在运行
    DENIED,        // 在运行，但本 App 未授权
    GRANTED;       // 已授权

    val text: String
        get() = when (this) {
            NOT_RUNNING -> "Shizuku 没在运行"
            DENIED -> "Shizuku 在运行，本 App 未授权"
            // GRANTED says nothing about binding; a bind can still fail.
            GRANTED -> "已授权，可以做后台豁免"
        }
}
