/*
 * Delegates the context and picked uri to PersonaAssets.importFrom and returns its result.
 */
package com.dalralor.andbna.ui.component

import android.content.Context
import android.net.Uri

import com.dalralor.andbna.local.PersonaAssets

internal suspend fun importPersonaAssets(ctx: Context, uri: Uri) = PersonaAssets.importFrom(ctx, uri)
