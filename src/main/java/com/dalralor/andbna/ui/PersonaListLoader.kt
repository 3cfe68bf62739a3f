/*
 * Returns what PersonaAssets.listAll gives for the context, fetched anew on each call.
 */
package com.dalralor.andbna.ui

import android.content.Context

import com.dalralor.andbna.local.PersonaAssets

class PersonaListLoader(private val ctx: Context) {
    operator fun invoke(): List<String> = PersonaAssets.listAll(ctx)
}
