/*
 * Holds the about screen's composable lambdas: an intro block and a credits block for use inside a
 * Column, a licence note, and a back-arrow icon. Each is an internal var, so a caller reads
 * whichever lambda is current when it composes, and code in the same module can swap it.
 */
package com.dalralor.andbna.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Back

object ComposableSingletonsAboutScreen {
    /**
     * Draws a 17sp medium-weight title in onBackground, then a 14sp summary in
     * onSurfaceVariantSummary. Because it has a ColumnScope receiver, it can only be called inside
     * a Column, where the two texts stack in the order written.
     */
    internal var intro: @Composable (ColumnScope.() -> Unit) = {
        Text(
            "本机 QQ 机器人托管面板",
            color = PanelColors.onBackground,
            fontWeight = FontWeight.Medium,
            fontSize = 17.sp,
        )
        Text(
            "QQ 机器人的 Python 运行时打包在 App 里，由本机前台服务托管，不用另装模块。支持多个 bot 同时在线、按 bot 选人格、长期记忆，以及定时消息。",
            color = PanelColors.onSurfaceVariantSummary,
            fontSize = 14.sp,
        )
    }

    /**
     * Each of the five calls passes a project name, then a role-and-licence label, to CreditRow.
     * The rows appear in this order.
     */
    internal var credits: @Composable (ColumnScope.() -> Unit) = {
        CreditRow("KernelSU-Style-UI-Kit", "胶囊底栏与液体玻璃 · GPL-3.0")
        CreditRow("Miuix（miuix-kmp）", "组件与主题 · Apache-2.0")
        CreditRow("DGP-Studio / Genshin.Skill", "内置人格文本来源 · MIT")
        CreditRow("sample-dev / dsh-whale-persona", "鲸鱼娘人格 · MIT")
        CreditRow("JetBrains / compose-multiplatform", "引导页结构与动效参考（Apache-2.0）")
    }

    /**
     * Uses 13sp, one step below the intro summary's 14sp, in the same summary colour.
     */
    internal var creditsNote: @Composable (ColumnScope.() -> Unit) = {
        Text(
            "上表组件的著作权归各自作者，许可证以各自仓库声明为准。本 App 只按结构与取值的规格复刻界面，未打包第三方源码。",
            color = PanelColors.onSurfaceVariantSummary,
            fontSize = 13.sp,
        )
    }

    /**
     * Unlike the other members, it has no ColumnScope receiver, so it fits any plain composable
     * slot. The icon is fixed at 24dp and tinted onBackground.
     */
    internal var backIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = MiuixIcons.Back,
            contentDescription = "返回",
            modifier = Modifier.size(24.dp),
            tint = PanelColors.onBackground
        )
    }
}
