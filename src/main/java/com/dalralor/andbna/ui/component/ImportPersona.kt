/*
 * Opens a system document picker, imports the picked file off the main thread, then reports either
 * the persona name or a message.
 */
package com.dalralor.andbna.ui.component

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 选一个 .md / .txt 文件导入成自定义人格；返回的函数打开系统文件选择器。 */
@Composable
fun rememberPersonaImporter(onImported: (String) -> Unit, onMessage: (String) -> Unit): () -> Unit {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // A cancelled pick gives a null uri and does nothing; the import runs in the composition's
    // scope, so it stops if the composable leaves.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { importPersona(ctx, uri, onImported, onMessage) }
    }
    return { launcher.launch(arrayOf("text/markdown", "text/plain", "*/*")) }
}

internal suspend fun importPersona(ctx: Context, uri: Uri, onImported: (String) -> Unit, onMessage: (String) -> Unit) {
    val result = withContext(Dispatchers.IO) { importPersonaAssets(ctx, uri) }
    // Exactly one callback fires per completed import.
    if (result.ok) onImported(result.name) else onMessage(result.message)
}
