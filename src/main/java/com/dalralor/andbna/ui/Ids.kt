/*
 * Pairs one owner with a list of groups, and equality compares both fields.
 */
package com.dalralor.andbna.ui

internal data class Ids(val owner: String, val groups: List<String>)
