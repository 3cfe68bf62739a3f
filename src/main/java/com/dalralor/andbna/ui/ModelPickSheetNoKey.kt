package com.dalralor.andbna.ui

/**
 * Key function that always yields null, so items get no explicit key.
 */
private object ModelPickSheetNoKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
