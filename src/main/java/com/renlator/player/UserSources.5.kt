package com.renlator.player

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import java.net.URLEncoder
import java.security.MessageDigest
import org.json.JSONArray

// User-added sources (Kodi library, streams, local files, M3U), parsed into the normal retro items and channels.
internal object UserSources {
    @Volatile
    var mixMeta: Map<String, Pair<Int?, String?>>? = null

    fun kodiLoadMetas(base: String, j: JSONArray?, tv: Boolean): List<Meta> {
        if (j == null) return emptyList()
        val out = ArrayList<Meta>()
        for (i in 0 until j.length()) {
            val it = j.getJSONObject(i)
            val file = it.optString("file")
            val d = it.optInt("runtime")
            if (file.isBlank() || d < 60 || file.startsWith("plugin://")) continue
            val gArr = it.optJSONArray("genre")
            val year = it.optInt("year")
            // The same file always gets the same id across loads, but two different paths can
            // share a hash.
            val id = "kodi" + file.hashCode()
            // URLEncoder encodes spaces as '+', which a path segment would not decode back to a
            // space, so they become %20. For example "a b/c.mkv" becomes "a%20b%2Fc.mkv".
            val enc = URLEncoder.encode(file, "UTF-8").replace("+", "%20")
            val src = "$base/vfs/$enc"
            val show = it.optString("showtitle").ifBlank { null }
            val item = RetroItem('u', id, src, it.optString("title").ifBlank { "Untitled" }, show, if (year > 0) year.toString() else null, d, null, it.optString("plot").ifBlank { null })
            val g = if (gArr == null) emptyList() else (0 until gArr.length()).map { gArr.optString(it) }.filter { it.isNotBlank() }
            // Keeps the month and day of the date. For example "2021-03-14 10:00" becomes "03-14".
            out += Meta(item, g, year, it.optString("dateadded"), tv, emptyList(), it.optInt("playcount") > 0, it.optString(if (tv) "premiered" else "firstaired").take(10).drop(5), emptyList())
        }
        return out
    }

    // Live Now: user streams/cameras, antenna, radio, DVR, Plex Live TV, channel server and Owncast channels.
    fun liveNow(c: Context): List<Channel> = pairs(c, "us_cam").map { Channel(it.first, it.second, null, "My Streams & Cameras", null, "cam-" + Integer.toHexString(it.second.hashCode()), null) } + pairs(c, "us_hdhr_cache").map { Channel(it.first, it.second, null, "My Antenna", null, "hdhr-" + it.first.substringBefore(' '), null) } + pairs(c, "us_radio").map { Channel(it.first, it.second, null, "My Radio", null, "radio-" + Integer.toHexString(it.second.hashCode()), null) } + pairs(c, "us_dvr_cache").map { Channel(it.first, it.second, null, "My DVR", null, "dvr-" + Integer.toHexString(it.second.hashCode()), null) } + (pairs(c, "us_tablo_cache").takeIf { it.isNotEmpty() }?.let { p -> (LocalServer.base(c)).let { b -> p.mapIndexed { i, x -> Channel(x.first, "$b/t$i", null, "My DVR", null, "tablo-" + x.first, null) } } } ?: emptyList()) + (pairs(c, "us_npvr_cache").takeIf { it.isNotEmpty() }?.let { p -> (LocalServer.base(c)).let { b -> p.mapIndexed { i, x -> Channel(x.first, "$b/n$i", null, "My DVR", null, "npvr-" + x.second, null) } } } ?: emptyList()) + runCatching { JSONArray(c.getSharedPreferences("bookoo_free", 0).getString("us_pfl_cache", "[]")).let { a -> (0 until a.length()).map { a.getJSONArray(it) }.map { it -> Channel(it.optString(0), it.optString(1), it.optString(2).ifBlank { null }, "Plex Live TV", null, "pfl-" + it.optString(3), null) } } }.getOrDefault(emptyList()) + runCatching { JSONArray(c.getSharedPreferences("bookoo_free", 0).getString("us_chsrv_cache", "[]")).let { a -> (0 until a.length()).map { a.getJSONArray(it) }.map { it -> Channel(it.optString(0), it.optString(1), it.optString(2).ifBlank { null }, it.optString(3).ifBlank { "My Channel Server" }, null, "chs-" + Integer.toHexString(it.optString(1).hashCode()), null) } } }.getOrDefault(emptyList()) + pairs(c, "us_own").map { Channel(it.first, srvAddr(it.second).removeSuffix("/") + "/hls/stream.m3u8", null, "Owncast", null, "own-" + Integer.toHexString(it.second.hashCode()), null) }

    // Local files --------------------------------------------------------

    // Add media picked in the system picker (takes a persistable read grant per URI).
    // Stored as [Name, Uri, seconds]; only videos of at least a minute are kept. Capped.
    fun localAdd(c: Context, uris: List<Uri>) {
        val list = locals(c).toMutableList()
        // At most 300 URIs are read per call, and the stored list never passes 500 entries.
        for (u in uris.take(300)) {
            if (list.size >= 500) break
            if (list.any { it.second == u.toString() }) continue
            // A failed grant is ignored, and the item is still probed.
            runCatching { c.contentResolver.takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            runCatching {
                var name = u.lastPathSegment ?: "Video"
                c.contentResolver.query(u, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { cur -> if (cur.moveToFirst()) name = cur.getString(0) ?: name }
                var ms = 0L
                val r = MediaMetadataRetriever()
                // A missing or unparsable duration stays 0, so the item is not kept.
                try { r.setDataSource(c, u); ms = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L }
                finally { runCatching { r.release() } }
                // For example "Trip.final.mkv" at 95,400 ms is stored as "Trip.final" with 95
                // seconds.
                if (ms >= 60_000) list.add(Triple(name.substringBeforeLast('.').take(120), u.toString(), (ms / 1000).toInt()))
            }.onFailure { Log.i("BooKooSrc", "local $u: $it") }
        }
        val a = JSONArray()
        list.forEach { a.put(org.json.JSONObject().put("n", it.first).put("u", it.second).put("d", it.third)) }
        c.getSharedPreferences("bookoo_free", 0).edit().putString("us_local", a.toString()).apply()
    }

    /**
     * A malformed entry or missing key empties the whole result, not just that entry.
     */
    fun locals(c: Context): List<Triple<String, String, Int>> =
        runCatching {
            JSONArray(c.getSharedPreferences("bookoo_free", 0).getString("us_local", "[]"))
                .let { a -> (0 until a.length()).map { a.getJSONObject(it) }.map { Triple(it.getString("n"), it.getString("u"), it.optInt("d")) } }
        }.getOrDefault(emptyList())

    // Minimal M3U parse → (name, url) pairs.
    fun m3u(text: String): List<Pair<String, String>> {
        val out = ArrayList<Pair<String, String>>(); var name: String? = null
        for (raw in text.lineSequence()) {
            val l = raw.trim()
            // The name is the text after the last comma. With no comma, the whole #EXTINF line is
            // used.
            if (l.startsWith("#EXTINF", true)) name = l.substringAfterLast(',', l).trim().ifBlank { null }
            else if (l.isNotEmpty() && !l.startsWith("#")) {
                // A non-http URL line is dropped but still clears the pending name. An unnamed
                // entry is numbered by the count already kept.
                if (l.startsWith("http")) out.add((name ?: "Channel ${out.size + 1}") to l)
                name = null
            }
        }
        return out
    }

    /**
     * Lowercase hex, 32 characters.
     */
    fun md5(s: String): String = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    // Number and logo of each user mix, keyed by its "umix" id.
    fun meta(context: Context) {
        // Replaces the whole map at once, so readers never see a partial update. For a repeated
        // id, the later mix wins.
        mixMeta = mixes(context).associate { "umix" + it.id to (it.num to it.logo) }
    }

}
