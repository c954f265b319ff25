package com.renlator.player

import android.content.Context
import android.util.Log
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

object UserSources {
    @Volatile @JvmField var force = false
    @Volatile @JvmField var channels: List<Channel> = emptyList()
    @Volatile @JvmField var cached: List<UCh> = emptyList()
    @Volatile @JvmField var live: List<Channel> = emptyList()

    private fun signature(it: UCh): String {
        return it.key + ":" + it.items.size
    }


    fun refreshNow(c: Context): String? {
        // Without the Pro unlock, live sources are cleared and applied channels are emptied; the
        // listener fires only if channels were showing before.
        if (!Pro.unlocked(c)) { live = emptyList(); if (channels.isNotEmpty()) { apply(emptyList<UCh>()); Loader.main.post { Loader.epgListener?.invoke() } }; return null }
        meta(c)
        // The signature covers only key and item count, so two lists with equal counts compare
        // equal.
        val before = "v3|" + cached.joinToString("|", transform = ::signature)
        val next = ArrayList<UCh>()
        val liveBefore = live.map { it.url }
        // Tuner and DVR failures are only logged and do not stop the refresh.
        try { if (tunerName(c).isNotEmpty()) { tunerFetch(c) } } catch (e: Throwable) { Log.i("BooKooSrc", "tuner refresh: $e") }
        try { if (pairs(c, "us_dvr").isNotEmpty() || pairs(c, "us_dvr_cache").isNotEmpty()) { dvrFetch(c) } } catch (e: Throwable) { Log.i("BooKooSrc", "dvr refresh: $e") }
        live = try { liveNow(c) } catch (e: Throwable) { emptyList() }
        // Every managed source loads on the pool; a job still running after 120 s is skipped.
        val pool = java.util.concurrent.Executors.newFixedThreadPool(6)
        val jobs = mutableListOf<java.util.concurrent.Future<Pair<List<UCh>, String?>>>()
        jobs += refreshNowJob(pool, "Jellyfin", loader(c, 18), fallback(29))
        jobs += refreshNowJob(pool, null, loader(c, 22), fallback(1))
        jobs += refreshNowJob(pool, null, loader(c, 23), fallback(2))
        jobs += refreshNowJob(pool, null, loader(c, 24), fallback(3))
        jobs += refreshNowJob(pool, null, loader(c, 25), fallback(20))
        jobs += refreshNowJob(pool, null, loader(c, 13), fallback(21))
        jobs += refreshNowJob(pool, null, loader(c, 14), fallback(22))
        jobs += refreshNowJob(pool, null, loader(c, 15), fallback(23))
        jobs += refreshNowJob(pool, null, loader(c, 16), fallback(24))
        jobs += refreshNowJob(pool, if (obj(c, "us_kodi")?.optString("base").orEmpty().isNotEmpty()) "Kodi" else null, loader(c, 17), fallback(25))
        jobs += refreshNowJob(pool, "Emby", loader(c, 19), fallback(26))
        jobs += refreshNowJob(pool, "Plex", loader(c, 20), fallback(27))
        jobs += refreshNowJob(pool, null, loader(c, 21), fallback(28))
        var warn: String? = null
        jobs.forEach { f ->
            try {
                // A job that fails or passes 120 s adds nothing and no warning. Warnings join as
                // "a. b".
                val r = f.get(120, TimeUnit.SECONDS)
                next.addAll(r.first)
                r.second?.let { w -> warn = if (warn == null) w else "$warn. $w" }
            } catch (e: Throwable) { }
        }
        // shutdownNow interrupts jobs still running after their wait ended.
        pool.shutdownNow()
        // When the ads load is empty or throws, the previous "uads" entry is kept.
        try { if (adsName(c).isNotEmpty()) { adsLoad(c).takeIf { it.isNotEmpty() }?.let { next += UCh("uads", "ads", "ads", it) } ?: cached.firstOrNull { it.key == "uads" }?.let { next += it } } } catch (e: Throwable) { cached.firstOrNull { it.key == "uads" }?.let { next += it } }
        // The mix source gets a snapshot of the sources gathered so far.
        try { next += mixLoad(c, next.toList()) } catch (e: Throwable) { Log.i("BooKooSrc", "mix: $e") }
        if (next.size > 1) next.sortBy { it.name }
        // Skips apply, save and notify when per-source key and item count, channel total
        // (non-"uads" entries plus live) and live URL order are unchanged. Edits that keep a
        // source's item count do not count as a change unless force is set.
        if (!force && "v3|" + next.joinToString("|", transform = ::signature) == before && channels.size == next.count { it.key != "uads" } + live.size && live.map { it.url } == liveBefore) { return warn }
        force = false; apply(next)
        try {
            val arrOut = JSONArray()
            next.forEach { ch ->
                val items = JSONArray()
                // Fields are stored by position, and null fields are written as empty strings.
                ch.items.forEach { items.put(JSONArray().put(it.id).put(it.file ?: "").put(it.title).put(it.show ?: "").put(it.year ?: "").put(it.durSec).put(it.src ?: "").put(it.desc ?: "").put(it.kind.toString())) }
                arrOut.put(JSONObject().put("key", ch.key).put("name", ch.name).put("group", ch.group).put("items", items))
            }
            java.io.File(c.filesDir, "user_sources.json").writeText(arrOut.toString())
        } catch (e: Throwable) { Log.w("BooKooSrc", "save: $e") }
        Loader.main.post { Loader.epgListener?.invoke() }
        return warn
    }

    /** Reads the tuner's lineup.json, keeps the unencrypted HTTP streams and caches them as name/URL pairs. */
    fun tunerFetch(context: Context): List<Pair<String, String>> {
        val s = tunerName(context)
        if (s.isEmpty()) return emptyList()
        val r = req("GET", "http://$s/lineup.json", null, null, 6000)
        if (!r.ok) throw IOException("tuner answered ${r.operationsSinceCleanUp}")
        // Only entries with an "http" URL and DRM 0 are kept. The name is "GuideNumber GuideName"
        // trimmed, e.g. "2.1 News". The cache is written only on success.
        return JSONArray(r.cache as String).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .filter { it.optString("URL").startsWith("http") && it.optInt("DRM") == 0 }
            .map { (it.optString("GuideNumber") + " " + it.optString("GuideName")).trim() to it.optString("URL") }
            .also { savePairs(context, "us_hdhr_cache", it) }
    }

    /** Video length in seconds read from a YouTube watch page's HTML; 0 when it can't be read. */
    fun ytDur(id: String): Int = try {
        val h = req("GET", "https://www.youtube.com/watch?v=$id", mapOf("Accept" to "text/html", "Accept-Language" to "en-US", "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36"), null, 8000)
        // Only the first match is used. A value too large for Int gives 0.
        Pattern.compile("\"lengthSeconds\":\"(\\d+)\"").matcher(h.cache as String).let { if (it.find()) it.group(1)!!.toIntOrNull() ?: 0 else 0 }
    } catch (e: Throwable) { 0 }
}
