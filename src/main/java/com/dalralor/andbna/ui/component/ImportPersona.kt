package com.dalralor.andbna.ui.component

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importPersona(ctx: Context, uri: Uri, onImported: (String) -> Unit, onMessage: (String) -> Unit) {
    val r = withContext(Dispatchers.IO) { importPersonaAssets(ctx, uri) }
    // Exactly one callback fires, on the caller's dispatcher rather than IO.
    if (r.ok) onImported(r.name) else onMessage(r.message)
}
