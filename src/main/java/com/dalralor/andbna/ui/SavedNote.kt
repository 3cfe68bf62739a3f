package com.dalralor.andbna.ui

/** Result of a save: a note, a words error text, and whether the slot changed. */
internal data class SavedNote(val note: String, val wordsErr: String, val slotChanged: Boolean = false)
