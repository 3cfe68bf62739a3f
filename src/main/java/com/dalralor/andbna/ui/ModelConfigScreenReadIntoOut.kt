package com.dalralor.andbna.ui

import androidx.compose.runtime.MutableState
import com.dalralor.andbna.ModelCatalog

/** 用当前填写的地址与密钥拉取模型目录。 */
private suspend fun readIntoOut(
    api: MutableState<String>,
    key: MutableState<String>,
): ModelCatalog.Out =
    ModelCatalog.fetch(
        api = api.value,
        key = key.value,
    )
