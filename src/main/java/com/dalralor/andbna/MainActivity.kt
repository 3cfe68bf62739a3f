package com.dalralor.andbna

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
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
        setContent {
            // 页面缩放（主题设置）：整个内容的 density 乘以 pageScale，偏好一变即跟上。
            PrefsWatch.observed()
            val density = LocalDensity.current
            val scaled = Density(density.density * SettingsRepositoryImpl().pageScale, density.fontScale)
            CompositionLocalProvider(LocalDensity provides scaled) { AndbnATheme { PanelApp() } }
        }
    }
}
