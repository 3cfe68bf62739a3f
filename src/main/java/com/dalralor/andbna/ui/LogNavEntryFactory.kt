/*
 * Turns a navigation key for the Log screen into a NavEntry that combines the base metadata,
 * optional transition and swipe-dismiss entries, a content key and the held composable.
 */
package com.dalralor.andbna.ui

import androidx.compose.runtime.Composable
import top.yukonga.miuix.kmp.nav.core.NavEntry
import top.yukonga.miuix.kmp.nav.core.NavKey
import top.yukonga.miuix.kmp.nav.transition.NavSwipeDirection
import top.yukonga.miuix.kmp.nav.transition.NavTransition

internal class LogNavEntryFactory<K : NavKey>(
    private val metadata: Map<String, Any?>,
    private val transition: NavTransition?,
    private val swipeDismiss: NavSwipeDirection?,
    private val contentKey: ((@UnsafeVariance K) -> Any)?,
    private val content: Any, // @Composable (K) -> Unit
) : (NavKey) -> NavEntry<Route.Log> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(key: NavKey): NavEntry<Route.Log> {
        val typedKey = key as Route.Log
        var md: Map<String, Any?> = metadata
        if (transition != null) md = md + ("top.yukonga.miuix.kmp.nav.transition" to transition)
        if (swipeDismiss != null) md = md + ("top.yukonga.miuix.kmp.nav.swipeDismiss" to swipeDismiss)
        // The elvis applies only when no contentKey function was given, because that function
        // returns non-null Any. In that case the route key itself becomes the content key.
        val ck = contentKey?.invoke(typedKey as K) ?: typedKey
        return NavEntry(
            key = typedKey,
            contentKey = ck,
            metadata = md,
            content = content as (@Composable (Route.Log) -> Unit)
        )
    }
}
