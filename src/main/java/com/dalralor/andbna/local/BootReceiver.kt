/*
 * Starts BotService after a boot broadcast unless auto start is off or no stored bot is enabled
 * with a non-blank appid and secret.
 */
package com.dalralor.andbna.local

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED && action != "android.intent.action.QUICKBOOT_POWERON" && action != "com.htc.intent.action.QUICKBOOT_POWERON") return
        // A missing auto_start value defaults to "1", so only an explicit "0" turns auto start
        // off.
        if (context.getSharedPreferences("andbna_local", Context.MODE_PRIVATE).getString("auto_start", "1") == "0") return
        if (BotStore.load(context).none { it.enabled && it.appid.isNotBlank() && it.secret.isNotBlank() }) return
        BotService.start(context)
    }
}
