/*
 * Holds the red delete icon used by PersonaPicker as one stored composable lambda. The icon is
 * labelled for screen readers, and the same lambda is handed out on every call.
 */
package com.dalralor.andbna.ui.component

import androidx.compose.runtime.Composable
import com.dalralor.andbna.ui.PanelColors
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Delete

/**
 * One delete-icon lambda held for the whole process, so every caller gets the same instance.
 */
internal object ComposableSingletonsBotFormParts {
  private var deletePersonaIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = MiuixIcons.Delete,
      contentDescription = "删除这个自定义人格",
      tint = PanelColors.error,
    )
  }

  public fun getDeletePersonaIcon(): @Composable () -> Unit = deletePersonaIcon
}
