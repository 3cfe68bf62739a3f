/*
 * Returns the persona names that PersonaAssets.listAll provides for this context.
 */
package com.dalralor.andbna.ui

import android.content.Context
import com.dalralor.andbna.local.PersonaAssets

internal suspend fun listPersonas(ctx: Context): List<String> = PersonaAssets.listAll(ctx)
