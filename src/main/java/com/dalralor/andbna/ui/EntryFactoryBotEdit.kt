/*
 * Builds a navigation entry for a BotEdit route, adding the optional transition and swipe-dismiss
 * settings to the fixed metadata.
 */
package com.dalralor.andbna.ui

import androidx.compose.runtime.Composable
import top.yukonga.miuix.kmp.nav.core.NavEntry
import top.yukonga.miuix.kmp.nav.core.NavKey
import top.yukonga.miuix.kmp.nav.transition.NavSwipeDirection
import top.yukonga.miuix.kmp.nav.transition.NavTransition

class EntryFactoryBotEdit(
    private val metadata: Map<String, Any>,
    private val transition: NavTransition?,
    private val swipeDismiss: NavSwipeDirection?,
    private val contentKey: ((Route.BotEdit) -> Any)?,
    private val content: @Composable (Route.BotEdit) -> Unit
) : (NavKey) -> NavEntry<*> {
    override fun invoke(key: NavKey): NavEntry<*> {
        // Throws ClassCastException for any key other than Route.BotEdit, so register this factory
        // only for that type.
        val routeKey = key as Route.BotEdit
        var meta = metadata
        // Each option that is present adds one map entry; the constructor's map itself stays
        // unchanged.
        transition?.let { meta = meta + ("top.yukonga.miuix.kmp.nav.transition" to it) }
        swipeDismiss?.let { meta = meta + ("top.yukonga.miuix.kmp.nav.swipeDismiss" to it) }
        return NavEntry(key = routeKey, contentKey = contentKey?.invoke(routeKey) ?: routeKey, metadata = meta, content = content)
    }
}
