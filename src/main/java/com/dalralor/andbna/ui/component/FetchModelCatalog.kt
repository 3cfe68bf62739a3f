/*
 * Passes api and key straight to ModelCatalog.fetch and returns its result.
 */
package com.dalralor.andbna.ui.component

import com.dalralor.andbna.ModelCatalog

internal suspend fun fetchModelCatalog(api: String, key: String) = ModelCatalog.fetch(api, key)
