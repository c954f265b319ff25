package com.renlator.player

import android.content.Context
import java.net.URLEncoder
import java.util.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * User-configured channel sources: saved mixes, Subsonic-API songs and
 * Plex library items.
 */
object UserSources {

    /** Set after the mix set is saved. */
    @Volatile
    var force = false

    /**
     * Builds one "My Channels" channel per saved [Mix] from the [eps]
     * candidates: restricted to the mix's [Mix.src] sources and, if any are
     * picked, to its [Mix.shows]; items of favorite shows ([Mix.fav]) are
     * added once more. [Mix.order] then decides the order: "order" keeps it,
     * "rr" round-robins by show, anything else is a shuffle seeded by the
     * mix id. At most 3000 items per channel; the channel id is
     * "umix<mix.id>". A mix without candidates yields no channel.
     */
    fun mixLoad(c: Context, eps: List<RetroItem>): ArrayList<UCh> {
        val out = ArrayList<UCh>()
        for (m in mixes(c)) {
            val allowed = pool(m.src, eps)  // restrict to the mix's sources
            var base = if (m.shows.isEmpty()) allowed else allowed.filter { it.show in m.shows }
            if (base.isEmpty()) continue
            val favs = base.filter { it.show != null && it.show in m.fav }
            // Favorites are appended after the whole list, so under "order" their second copies
            // come last and are the first cut by the 3000 limit.
            val prioritized = base + favs    // favorite shows' items count twice
            base = when (m.order) {
                "order" -> prioritized
                "rr" -> {
                    // round-robin by show (or title when there is none),
                    // shows taken in first-seen order
                    val keys = LinkedHashMap<String, MutableList<RetroItem>>()
                    // Items without a show are grouped by title, so equal titles share one lane.
                    for (it in prioritized) keys.getOrPut(it.show ?: it.title) { mutableListOf() }.add(it)
                    val lanes = keys.values.map { it.toMutableList() }.toMutableList()
                    val rr = mutableListOf<RetroItem>()
                    while (lanes.isNotEmpty()) {
                        val it = lanes.iterator()
                        // Each pass takes one item from every lane and drops lanes as they empty.
                        // For example, lanes [a1, a2] and [b1] give a1, b1, a2.
                        while (it.hasNext()) { val l = it.next(); rr.add(l.removeAt(0)); if (l.isEmpty()) it.remove() }
                    }
                    rr
                }
                else -> prioritized.shuffled(Random(m.id.hashCode().toLong()))
            }
            // The limit applies after ordering, so with "order" or "rr" the items beyond 3000 are
            // the ones dropped.
            out.add(UCh("umix${m.id}", m.name, "My Channels", base.take(3000)))
        }
        return out
    }

    /** Saves the full mix set and sets [force]. */
    fun mixWrite(c: Context, mixes: ArrayList<Mix>) {
        val a = JSONArray()
        for (m in mixes) {
            a.put(JSONObject()
                .put("id", m.id).put("name", m.name)
                .put("src", JSONArray(m.src)).put("shows", JSONArray(m.shows))
                .put("fav", JSONArray(m.fav))
                .put("order", m.order).put("num", m.num).put("logo", m.logo))
        }
        sp(c).edit().putString("us_mix", a.toString()).apply()
        // Set after apply(), whose in-memory update is immediate, so a following mixes() call
        // already sees the new set.
        force = true
    }

    /** The saved mixes; [] when none are saved or the data is malformed. */
    fun mixes(c: Context): List<Mix> {
        return runCatching {
            val a = JSONArray(c.getSharedPreferences("bookoo_free", 0).getString("us_mix", "[]"))
            (0 until a.length()).map { a.getJSONObject(it) }.map {
                // A missing "id" or "name" throws, and runCatching then returns no mixes at all,
                // not just without that entry.
                Mix(it.getString("id"), it.getString("name"),
                    strs(it.optJSONArray("src")), strs(it.optJSONArray("shows")),
                    strs(it.optJSONArray("fav")),
                    it.optString("order", "shuffle"), it.optInt("num"),
                    it.optString("logo"))
            }
        }.getOrDefault(emptyList())
    }

    /** Name of the saved Plex server, or "" when there is none. */
    fun plexName(c: Context): String = obj(c, "us_plex")?.optString("name") ?: ""

    /** Songs of a Subsonic-API [getName] call, read from its [rootKey] object;
     *  songs under 30 seconds are skipped. Returns [] when the request fails. */
    private fun naviLoadSongs(base: String, auth: String, getName: String, rootKey: String): List<RetroItem> {
        // The auth string is joined with "&", so getName must already carry the "?" and its query.
        val r = req("GET", "$base/rest/$getName&$auth", timeout = 15000)
        if (!r.ok) return emptyList()
        val root = JSONObject(r.body).optJSONObject("subsonic-response")
            ?.optJSONObject(rootKey)?.optJSONArray("song") ?: return emptyList()
        return (0 until root.length()).map { root.getJSONObject(it) }.filter { it.optInt("duration") >= 30 }.map { s ->
            val sid = s.optString("id")
            // The "nv" prefix keeps these ids apart from the "p" ids of Plex items.
            RetroItem('u', "nv$sid", "$base/rest/stream?id=${URLEncoder.encode(sid, "UTF-8")}&$auth",
                title = s.optString("title").ifBlank { "Song" },
                show = s.optString("artist").takeIf { it.isNotBlank() },
                airDate = s.optInt("year").let { if (it <= 0) null else "$it" },
                runMinutes = s.optInt("duration"),
                poster = s.optString("coverArt").takeIf { it.isNotBlank() }
                    ?.let { "$base/rest/getCoverArt?id=${URLEncoder.encode(it, "UTF-8")}&size=300&$auth" },
                plot = s.optString("album").takeIf { it.isNotBlank() })
        }
    }

    /** The JSON object saved under [k]; null when missing or malformed. */
    internal fun obj(c: Context, k: String): JSONObject? =
        runCatching { sp(c).getString(k, null)?.let(::JSONObject) }.getOrNull()

    /** The ("n", "u") pairs saved under [k]; [] when missing or malformed. */
    private fun pairs(c: Context, k: String): List<Pair<String, String>> = runCatching {
        // One entry without "n" or "u" throws, and the whole list becomes [].
        val a = JSONArray(sp(c).getString(k, "[]"))
        (0 until a.length()).map { a.getJSONObject(it) }
            .map { it.getString("n") to it.getString("u") }
    }.getOrDefault(emptyList())

    /** Plex client headers, plus the token header when [token] is given. */
    internal fun plexHdr(c: Context, token: String?): LinkedHashMap<String, String> = LinkedHashMap(mapOf(
        "X-Plex-Product" to "RenlaTor",
        "X-Plex-Client-Identifier" to devId(c),
        "X-Plex-Device-Name" to "RenlaTor"
    )).apply { putAll(token?.let { mapOf("X-Plex-Token" to it) } ?: emptyMap()) }

    /** Plex items listed at [url] + [key] as [Meta]s, each playing through
     *  Plex's HLS transcoder. Returns [] when the request fails. */
    internal fun plexServerLoadItems(url: String, hdr: LinkedHashMap<String, String>, did: String, token: String, key: String): List<Meta> {
        val r = req("GET", "$url$key", hdr)
        val md = (if (r.ok) JSONObject(r.body).optJSONObject("MediaContainer")?.optJSONArray("Metadata") else null) ?: return emptyList()
        return (0 until md.length()).mapNotNull { i ->
            val o = md.getJSONObject(i)
            val rk = o.optString("ratingKey")
            // Plex reports duration in milliseconds, so 5400000 becomes 5400, and the check below
            // requires at least 60.
            val dur = (o.optLong("duration") / 1000).toInt()
            if (rk.isBlank() || dur < 60) return@mapNotNull null   // skip items without a key or under a minute
            val genres = o.optJSONArray("Genre"); val year = o.optInt("year")
            // The "p" prefix keeps these ids apart from the "nv" ids of Subsonic songs. The {OFF}
            // token is left literal in this URL.
            val item = RetroItem('u', "p$rk",
                // Plex universal transcoder HLS stream for this item
                "$url/video/:/transcode/universal/start.m3u8?path=" +
                    URLEncoder.encode("/library/metadata/$rk", "UTF-8") +
                    "&mediaIndex=0&partIndex=0&protocol=hls&fastSeek=1&directPlay=0&directStream=1" +
                    "&videoResolution=1280x720&maxVideoBitrate=4000&offset={OFF}" +
                    "&session=bk$rk&X-Plex-Platform=Chrome&X-Plex-Product=RenlaTor" +
                    "&X-Plex-Client-Identifier=$did&X-Plex-Token=$token",
                title = o.optString("title").ifBlank { "Untitled" },
                show = o.optString("grandparentTitle").takeIf { it.isNotBlank() },
                airDate = year.let { if (it <= 0) null else "$it" },
                runMinutes = dur,
                poster = o.optString("thumb").takeIf { it.isNotBlank() }?.let { "$url$it?X-Plex-Token=$token" },
                plot = o.optString("summary").takeIf { it.isNotBlank() })
            // dateAdded is padded to 12 characters so that text order matches numeric order. For
            // example, 987654321 gets three leading spaces. A missing value becomes "". Only the
            // first director and up to four roles are kept. released keeps the MM-dd part of a
            // yyyy-MM-dd value.
            Meta(item,
                genres = if (genres == null) emptyList() else
                    (0 until genres.length()).mapNotNull { genres.optJSONObject(it)?.optString("tag")?.takeIf(String::isNotBlank) },
                year = year, dateAdded = o.optLong("addedAt").let { if (it <= 0) null else it }?.toString()?.padStart(12) ?: "",
                film = o.optString("type") == "movie",
                people = listOf("Director" to 1, "Role" to 4).flatMap { (role, take) ->
                    val arr = o.optJSONArray(role) ?: return@flatMap emptyList()
                    (0 until minOf(take, arr.length()))
                        .mapNotNull { arr.optJSONObject(it)?.optString("tag")?.takeIf(String::isNotBlank) }
                },
                watched = o.optInt("viewCount") > 0,
                released = o.optString("originallyAvailableAt").take(10).drop(5),
                studios = o.optString("studio").takeIf { it.isNotBlank() }?.let { listOf(it) } ?: emptyList())
        }
    }
}
