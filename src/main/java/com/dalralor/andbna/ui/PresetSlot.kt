/*
 * Data holder for one preset: name, at, windowMin and a list of text lines.
 */
package com.dalralor.andbna.ui

internal data class PresetSlot(
    val name: String,
    val at: String,
    val windowMin: Int,
    val lines: List<String>,
)
