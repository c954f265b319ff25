package com.renlator.player

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Virtual YouTube guide channels: the website's podcast channels (WebChannels.cfg singles) and the user's
 * saved YouTube channels and playlists (UserSources.ytAll), each played as a cyclic schedule of its long
 * uploads counted from [ANCHOR]; plus the Originals lineups (Retro). Channel url "yt:<key>", streamId "yt-<key>".
 */
object YtChannels {
    /**
     * Values ps held for one key at one minute.
     */
    data class Memo(
        val key: String,
        val minute: Long,
        val ps: List<Any>,
    )

    /** A guide channel built from several members; the logo defaults to the key. */
    class Combo(
        val key: String,
        val name: String,
        val number: Int,
        val group: String,
        val members: List<String>,
        val logo: String = key,
    )

    @Volatile var app: Context? = null
    val io: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "bk-yt").apply { isDaemon = true } }
    @Volatile var cacheLoaded = false
    @Volatile var lastRefresh = 0L
    val lists = ConcurrentHashMap<String, List<YtVideo>>()
    val descs = ConcurrentHashMap<String, String>()
    val memo = ConcurrentHashMap<String, Memo>()
    val live = ConcurrentHashMap<String, YtVideo>()
    /** Live channel (url after "yt:live:") → (resolve time ms, current live video id or null). */
    val liveCache = ConcurrentHashMap<String, Pair<Long, String?>>()
    /** 2026-01-01 00:00 UTC: every device plays the same moment of a schedule. */
    const val ANCHOR = 1_767_225_600_000L

    val FETCH: List<YtSource> get() = WebChannels.cfg?.singles.orEmpty().map { n ->
        val k = n.lowercase().replace(Regex("[^a-z0-9]+"), "")
        YtSource(k, n, k, "", 0, "Podcasts")
    }
    val USER: List<YtSource> get() = app?.let { UserSources.ytAll(it) }.orEmpty().map { (id, n) ->
        YtSource("uyt$id", n, null, id, 0, "YouTube", minLongSec = 0)
    }
    val channels: List<Channel> get() = (FETCH + USER).map { s ->
        Channel(s.name, "yt:${s.key}", null, s.group, null, "yt-${s.key}")
    } + Retro.channels

    fun refresh(force: Boolean) = YtChannelsRefresh(force).run()
    fun isYt(ch: Channel?): Boolean = ch?.url?.startsWith("yt:") == true
    fun isLive(ch: Channel?): Boolean = ch?.url?.startsWith("yt:live:") == true
    fun source(ch: Channel?): YtSource? = (FETCH + USER).firstOrNull { "yt:${it.key}" == ch?.url }
    fun videos(s: YtSource): List<YtVideo> = lists[s.key] ?: s.seed

    /** Guide position (1-based) of a virtual channel, or null for the end. */
    fun number(ch: Channel): Int? {
        source(ch)?.let { return it.number.takeIf { n -> n > 0 } }
        val k = ch.url.takeIf { Retro.isRetro(ch) }?.removePrefix("yt:retro-") ?: return null
        return Retro.userNumbers[k] ?: Retro.DEFS.firstOrNull { it.key == k }?.num
    }

    /** Next video of the channel's pool after [videoId] (the first when unknown). */
    fun after(ch: Channel, videoId: String?): YtVideo? {
        val vids = source(ch)?.let { videos(it) }.orEmpty()
        if (vids.isEmpty()) return null
        return vids[(vids.indexOfFirst { it.id == videoId } + 1) % vids.size]
    }

    /** Stores a measured length: Originals items in bookoo_retro dur_<id>, YouTube pool videos in their list. */
    fun reportDuration(ch: Channel, videoId: String, sec: Int) {
        val c = app ?: Retro.app ?: return
        if (Retro.isRetro(ch)) {
            val p = c.getSharedPreferences("bookoo_retro", Context.MODE_PRIVATE)
            if (p.getInt("dur_$videoId", 0) != sec) p.edit().putInt("dur_$videoId", sec).apply()
            return
        }
        val s = source(ch) ?: return
        val vids = videos(s)
        if (vids.none { it.id == videoId && it.durSec != sec }) return
        lists[s.key] = vids.map { if (it.id == videoId) it.copy(durSec = sec) else it }
        save(); memo.clear()
    }

    /** The synthesised guide: the cyclic schedule the preview plays, or the Originals lineup's loop. */
    fun programmes(ch: Channel): List<Programme> {
        val now = System.currentTimeMillis()
        val minute = now / 60_000
        memo[ch.url]?.let { m -> if (m.minute == minute) @Suppress("UNCHECKED_CAST") return m.ps as List<Programme> }
        val from = now - 3 * 3_600_000L
        val to = now + 24 * 3_600_000L
        val out = ArrayList<Programme>()
        val lu = Retro.lineup(ch)
        val at = lu?.let { Retro.now(ch, now) }
        if (lu != null && at != null && lu.loopMs > 0) {
            var t = now - (lu.segs[at.first].startMs + at.second * 1000L) - lu.loopMs
            while (t < to) {
                for (seg in lu.segs) {
                    val a = t + seg.startMs; val b = a + (seg.to - seg.from) * 1000L
                    if (b <= from || a >= to) continue
                    val last = out.lastOrNull()
                    // adverts belong to the programme they interrupt; a programme's segments join up
                    if (last != null && last.stop == a && (seg.ad || last.title == seg.item.title)) out[out.size - 1] = last.copy(stop = b)
                    else out += Programme(a, b, seg.item.title, seg.item.desc)
                }
                t += lu.loopMs
            }
        } else {
            val vids = source(ch)?.let { videos(it) }.orEmpty()
            val cycle = vids.sumOf { it.durSec.coerceAtLeast(60) * 1000L }
            if (cycle > 0) {
                var t = now - (now - ANCHOR).mod(cycle) - cycle
                while (t < to) for (v in vids) {
                    val b = t + v.durSec.coerceAtLeast(60) * 1000L
                    if (b > from && t < to) out += Programme(t, b, v.title, v.desc ?: descs[v.id])
                    t = b
                }
            }
        }
        memo[ch.url] = Memo(ch.url, minute, out)
        return out
    }

    /** Current live video of a YouTube channel (id "UC…" or handle), cached in [liveCache]. */
    fun resolveLive(idOrHandle: String): Pair<Long, String?> {
        val path = if (idOrHandle.startsWith("UC")) "channel/$idOrHandle" else "@" + idOrHandle.removePrefix("@")
        val page = http("https://www.youtube.com/$path/live", 1_500_000)
        val id = page?.takeIf { "\"isLive\":true" in it || "\"isLiveNow\":true" in it }?.let {
            Regex("<link rel=\"canonical\" href=\"https://www\\.youtube\\.com/watch\\?v=([\\w-]{11})\"").find(it)?.groupValues?.get(1)
        }
        return (System.currentTimeMillis() to id).also { liveCache[idOrHandle] = it }
    }

    fun checkLive(cid: String): YtVideo? = resolveLive(cid).second?.let { id -> YtVideo(id, "Live now", 0) }

    /** Uploads read from the channel's videos page; lengths of 0 are unknown. Null when the page can't be had. */
    fun fetchVideosPage(s: YtSource, durationsOnly: Boolean): List<YtVideo>? {
        val path = if (s.channelId.isNotBlank()) "channel/${s.channelId}" else "@${s.handle ?: return null}"
        val page = http("https://www.youtube.com/$path/videos", 3_000_000) ?: return null
        val re = Regex("\"videoId\":\"([\\w-]{11})\",\"thumbnail\"[\\s\\S]*?\"title\":\\{\"runs\":\\[\\{\"text\":\"((?:[^\"\\\\]|\\\\.)*)\"[\\s\\S]*?\"lengthText\":\\{[^}]*?\"simpleText\":\"([\\d:]+)\"")
        val out = re.findAll(page).map { m ->
            val sec = m.groupValues[3].split(":").fold(0) { acc, p -> acc * 60 + (p.toIntOrNull() ?: 0) }
            YtVideo(m.groupValues[1], if (durationsOnly) "" else jstr(m.groupValues[2]), sec)
        }.distinctBy { it.id }.toList()
        return out.takeIf { it.isNotEmpty() }
    }

    /** GET as text, at most [maxBytes] chars; with [stop], reading ends 64 KB after that marker. */
    fun http(url: String, maxBytes: Int, stop: String? = null): String? = try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15000; conn.readTimeout = 20000
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36")
        conn.setRequestProperty("Accept-Language", "en-US")
        try {
            if (conn.responseCode !in 200..299) null
            else conn.inputStream.bufferedReader(Charsets.UTF_8).use { r ->
                val sb = StringBuilder(); val buf = CharArray(16384); var until = maxBytes
                while (sb.length < until) {
                    val n = r.read(buf); if (n < 0) break
                    sb.append(buf, 0, n)
                    if (stop != null && until == maxBytes && sb.indexOf(stop) >= 0) until = minOf(maxBytes, sb.indexOf(stop) + 65536)
                }
                sb.toString()
            }
        } finally { conn.disconnect() }
    } catch (t: Throwable) { Log.w("BooKooYT", "http $url: $t"); null }

    fun String.unxml(): String = replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&").trim()
    @JvmName("cleanDescOf") fun String.cleanDesc(): String = cleanDesc(this)
    /** A display-safe description: links dropped, lines flattened, at most 400 chars. */
    fun cleanDesc(s: String): String = s.replace(Regex("https?://\\S+"), "").replace(Regex("\\s+"), " ").trim().take(400)
    /** The text of a JSON string body (without its quotes). */
    fun jstr(s: String): String = try { JSONArray("[\"$s\"]").getString(0) } catch (t: Throwable) { s }

    fun save() {
        val p = app?.getSharedPreferences("bookoo_yt", Context.MODE_PRIVATE) ?: return
        val l = JSONObject()
        for ((k, vids) in lists) l.put(k, JSONArray().apply {
            vids.forEach { put(JSONObject().put("i", it.id).put("t", it.title).put("d", it.durSec).put("x", it.desc ?: "")) }
        })
        p.edit().putString("lists", l.toString()).putString("descs", JSONObject(descs as Map<*, *>).toString())
            .putLong("at", lastRefresh).apply()
    }

    /** New guide data: bump the EPG generation and tell the guide on the main thread. */
    fun notifyGuide() {
        Repo.gen.incrementAndGet()
        Loader.epgListener?.let { Loader.main.post(it) }
    }
}
