/*
 * Enumerates three states, working, idle and error, with no extra data.
 */
package com.dalralor.andbna.ui

enum class HeroState { WORKING, IDLE, ERROR }
