package com.renlator.player

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Random
import java.util.regex.Pattern

/** Personal sources the user adds (Internet Archive, Kodi, NPVR, Plex), turned into channel items. */
object UserSources {
    @JvmField
    @Volatile
    var live: List<UCh> = emptyList()

    /** Playable video files of one Internet Archive item whose length lies in [minSec, maxSec];
     *  an item already kept for this id is returned as is. */
    fun iaItem(
        id: String,
        title: String?,
        prevKept: Map<String, RetroItem>,
        minSec: Int,
        maxSec: Int,
        ): List<RetroItem> {
        // A kept item is returned without a network call and without the length check.
        prevKept[id]?.let { return listOf(it) }
        val meta = req("GET", "https://archive.org/metadata/$id", timeoutMs = 8000)
        if (!meta.ok) return emptyList()
        val jo = JSONObject(meta.cache as String)
        val filesArr = jo.optJSONArray("files") ?: return emptyList()
        val md = jo.optJSONObject("metadata")
        val all = (0 until filesArr.length()).map { filesArr.getJSONObject(it) }
        // mp4/m4v files (not the ".ia." derivatives) or anything in h.264
        val matching = all.filter {
            // && binds tighter than ||, so a file whose format mentions h.264 matches whatever its
            // name, including ".ia." derivatives.
            val nm = it.optString("name").lowercase()
            (nm.endsWith(".mp4") || nm.endsWith(".m4v")) && !nm.contains(".ia.") ||
                it.optString("format").contains("h.264", true)
        }
        // Only the first 40 matches are considered.
        val srcs = matching.take(40)
        return srcs.mapNotNull { f ->
            val len = secs(f.optString("length"))
            // Both bounds are inclusive.
            if (len < minSec || len > maxSec) return@mapNotNull null
            val name = f.optString("name")
            if (name.isBlank()) return@mapNotNull null
            val t = when {
                // With more than one matching file, each item is named by its own file title or by
                // its name without the extension ("ep1.mp4" gives "ep1"), and the item title moves
                // to show. This uses the full matching count, not the 40 kept or the ones passing
                // the length check.
                matching.size > 1 -> f.optString("title").ifBlank {
                    name.substringBeforeLast('.', missingDelimiterValue = name)
                }
                title != null -> title
                    else -> md?.optString("title").orEmpty().ifBlank { id }
            }
            val show = if (matching.size > 1) title ?: md?.optString("title") else null
            // The year is kept only when it is exactly four characters.
            val ep = md?.optString("year")?.takeIf { it.length == 4 }
            RetroItem('a', id, name, t, show, ep, len, null, null)
        }
    }

    /** Kodi JSON-RPC call; returns the "result" object, or null when the request fails. */
    fun kodiRpc(host: String, auth: String, method: String, params: JSONObject): JSONObject? {
        val headers = hashMapOf("Content-Type" to "application/json")
        // The Authorization header is sent only when auth is not empty.
        if (auth.isNotEmpty()) headers["Authorization"] = auth
        val body = JSONObject().put("jsonrpc", "2.0").put("id", 1)
            .put("method", method).put("params", params).toString()
        val r = req("POST", "$host/jsonrpc", headers, body)
        return if (r.ok) JSONObject(r.cache as String).optJSONObject("result") else null
    }

    /** NPVR: session login via the md5-salt handshake;
     *  returns (host, sid) for building per-session stream urls. */
    fun npvrSid(context: Context): Pair<String, String>? {
        val npvr = obj(context, "us_npvr") ?: return null
        val host = npvr.optString("host")
        val base = "http://$host/service?format=json"
        val mini = req("GET", "$base&method=session.initiate&ver=1.0&device=renlator",
            timeoutMs = 6000)
        if (!mini.ok) return null
        val s0 = JSONObject(mini.cache as String)
        val chal = s0.optString("sid")
        val salt = s0.optString("salt")
        if (chal.isBlank()) return null
        // The password hash is md5(":" + md5(pin) + ":" + salt). The challenge sid becomes the
        // session id once login succeeds.
        val md = "$base&method=session.login&sid=$chal&md5=" +
            md5(":" + md5(npvr.optString("pin")) + ":" + salt)
        val lg = req("GET", md, timeoutMs = 6000)
        // A reply containing "fail" in quotes counts as a failure even when the request itself
        // succeeded.
        if (!lg.ok || (lg.cache as String).contains("\"fail\"", true)) return null
        return host to chal
    }

    /** Plex free content: caches the linear lineup channels and builds movie channels
     *  from the VOD hubs. A blank token clears the lineup cache. */
    fun plexFree(context: Context, token: String): List<UCh> {
        if (token.isBlank()) {
                  sp(context).edit().remove("us_pfl_cache").apply(); return emptyList() }
        val hdrs = plexHdr(context, token) + ("Accept" to "application/json")
        val q = "X-Plex-Product=RenlaTor&X-Plex-Client-Identifier=" +
            URLEncoder.encode(devId(context), "UTF-8") + "&X-Plex-Token=" + URLEncoder.encode(token, "UTF-8")
        // Lineup channels without DRM, not hidden and in English, cached as [title, url, thumb, slug or id].
        req("GET", "https://epg.provider.plex.tv/lineups/plex/channels", hdrs,
            timeoutMs = 20000).takeIf { it.ok }?.let { lr ->
                  val chans = JSONObject(lr.cache as String).optJSONObject("MediaContainer")
                ?.optJSONArray("Channel") ?: JSONArray()
                  val out = JSONArray()
                  for (i in 0 until chans.length()) { val c = chans.getJSONObject(i)
                val m = c.optJSONArray("Media")?.optJSONObject(0) ?: continue
                val p = m.optJSONArray("Part")?.optJSONObject(0) ?: continue
                if (m.optBoolean("drm") || c.optBoolean("hidden") ||
                          c.optString("language", "en") != "en" || p.optString("key").isBlank()) continue
                out.put(JSONArray()
                    .put(c.optString("title"))
                    .put("https://epg.provider.plex.tv" + p.optString("key") + "?$q")
                    .put(c.optString("thumb"))
                    .put(c.optString("slug").ifBlank { c.optString("id") })
                    ) }
                context.getSharedPreferences("bookoo_free", 0).edit()
                    .putString("us_pfl_cache", out.toString()).apply()
            // live is rebuilt from the new cache. If that throws, the previous list stays.
            live = try { liveNow(context) } catch (e: Throwable) { live } }
        // One movie channel per VOD hub.
        val hubs = req("GET", "https://vod.provider.plex.tv/hubs", hdrs,
                 timeoutMs = 20000).let { hr ->
            if (!hr.ok) return emptyList()
            JSONObject(hr.cache as String).optJSONObject("MediaContainer")
                ?.optJSONArray("Hub") ?: return emptyList()
        }
        val pfl = mutableListOf<UCh>()
        for (h in 0 until hubs.length()) { val hub = hubs.getJSONObject(h)
                val key = hub.optString("key")
                val ht = hub.optString("title")
                // Spanish-language hubs are skipped.
                if (key.isBlank() || Pattern.compile("espa[nñ]ol|latino",
                        Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
                    .matcher(ht + key).find()) continue
                // A failing hub is logged and skipped; the others still load.
                try {
                    // The separator lets count=60 be appended to a key that already has a query.
                    val sep = if (key.contains('?')) "&" else "?"
                    val drawUrl = "https://vod.provider.plex.tv$key${sep}count=60"
                    val vr = req("GET", drawUrl, hdrs, timeoutMs = 20000)
                    if (!vr.ok) continue
                    val mc = JSONObject(vr.cache as String).optJSONObject("MediaContainer")
                        ?.optJSONArray("Metadata") ?: continue
                    val items = mutableListOf<RetroItem>()
                    for (m in 0 until mc.length()) {
                        val md = mc.getJSONObject(m)
                        if (md.optString("type") != "movie") continue
                        val mt = md.optJSONArray("Media")?.optJSONObject(0) ?: continue
                        val pt = mt.optJSONArray("Part")?.optJSONObject(0) ?: continue
                        // Duration is in milliseconds, so 5400000 becomes 5400 seconds. Anything
                        // under 60 seconds is dropped.
                        val dur = (md.optLong("duration") / 1000).toInt()
                        // Only DRM-free HLS movies are kept.
                        if (mt.optBoolean("drm") || mt.optString("protocol") != "hls" || dur < 60) continue
                        val pk = pt.optString("key")
                        if (pk.isBlank()) continue
                        items += RetroItem('u',
                            "pf" + md.optString("ratingKey"),
                            "https://vod.provider.plex.tv" + pt.optString("key") + "?$q",
                            md.optString("title").ifBlank { "Movie" },
                            null, md.optInt("year").takeIf { it > 0 }?.toString(),
                            dur, md.optString("thumb").ifBlank { null },
                            md.optString("summary").ifBlank { null })
                    }
                    // Hubs with fewer than 3 movies are left out; the order is shuffled per hub key.
                    if (items.size >= 3) pfl += UCh("upf${key.substringAfterLast('/')}",
                        "Plex Free • ${hub.optString("title")}", "Plex Free Movies", items.shuffled(Random(key.hashCode().toLong())))
                } catch (e: Throwable) { Log.i("BooKooSrc", "plex hub $key: $e") } }
        return pfl }

    /** Finds the first reachable server connection of the account and saves it as "us_plex";
     *  without one, saves the free-content entry. Returns an error text, or "" when saved. */
    fun plexPickServer(context: Context, token: String): String {
        val r = req("GET", "https://plex.tv/api/v2/resources?includeHttps=1&includeRelay=1",
            plexHdr(context, token))
        if (!r.ok) return "Plex error ${r.operationsSinceCleanUp}"
        val srvs = JSONArray(r.cache as String)
        for (i in 0 until srvs.length()) {
            val s = srvs.getJSONObject(i)
            if (!s.optString("provides").contains("server")) continue
            // Without a server token, the account token is used.
            val srvTok = s.optString("accessToken").ifBlank { token }
            val conns = s.optJSONArray("connections") ?: continue
            val sorted = (0 until conns.length()).map { conns.getJSONObject(it) }
                .sortedWith(compareBy({ !it.optBoolean("local") }, { !it.optBoolean("relay") }))
            for (c in sorted.map { it.optString("uri") }) {
                if (!c.startsWith("http")) continue
                try {
                    // Any failure on one connection is logged and the next uri is tried.
                    if (req("GET", "$c/identity", plexHdr(context, srvTok), timeoutMs = 5000).ok) {
                        context.getSharedPreferences("bookoo_free", 0).edit()
                            .putString("us_plex", JSONObject()
                                .put("uri", c).put("token", srvTok).put("acct", token)
                                .put("name", s.optString("name").ifBlank { "Plex" }).toString())
                            .apply()
                        return ""
                    }
                } catch (e: Throwable) { Log.i("BooKooSrc", "plex $c: $e") }
            }
        }
        // With no reachable connection, the blank uri and token mark the free-content entry while
        // the account token is kept. This also returns "", so only a failed resources request
        // yields an error.
        context.getSharedPreferences("bookoo_free", 0).edit().putString("us_plex",
            JSONObject().put("uri", "").put("token", "").put("acct", token)
                .put("name", "Plex (free TV & movies)").toString()).apply()
        return ""
    }
}
