/*
 * Composition local exposing the current UiMode, defaulting to Miuix when not provided.
 */
package com.dalralor.andbna.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalUiMode: ProvidableCompositionLocal<UiMode> = staticCompositionLocalOf { UiMode.Miuix }
