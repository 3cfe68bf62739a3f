/*
 * Builds NavEntry objects for Route.ModelConfig keys. It merges the optional transition and
 * swipe-dismiss settings into the base metadata, chooses a content key, and passes along the
 * composable that was stored as Any.
 */
package com.dalralor.andbna.ui

import androidx.compose.runtime.Composable
import top.yukonga.miuix.kmp.nav.core.NavEntry
import top.yukonga.miuix.kmp.nav.core.NavKey
import top.yukonga.miuix.kmp.nav.transition.NavSwipeDirection
import top.yukonga.miuix.kmp.nav.transition.NavTransition

internal class ModelConfigNavEntryFactory<K : NavKey>(
    private val metadata: Map<String, Any?>,
    private val transition: NavTransition?,
    private val swipeDismiss: NavSwipeDirection?,
    private val contentKey: ((@UnsafeVariance K) -> Any)?,
    private val content: Any, // @Composable (K) -> Unit
) : (NavKey) -> NavEntry<Route.ModelConfig> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(key: NavKey): NavEntry<Route.ModelConfig> {
        val typedKey = key as Route.ModelConfig
        var md: Map<String, Any?> = metadata
        if (transition != null) md = md + ("top.yukonga.miuix.kmp.nav.transition" to transition)
        if (swipeDismiss != null) md = md + ("top.yukonga.miuix.kmp.nav.swipeDismiss" to swipeDismiss)
        val ck = contentKey?.invoke(typedKey as K) ?: typedKey
        // content is held as Any and cast here without a check to a composable taking
        // Route.ModelConfig. The constructor argument must be a lambda of exactly that shape.
        return NavEntry(
            key = typedKey,
            contentKey = ck,
            metadata = md,
            content = content as (@Composable (Route.ModelConfig) -> Unit)
        )
    }
}
