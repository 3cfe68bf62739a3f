package com.dalralor.andbna.ui

private class ModelPickSheetKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Maps a list index to its item's key; out-of-range indexes throw.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
