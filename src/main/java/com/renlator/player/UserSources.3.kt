package com.renlator.player

import android.content.Context
import android.net.Uri
import java.util.Random
import java.util.UUID
import org.json.JSONArray

object UserSources {

    fun autoChannels(ctx: Context, csrv: String, label: String, category: String, allNf: ArrayList<Meta>): List<UCh> {
        val nf = vodKeep(ctx, allNf)
        val p = ctx.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
        // Returns nothing when the setting is off or fewer than 20 items are kept.
        if (!p.getBoolean("us_auto", true) || nf.size < 20) return emptyList()
        val out = ArrayList<UCh>()
        fun add(idPart: String, namePart: String, list: List<Meta>) {
            // Groups with fewer than 8 items are skipped, and no channel is added once 24 exist.
            if (list.size < 8 || out.size >= 24) return
            // Seeding the shuffle with the id keeps each channel's order stable across calls, so a
            // rebuilt list matches the previous one.
            out.add(UCh("$csrv-$idPart", "$label $namePart", category, list.map { it.item }.shuffled(Random(idPart.hashCode().toLong()))))
        }
        val recent = nf.filter { it.added.isNotBlank() }.sortedByDescending { it.added }.take(40)
        if (recent.size >= 8) out.add(UCh("$csrv-new", "New on my $label", category, recent.map { it.item }))
        val genreMap = nf.flatMap { m -> m.genres.map { it to m } }.groupBy({ it.first }, { it.second })
        for ((g, v) in genreMap.entries.sortedByDescending { it.value.size }.take(8)) {
            val tag = g.lowercase().filter { it.isLetterOrDigit() }
            add("g$tag", g, v)
        }
        val decades = nf.filter { it.year in 1950..2100 }.groupBy { (it.year / 10) * 10 }
        // Example: 1987 groups into 1980 and is labelled "80s"; 2005 groups into 2000 and is
        // labelled "00s".
        for ((dec, v) in decades.entries.sortedByDescending { it.value.size }.take(5)) add("${dec}d", (dec % 100).toString().padStart(2, '0') + "s", v)
        val shows = nf.filter { !it.movie && it.item.show != null }.groupBy { it.item.show ?: "" }
        for ((s, v) in shows.entries.sortedByDescending { it.value.size }.take(6)) if (v.size >= 10 && out.size < 24) out.add(UCh("$csrv-s" + Integer.toHexString(s.hashCode()), s, category, v.map { it.item }))
        val studios = nf.flatMap { m -> m.studios.map { it to m } }.groupBy({ it.first }, { it.second })
        for ((s, v) in studios.entries.sortedByDescending { it.value.size }.take(5)) if (v.size >= 8) out.add(UCh("$csrv-st" + Integer.toHexString(s.hashCode()), "$s ($label)", category, v.map { it.item }.shuffled(Random(s.hashCode().toLong()))))
        for (mix in Ideas.mixes(ctx)) {
            val a = nf.filter { m -> m.genres.any { it.equals(mix.first, ignoreCase = true) } }.shuffled(Random(mix.first.hashCode().toLong()))
            // Items already in the first genre are excluded here, so a title tagged with both
            // genres appears only once in the mix.
            val b = nf.filter { m -> m.genres.any { it.equals(mix.second, ignoreCase = true) } && m !in a }.shuffled(Random(mix.second.hashCode().toLong()))
            // Interleaves the two lists as a0, b0, a1, b1 and so on; once the shorter list runs
            // out, the rest of the longer one follows in order.
            val mixed = (0 until maxOf(a.size, b.size)).flatMap { listOf(a.getOrNull(it), b.getOrNull(it)).filterNotNull() }
            if (mixed.size >= 6) {
                out.add(UCh("$csrv-mx" + Integer.toHexString((mix.first + "+" + mix.second).hashCode()), "${mix.first} + ${mix.second} ($label)", category, mixed.map { it.item }))
            }
        }
        return out
    }

    fun base(url: String): String { val u = Uri.parse(url.trim()); return (u.scheme ?: "http") + "://" + u.authority }

    /** Fetches the channel lists of the configured channel servers and caches them. */
    fun chsrvFetch(c: Context) {
        val out = JSONArray()
        for ((gName, srv) in pairs(c, "us_chsrv")) {
            // Strips a trailing /web or /iptv so the candidate playlist paths are built from the
            // server root.
            val root = srvAddr(srv).removeSuffix("/web").removeSuffix("/iptv")
            val cands = if (srv.endsWith(".m3u") || srv.endsWith(".m3u8")) listOf(srv)
                else listOf("$root/iptv/channels.m3u", "$root/api/channels.m3u")
            for (cu in cands) {
                val r = runCatching { req("GET", cu, timeout = 8000) }.getOrNull() ?: continue
                if (!r.ok) continue
                val body = r.cache as String
                if (!body.contains("#EXTINF")) continue
                var pendName = ""; var pendLogo = ""
                for (ln in body.lineSequence()) {
                    val s = ln.trim()
                    when {
                        s.startsWith("#EXTINF") -> {
                            pendName = s.substringAfterLast(',').trim()
                            pendLogo = Regex("""tvg-logo="([^"]*)"""").find(s)?.groupValues?.get(1) ?: ""
                        }
                        // A URL line counts only after an #EXTINF line. Clearing the pending name
                        // keeps one entry per #EXTINF.
                        s.isNotEmpty() && !s.startsWith("#") && pendName.isNotEmpty() -> {
                            // Each entry is [name, url, logo, group]. Relative paths are resolved
                            // against the root.
                            out.put(JSONArray().put(pendName).put(if (s.startsWith("http")) s else "$root/${s.trimStart('/')}").put(pendLogo).put(gName))
                            pendName = ""
                        }
                    }
                }
                // Only the first candidate that returns a playlist is used.
                break
            }
        }
        // Replaces the whole cache, and stores an empty array when every server fails.
        c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).edit().putString("us_chsrv_cache", out.toString()).apply()
    }

    fun cleanBase(v: String): String { val s = v.trim().trimEnd('/').replace(Regex("/emby$", RegexOption.IGNORE_CASE), ""); return if (s.startsWith("http")) s else "http://$s" }

    fun devId(ctx: Context): String {
        val p = sp(ctx)
        // The id is created on first use and then reused.
        return p.getString("us_dev", null) ?: ("bktv-" + UUID.randomUUID().toString().take(12)).also { p.edit().putString("us_dev", it).apply() }
    }

    /** UPnP/DLNA SOAP Browse, returns inner DIDL xml. */
    fun dlnaBrowse(ctrl: String, objectId: String): String? {
        // Escapes & and < so the object id cannot break the envelope.
        val soap = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:Browse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\"><ObjectID>" +
            objectId.replace("&", "&amp;").replace("<", "&lt;") +
            "</ObjectID><BrowseFlag>BrowseDirectChildren</BrowseFlag><Filter>*</Filter><StartingIndex>0</StartingIndex><RequestedCount>300</RequestedCount><SortCriteria></SortCriteria></u:Browse></s:Body></s:Envelope>"
        val r = req("POST", ctrl,
            mapOf("Content-Type" to "text/xml; charset=\"utf-8\"", "SOAPACTION" to "\"urn:schemas-upnp-org:service:ContentDirectory:1#Browse\""), soap, 10000)
        if (!r.ok) return null
        val raw = Regex("<Result>(.*?)</Result>", RegexOption.DOT_MATCHES_ALL).find(r.cache as String)?.groupValues?.get(1) ?: return null
        return xml(raw)
    }

    /** Removes the saved DVR, Tablo and NPVR settings together with their caches. */
    fun dvrClear(c: Context) {
        c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).edit()
            .remove("us_dvr").remove("us_dvr_cache").remove("us_tablo").remove("us_tablo_cache").remove("us_npvr").remove("us_npvr_cache").apply()
    }

}
