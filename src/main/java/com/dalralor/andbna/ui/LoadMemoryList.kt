package com.dalralor.andbna.ui

import android.content.Context
import com.dalralor.andbna.local.BotHost
import org.json.JSONArray
import org.json.JSONObject

private fun LoadMemoryList(ctx: Context, appid: String): ArrayList<JSONObject> {
  val result = ArrayList<JSONObject>()
  // A read or parse failure returns an empty list rather than throwing.
  try {
    val arr = JSONArray(BotHost.memoryList(ctx, appid))
    for (i in 0 until arr.length()) {
      // Entries that are not JSON objects are skipped.
      val item = arr.optJSONObject(i)
      if (item != null) {
        result.add(item)
      }
    }
  } catch (_: Exception) {}
  return result
}
