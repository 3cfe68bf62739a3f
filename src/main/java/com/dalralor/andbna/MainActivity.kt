package com.dalralor.andbna

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.dalralor.andbna.data.PrefsWatch
import com.dalralor.andbna.data.SettingsRepositoryImpl
import com.dalralor.andbna.local.BotHost
import com.dalralor.andbna.local.PullBack
import com.dalralor.andbna.local.ShizukuShell
import com.dalralor.andbna.ui.AndbnATheme
import com.dalralor.andbna.ui.PanelApp
import com.dalralor.andbna.ui.UiModeStore
import com.dalralor.andbna.ui.util.setEnableOnBackInvokedCallback

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PrefsWatch.install(this)
        UiModeStore.init(this)
        BotHost.init(this)
        ShizukuShell.appCtx = applicationContext
        setEnableOnBackInvokedCallback(applicationInfo, SettingsRepositoryImpl().enablePredictiveBack)
        PullBack.poke(this)
        setContent { AndbnATheme { PanelApp() } }
    }
}
