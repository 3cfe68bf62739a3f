package com.dalralor.andbna.ui

/** A selected key belonging to an app. */
private data class SelectedKey(val appid: String, val key: String)
