package com.dalralor.andbna.ui

/**
 * Click callback bound to one name; kept per onPick and name.
 */
internal class ModelPickSheetPick(
    private val onPick: (String) -> Unit,
    private val name: String,
) : () -> Unit {
    override fun invoke() {
        onPick(name)
    }
}
