package com.renlator.player

import android.content.Context
import android.util.Log
import java.net.URLEncoder
import org.json.JSONObject

/**
 * User-configured sources: DVR playlists, news feeds, Emby and Funkwhale libraries, and the
 * saved channel list in user_sources.json.
 */
object UserSources {

    data class Meta(val id: RetroItem, val genres: List<String>, val year: Int, val added: String, val isMovie: Boolean, val people: List<String>, val watched: Boolean, val airDate: String, val studios: List<String>) {}

    data class UCh(val key: String, val name: String, val group: String, val items: List<RetroItem>)

    @Volatile var inited = false

    @Volatile var channels: List<UCh> = emptyList()

    @Volatile var live: List<UCh> = emptyList()

    fun dvrFetch(c: Context) {
        val list = ArrayList<Pair<String, String>>()
        for ((_, url) in pairs(c, "us_dvr")) {
            try {
                val r = req("GET", url, mapOf("Accept" to "*/*"), timeout = 8000)
                // Each playlist contributes at most 1500 entries.
                if (r.ok) list.addAll(m3u(r.cache as String).take(1500))
            } catch (e: Throwable) {
                Log.i("BooKooSrc", "dvr $url: $e")
                // Any exception ends the whole fetch before saving, so the previous us_dvr_cache
                // stays untouched; a non-ok response only skips that playlist.
                return
            }
        }
        savePairs(c, "us_dvr_cache", list)
    }

    fun embyAuth(context: Context): String =
        "MediaBrowser Client=\"RenlaTor\", Device=\"Android\", DeviceId=\"${devId(context)}\", Version=\"1.0\""

    // Items of an Emby user library; entries without an id or shorter than a minute are skipped.
    fun embyLoadItems(base: String, prefix: String, userId: String, headers: Map<String, String>, deviceId: String, token: String, query: String): List<Meta> {
        val r = req("GET", "$base$prefix/Users/$userId/Items?$query&Fields=Overview,RunTimeTicks,ProductionYear,Genres,DateCreated,PremiereDate,Studios", headers)
        val arr = if (r.ok) JSONObject(r.cache as String).optJSONArray("Items") else null
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.getJSONObject(i)
            val id = o.optString("Id")
            // RunTimeTicks are 100 ns units
            val secs = (o.optLong("RunTimeTicks") / 10000000L).toInt()
            if (id.isBlank() || secs < 60) return@mapNotNull null
            val genres = o.optJSONArray("Genres")
            val year = o.optInt("ProductionYear")
            // {MS} and {TICKS} stay literal here, and the PlaybackInfo URL rides after "#pbi=".
            val url = "$base$prefix/Videos/$id/stream.mp4?Static=false{MS}&DeviceId=$deviceId&api_key=$token" +
                "&VideoCodec=h264&AudioCodec=aac&MaxWidth=1280&MaxHeight=720&VideoBitrate=3000000&AudioBitrate=128000&TranscodingMaxAudioChannels=2&StartTimeTicks={TICKS}#pbi=" +
                "$base$prefix/Items/$id/PlaybackInfo?UserId=$userId&IsPlayback=true&api_key=$token&StartTimeTicks={TICKS}"
            val item = RetroItem('u', id, url, o.optString("Name").ifBlank { "Untitled" },
                o.optString("SeriesName").ifBlank { null }, year.takeIf { it > 0 }?.toString(), secs,
                "$base$prefix/Items/$id/Images/Primary?maxWidth=400&api_key=$token",
                o.optString("Overview").ifBlank { null })
            val genreList = genres?.let { g -> (0 until g.length()).map { g.optString(it) }.filter { it.isNotBlank() } } ?: emptyList()
            val studios = o.optJSONArray("Studios")?.let { a ->
                (0 until a.length()).mapNotNull { a.optJSONObject(it)?.optString("Name")?.ifBlank { null } }
            } ?: emptyList()
            Meta(item, genreList, year, o.optString("DateCreated"), o.optString("Type") == "Movie", emptyList(),
                o.optJSONObject("UserData")?.optBoolean("Played") == true,
                o.optString("PremiereDate").take(10).drop(5), studios)
        }
    }

    /**
     * Keys and values are form-encoded in UTF-8, so ("a b", "x&y") gives "a+b=x%26y".
     */
    fun form(vararg pairs: Pair<String, String>): String =
        pairs.joinToString("&") { (k, v) -> URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8") }

    // Playable Funkwhale tracks of at least 30 seconds, in the given ordering.
    fun funkLoadTracks(base: String, ordering: String): List<RetroItem> {
        val r = req("GET", "$base/api/v1/tracks/?playable=true&ordering=$ordering&page_size=150", timeout = 15000)
        if (!r.ok) return emptyList()
        val arr = JSONObject(r.cache as String).optJSONArray("results") ?: return emptyList()
        return (0 until arr.length()).map { arr.getJSONObject(it) }.mapNotNull { o ->
            var url = o.optString("listen_url")
            if (url.isBlank()) return@mapNotNull null
            // Only the first upload's duration counts; a track with no uploads gets 0 and is
            // dropped.
            val dur = o.optJSONArray("uploads")?.optJSONObject(0)?.optInt("duration") ?: 0
            if (dur < 30) return@mapNotNull null
            val uid = o.optString("uuid").ifBlank { o.optString("id") }
            // Relative listen URLs are resolved against the server base.
            if (!url.startsWith("http")) url = base + url
            val title = o.optString("title").ifBlank { "Track" }
            val artist = o.optJSONObject("artist")?.optString("name")?.ifBlank { null }
            val cover = o.optJSONObject("album")?.optJSONObject("cover")?.optJSONObject("urls")
                ?.optString("medium_square_crop")?.ifBlank { null }
                ?.let { if (it.startsWith("http")) it else base + it }
            val album = o.optJSONObject("album")?.optString("title")?.ifBlank { null }
            RetroItem('u', "fw$uid", url, title, artist, null, dur, cover, album)
        }
    }

    // Up to six "source: title" lines per RSS/Atom feed.
    fun headlines(c: Context): ArrayList<String> {
        val out = ArrayList<String>()
        for ((name, url) in pairs(c, "us_news")) {
            val lines: List<String> = try {
                val r = req("GET", url, mapOf("Accept" to "application/rss+xml, application/xml, text/xml, */*",
                    "User-Agent" to "RenlaTor/1.0"))
                if (r.ok) {
                    (r.cache as String).split(Regex("<(item|entry)[ >]")).drop(1).take(6).mapNotNull { part ->
                        Regex("<title[^>]*>([\\s\\S]*?)</title>").find(part)?.groupValues?.get(1)
                            ?.let { xml(it).replace(Regex("<[^>]+>"), "").trim().ifBlank { null } }
                            ?.let { "$name: $it" }
                    }
                } else emptyList()
            } catch (t: Throwable) { emptyList() }
            out.addAll(lines)
        }
        return out
    }

    // "h:mm:ss.fff" -> seconds; non-numeric parts are skipped.
    fun hms(s: String?): Int {
        if (s.isNullOrBlank()) return 0
        // Each numeric part shifts the total by 60, so "1:02:03.500" is 3723 and "2:05" is 125; a
        // skipped part shifts the rest, so "1:x:03" is 63.
        return s.substringBefore('.').split(':').mapNotNull { it.toIntOrNull() }.fold(0) { acc, n -> acc * 60 + n }
    }

    fun init(context: Context) {
        val unlocked = Pro.unlocked(context)
        // While locked, this runs on every call and clears inited, so a later unlock loads
        // everything again.
        if (!unlocked) {
            live = emptyList()
            if (channels.isNotEmpty()) apply(emptyList())
            inited = false
            return
        }
        if (inited) return
        // Set before loading, so a failed load is not retried until the lock state resets inited.
        inited = true
        live = try { liveNow(context) } catch (t: Throwable) { emptyList() }
        meta(context)
        var list: List<UCh> = emptyList()
        try {
            val f = java.io.File(context.filesDir, "user_sources.json")
            if (f.exists()) {
                val arr = org.json.JSONArray(f.readText())
                val out = ArrayList<UCh>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val a = o.getJSONArray("items")
                    out.add(UCh(o.getString("key"), o.getString("name"), o.getString("group"),
                        (0 until a.length()).map { j ->
                            val r = a.getJSONArray(j)
                            // slot 8 = content kind tag; defaults to "u" when missing
                            val kindTag = r.optString(8, "u")
                            // Slots 0 to 7 follow the RetroItem order after the kind; ifEmpty
                            // guards [0] against an empty tag string.
                            RetroItem(kindTag.ifEmpty { "u" }[0], r.getString(0),
                                r.getString(1), r.getString(2), r.getString(3).ifBlank { null },
                                r.getString(4).ifBlank { null }, r.getInt(5),
                                r.getString(6).ifBlank { null }, r.getString(7).ifBlank { null }) }))
                }
                list = out
            }
        } catch (t: Throwable) { Log.i("BooKooSrc", "read: $t") }
        // When nothing loaded, apply is skipped and the current channels stay as they are.
        if (list.isNotEmpty() || live.isNotEmpty()) apply(list)
    }
}
