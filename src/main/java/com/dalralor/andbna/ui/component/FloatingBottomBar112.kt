package com.dalralor.andbna.ui.component

import androidx.compose.runtime.MutableIntState

private suspend fun updateCurrentIndex(currentIndex: MutableIntState, it: Int) {
  // Setting intValue notifies the state's readers; nothing here suspends.
  currentIndex.intValue = it
}
