package com.renlator.player

import android.content.Context
import org.json.JSONArray

/**
 * The plugin list the setup wizard ended with: the user-source keys that hold a setting, kept as
 * `plist` (with `plist_at`) when the wizard finishes.
 */
object Plist {
    fun capture(c: Context) {
        val p = c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
        val keys = p.all.filter { (k, v) -> k.startsWith("us_") && v != null && v.toString().isNotBlank() }.keys.sorted()
        p.edit().putString("plist", JSONArray(keys).toString()).putLong("plist_at", System.currentTimeMillis()).apply()
    }
}
