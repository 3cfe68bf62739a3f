/*
 * Runs the catalog fetch on the IO dispatcher, then writes the outcome into caller-owned Compose
 * states.
 */
package com.dalralor.andbna.ui.component

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchModels(
    api: String,
    key: String,
    fetching: MutableState<Boolean>,
    models: MutableState<List<String>>,
    fetchErr: MutableState<String?>
) {
    val result = withContext(Dispatchers.IO) { fetchModelCatalog(api, key) }
    // The fetching flag clears only after the IO call returns; models and error are then both
    // overwritten.
    fetching.value = false
    models.value = result.models
    fetchErr.value = result.error
}
