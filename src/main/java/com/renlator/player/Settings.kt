/*
 * Reads player preferences with their defaults and saves the last watched stream.
 */
package com.renlator.player

import android.content.Context
import android.util.Log

internal object Settings {
    val ASP = listOf("Fit", "Fill", "Zoom")
    val SKIPS = listOf(0, 15, 30, 60, 90)

    /**
     * Defaults: start-last on, preview audio on, preview volume 100.
     */
    fun startLast(c: Context) = c.getSharedPreferences("bookoo", Context.MODE_PRIVATE).getBoolean("startLast", true)
    fun previewAudio(c: Context) = c.getSharedPreferences("bookoo", Context.MODE_PRIVATE).getBoolean("pvAudio", true)
    fun previewVol(c: Context) = c.getSharedPreferences("bookoo", Context.MODE_PRIVATE).getInt("pvVol", 100)

    fun setLastStream(c: Context, sid: String?, group: String?) {
        Log.i("BooKooAuto", "save last=" + sid + " group=" + group)
        // A null sid is only logged and keeps the stream saved before; a null group removes
        // lastGrp.
        if (sid != null) c.getSharedPreferences("bookoo", Context.MODE_PRIVATE)
            .edit().putString("lastSid", sid).putString("lastGrp", group).apply()
    }
}
