/*
 * Packs chosen app settings into one pasteable text code and unpacks them again. code() copies
 * allowed String and Boolean entries from the bookoo_free preferences, plus the layout string from
 * bookoo, into JSON. It then gzips that JSON and base64-encodes it behind the BKB1- prefix.
 * restore() undoes those steps and writes back only keys that pass the same allow rules. It then
 * calls Profiles.init and Layout.reload.
 */
package com.renlator.player

import android.content.Context
import android.util.Base64
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Full backup as one `BKB1-` code: gzip-compressed JSON in URL-safe base64, carrying the selected
 * bookoo_free preferences and the saved layout. A copy of the code is also written to [file].
 */
object FullBackup {

    // Plain preference keys carried in every code.
    val SAFE = setOf("us_yt", "us_pod", "us_radio", "us_ia", "us_site", "us_mix",
        "us_ads", "us_auto", "us_smart", "us_bug", "us_tips", "pf_list", "pf_cur", "us_cam", "us_link", "us_news")

    // Source sign-in keys, exported only when asked for.
    val LOGIN = setOf("us_emby", "us_jelly", "us_plex", "us_dvr", "us_hdhr",
        "us_tablo", "us_npvr", "us_smb", "us_twitch", "us_kodi")

    fun code(c: Context, withLogins: Boolean): String {
        Pro.flush(c)
        val prefs = JSONObject()
        for ((key, value) in c.getSharedPreferences("bookoo_free", 0).all) {
            val keep = key in SAFE || key.startsWith("pf_layout_") || key.startsWith("st_") ||
                key.startsWith("bkx_") || (withLogins && key in LOGIN)
            if (!keep) continue
            // Only String and Boolean values are exported, the two types restore writes back, so
            // ints, longs, floats and string sets are dropped.
            if (value !is String && value !is Boolean) continue
            prefs.put(key, value)
        }
        val root = JSONObject().put("v", 1).put("app", "1.12.0")
            .put("layout", c.getSharedPreferences("bookoo", 0).getString("layout", "") ?: "")
            .put("p", prefs)
        val bytes = ByteArrayOutputStream()
        GZIPOutputStream(bytes).use { it.write(root.toString().toByteArray(Charsets.UTF_8)) }
        // NO_WRAP and NO_PADDING keep the code on one line with no '=' padding, so it pastes as a
        // single token.
        val s = "BKB1-" + Base64.encodeToString(bytes.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        try {
            // The file copy is best effort; if the write fails, the code is still returned.
            file(c).writeText(s)
        } catch (_: Throwable) {}
        return s
    }

    /**
     * Falls back to internal storage when getExternalFilesDir returns null.
     */
    fun file(c: Context): File = File(c.getExternalFilesDir(null) ?: c.filesDir, "RenlaTor-full-backup.txt")

    // Returns null on success, otherwise a message for the user.
    fun restore(c: Context, text: String): String? {
        try {
            val s = text.trim()
            if (!s.startsWith("BKB1-")) return "That isn't a RenlaTor backup code."
            // Bad base64, a corrupt or truncated gzip stream, or non-JSON text all throw and reach
            // the catch below, giving the one generic message.
            val json = GZIPInputStream(ByteArrayInputStream(Base64.decode(s.removePrefix("BKB1-"), Base64.URL_SAFE)))
                .bufferedReader(Charsets.UTF_8).use { it.readText() }
            val root = JSONObject(json)
            val prefs = root.optJSONObject("p") ?: JSONObject()
            val editor = c.getSharedPreferences("bookoo_free", 0).edit()
            for (key in prefs.keys()) {
                // LOGIN keys are accepted here whatever withLogins was when the code was made.
                // Unknown keys are skipped silently.
                if (key !in SAFE && key !in LOGIN && !key.startsWith("pf_layout_") &&
                    !key.startsWith("st_") && !key.startsWith("bkx_")) continue
                when (val value = prefs.get(key)) {
                    is Boolean -> editor.putBoolean(key, value)
                    is String -> editor.putString(key, value)
                }
            }
            // The editor never clears, so preferences missing from the code keep their current
            // values.
            editor.apply()
            // The layout is only stored when it parses as JSON.
            val layout = root.optString("layout")
            if (layout.isNotBlank() && runCatching { JSONObject(layout) }.isSuccess) {
                c.getSharedPreferences("bookoo", 0).edit().putString("layout", layout).apply()
            }
            Profiles.init(c)
        } catch (_: Throwable) {
            return "That backup code couldn't be read. Make sure all of it was pasted."
        }
        // A failed Layout.reload doesn't fail the restore, since the preferences are already
        // written.
        try {
            Layout.reload(c)
        } catch (_: Throwable) {}
        return null
    }
}
