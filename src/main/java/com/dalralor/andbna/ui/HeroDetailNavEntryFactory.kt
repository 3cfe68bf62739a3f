/*
 * Produces the NavEntry for Route.HeroDetail from settings captured at construction. Each invoke
 * call reads only those fields and the given key, so one instance can serve every HeroDetail entry
 * that is created.
 */
package com.dalralor.andbna.ui

import androidx.compose.runtime.Composable
import top.yukonga.miuix.kmp.nav.core.NavEntry
import top.yukonga.miuix.kmp.nav.core.NavKey
import top.yukonga.miuix.kmp.nav.transition.NavSwipeDirection
import top.yukonga.miuix.kmp.nav.transition.NavTransition

// ==========================================================================
// Per-route NavEntry factory helpers
// ==========================================================================

internal class HeroDetailNavEntryFactory<K : NavKey>(
    private val metadata: Map<String, Any?>,
    private val transition: NavTransition?,
    private val swipeDismiss: NavSwipeDirection?,
    private val contentKey: ((@UnsafeVariance K) -> Any)?,
    private val content: Any, // @Composable (K) -> Unit
) : (NavKey) -> NavEntry<Route.HeroDetail> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(key: NavKey): NavEntry<Route.HeroDetail> {
        val typedKey = key as Route.HeroDetail
        var md: Map<String, Any?> = metadata
        // Map plus returns a new map and replaces any existing entry under the same key. The
        // stored metadata is therefore never changed, and a non-null transition wins over one
        // already present in it.
        if (transition != null) md = md + ("top.yukonga.miuix.kmp.nav.transition" to transition)
        if (swipeDismiss != null) md = md + ("top.yukonga.miuix.kmp.nav.swipeDismiss" to swipeDismiss)
        val ck = contentKey?.invoke(typedKey as K) ?: typedKey
        return NavEntry(
            key = typedKey,
            contentKey = ck,
            metadata = md,
            content = content as (@Composable (Route.HeroDetail) -> Unit)
        )
    }
}
