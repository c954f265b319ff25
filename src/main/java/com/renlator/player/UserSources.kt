/*
 * Gathers the user's own media sources (streams, tuners, DVRs, media servers, feeds, files and
 * shares) into guide channels. refreshNow drives it: it refreshes the live caches, runs one loader
 * job per source on a six-thread pool with a fallback to the channels each group had last time,
 * adds ads and mixes, and when anything changed calls apply and saves user_sources.json. apply
 * turns UCh lists into Retro user lineups, timed from a saved plan or built by Retro.build, and
 * publishes guide rows in channels, followed by live. init restores everything from that file once
 * Pro is unlocked. Settings live in the bookoo_free preferences.
 */
package com.renlator.player

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale
import java.util.Random
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import jcifs.CIFSContext
import jcifs.context.SingletonContext
import jcifs.smb.NtlmPasswordAuthenticator
import jcifs.smb.SmbFile
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

object UserSources {
    /**
     * One saved mix as stored under us_mix: src lists pool keys, shows limits it to those shows
     * when not empty, fav lists shows whose items count twice, order picks the ordering, and num
     * and logo feed mixMeta.
     */
    class Mix(
        val id: String,
        val name: String,
        val src: List<String>,
        val shows: List<String>,
        val fav: List<String>,
        val order: String,
        val num: Int,
        val logo: String
    )

    /**
     * One user channel: key is its unique id (apply prefixes "retro-" for the guide row), group is
     * the guide category it is filed under, and items are its programmes.
     */
    data class UCh(val key: String, val name: String, val group: String, val items: List<RetroItem>)

    /**
     * Holds an id and a code; both constructors assign them from their arguments alone, so i and
     * tag do not change the values.
     */
    class PlexPin {
        val id: String?
        val code: String?

        constructor(id: String?, i: Int, code: String?){
            when(i){
                1 -> {
                    this.id = id
                    this.code = code
                }
                else -> {
                    this.id = id
                    this.code = code
                }
            }
        }

        constructor(id: String?, code: String?, tag: String? = null) {
            this.id = id
            this.code = code
        }
    }

    /**
     * Only people can be reassigned after construction; every other field stays fixed
     * once built.
     */
    class Meta(
        val item: RetroItem,
        val genres: List<String>,
        val year: Int,
        val added: String,
        val movie: Boolean,
        var people: List<String>,
        val played: Boolean,
        val premiere: String,
        val studios: List<String>
    )

    /**
     * The user-source group names, listed in a fixed order.
     */
    val ORDER = listOf("My Channels", "My Kodi",
        "My Cloud Links", "My Emby", "My Plex", "Plex Free Movies", "Home Media Server", "My Jellyfin", "PeerTube", "Odysee", "Mixcloud", "Audiobookshelf", "Navidrome Music", "Funkwhale", "My YouTube",
        "My Podcasts", "My Archive", "My Files", "My Network",
        "My Video Sites", "My Twitch"
    )
    // Most recently collected channels; adsLoad reuses the "uads" channel's items from here.
    @Volatile @JvmField var cached: List<UCh> = emptyList()
    /**
     * Set once init has loaded the saved channels; init clears it while Pro is locked, so the next
     * unlocked call loads again.
     */
    @Volatile var inited = false
    /**
     * The guide rows built by apply: one per user and list channel, then every live channel.
     */
    @Volatile var channels: List<Channel> = emptyList()
    /**
     * When true, the next refreshNow applies and saves even if nothing changed; refreshNow resets
     * it when it applies.
     */
    @Volatile var force = false
    @Volatile var note = ""
        private set

    /**
     * Name of the Internet Archive collection whose clips fill gaps as ads; an empty value means
     * no ads are loaded.
     */
    fun adsName(c: Context): String =
        c.getSharedPreferences("bookoo_free", 0).getString("us_ads", "") ?: ""

    /** Every item from every cached source channel. */
    fun allItems(): ArrayList<RetroItem> = ArrayList<RetroItem>().apply {
        for (c in cached) addAll(c.items)
    }

    /**
     * Preference keys that shareCode exports and shareImport accepts; us_ads holds a plain name,
     * the others hold JSON arrays.
     */
    val SHARE_KEYS = listOf("us_yt", "us_pod", "us_radio", "us_ia", "us_ads")

    /** One placed piece of a planned day: [from, to) seconds of [item], starting at second [at]. */
    private class Slot(val item: RetroItem, val from: Int, val to: Int, val ad: Boolean, val prog: Int, val at: Int)

    /**
     * Publishes cardList as the current user channels: cached, Retro.userLineups,
     * Retro.userNumbers and channels are all replaced. It is also called with an empty list to
     * clear everything when Pro is locked.
     */
    fun apply(cardList: List<UCh>) {
        // Channels with ulst keys are generated below from named lists, so any in the input are
        // dropped and rebuilt from scratch.
        val kept = cardList.filter { !it.key.startsWith("ulst") }
        cached = kept
        // The uads channel only supplies filler clips; it stays in cached but gets no lineup and
        // no guide row.
        val ads = kept.find { it.key == "uads" }?.items ?: emptyList()
        // Every named list found in the cards' and the built-in lineups' items becomes its own channel.
        val lists = try {
            // Retro.init runs only when Retro.app is set. Each named list becomes a channel keyed
            // "ulst" plus the hex hash of its name, so the same name keeps the same key across
            // runs; any failure here yields no list channels.
            Retro.app?.let { Retro.init(it) }
            Ideas.listItems(ArrayList(kept.flatMap { it.items } + Retro.lineups.values.flatMap { it.programmes }))
                .map { (name, its) ->
                    UCh("ulst" + Integer.toHexString(name.hashCode()),
                        "📋 " + name, "My Lists", its) }
        } catch (e: Throwable) { emptyList<UCh>() }
        // Every non-ad channel plus the list channels gets a lineup and a guide row.
        val all = kept.filter { it.key != "uads" } + lists
        Retro.userLineups = all.associate { c ->
            // A saved plan pins each item to its start second of the day; it
            // only applies while its length still matches the card.
            val plan = Ideas.plans[c.key]
            // A saved plan gives each item's start second within the day; it is used only when it
            // has exactly one entry per item and starts at 0, otherwise the channel falls back to
            // the untimed build below.
            val timed = if (plan == null) null else run timed@{
                val items = c.items
                if (items.isEmpty() || plan.size != items.size || plan[0] != 0) return@timed null
                // Fillers come from the ad clips; without ads, from the card's own items longer
                // than 300 s.
                val catalog = ads.ifEmpty { items.filter { it.durSec > 300 } }
                val slots = ArrayList<Slot>()
                var fillerIdx = 0
                var i = 0
                while (i < items.size) {
                    val at = plan[i]
                    // Planned starts at or past 86400, the end of the day, and everything after
                    // them are not placed.
                    if (at >= 86400) break
                    val nxt = if (i + 1 in plan.indices) plan[i + 1] else null
                    // Each item's window runs up to the next item's start, capped at 86400; the
                    // last item runs to 86400.
                    val to = (nxt ?: 86400).let { if (it > 86400) 86400 else it }
                    // Example: a 1500 s item planned at 3600 with the next start at 7200 plays
                    // 3600..5100, leaving 2100 s for fillers.
                    var cur = min(items[i].durSec + at, to)
                    if (cur > at) slots.add(Slot(items[i], 0, cur - at, false, i, at))
                    // The gap up to the next planned item is filled in turn.
                    while (cur < to && catalog.isNotEmpty()) {
                        // fillerIdx runs across the whole day, so the catalog is cycled rather
                        // than restarted for each gap.
                        val filler = catalog[fillerIdx % catalog.size]; fillerIdx++
                        val skip = if (ads.isEmpty()) filler.durSec / 3 else 0 // no ads: skip intros
                        // A filler takes the rest of the gap or its own remaining length,
                        // whichever is less, and at least one second, so the loop always advances.
                        val len = min(to - cur, filler.durSec - skip).let { if (it < 1) 1 else it }
                        slots.add(Slot(filler, skip, skip + len, true, i, cur))
                        cur += len
                    }
                    // Only an empty catalog can leave a gap here; then the whole plan is dropped
                    // and the untimed build is used.
                    if (cur < to) return@timed null
                    i++
                }
                // Slots are in anchor time; shift them by the time zone change
                // since the anchor, splitting the piece that is playing now.
                val zone = TimeZone.getDefault()
                // machineNow is the change of the zone's offset between now and Ideas.ANCHOR, in
                // seconds folded into 0..86399; it is 0 while the offset has not changed.
                val machineNow = Math.floorMod(((zone.getOffset(System.currentTimeMillis())
                    - zone.getOffset(Ideas.ANCHOR)) / 1000L).toInt(), 86400)
                val segs = ArrayList<RetroSeg>()
                for (s in slots) {
                    val at = s.at; val end = s.to; val from = s.from
                    // A slot that straddles machineNow is split: its first pre seconds are placed
                    // 86400 - pre seconds in, the rest at 0. Example: machineNow 3600, slot at
                    // 3000 of 1200 s: seconds 0..600 start at 82800, seconds 600..1200 at 0.
                    if (machineNow in (at + 1) until (at + (end - from))) {
                        val pre = machineNow - at
                        val offset = Math.floorMod(at - machineNow, 86400)
                        segs.add(RetroSeg(s.item, from, from + pre, s.ad, s.prog, offset * 1000L))
                        segs.add(RetroSeg(s.item, s.from + pre, s.to, s.ad, s.prog, 0L))
                    } else {
                        // Other slots shift back by machineNow and wrap within the day: a slot at
                        // 1000 with machineNow 3600 starts at 83800 s.
                        segs.add(RetroSeg(s.item, from, end, s.ad, s.prog,
                            Math.floorMod(at - machineNow, 86400) * 1000L))
                    }
                }
                // Sorting puts the segments in play order from offset 0.
                segs.sortBy { it.startMs }
                RetroLineup(c.key, c.name, "", items, segs)
            }
            // Without a usable plan the items follow ordered() and Retro.build fills the day; the
            // third argument to Retro.build depends on whether ad clips exist.
            c.key to (timed ?: run {
                val items = ordered(c.key, c.items)
                RetroLineup(c.key, c.name, "", items,
                    Retro.build(items, ads, false, if (ads.isEmpty()) 536870911 else 1200, 120))
            })
        }
        Retro.memo.clear()
        // Only mixes with a positive num get a channel number.
        Retro.userNumbers = mixMeta.filterValues { it.first > 0 }
            .mapValues { it.value.first }
        // Each row carries "yt:retro-" and "retro-" plus the channel key, tying it to the lineup
        // of the same key; a mix logo is used only when it starts with http, otherwise the app
        // icon resource. Live channels follow the user rows.
        channels = all.map { c ->
            Channel(c.name, "yt:retro-" + c.key, mixMeta[c.key]?.second?.takeIf {
                it.startsWith("http") } ?: "android.resource://com.renlator.bktvxmobile/mipmap/ic_launcher",
                c.group, null, "retro-" + c.key, null) } + live
    }
    /** [list] in the episode order chosen for channel [key] on its pop-up (Ideas.orders). */
    fun ordered(key: String, list: List<RetroItem>): List<RetroItem> {
        // An order of none or any value other than the three below leaves the list as given.
        var items = list
        // The shuffle seed is the UTC day number plus the key's hash times 31, so a channel's
        // order holds through a UTC day and changes at the next one.
        when (Ideas.orders[key]) {
            // Same shuffle all day for one channel.
            "shuffle" -> items = items.shuffled(
                Random(System.currentTimeMillis() / 86400000L + key.hashCode() * 31L))
            "reverse" -> items = items.reversed()
            "order" -> items = items.sortedWith(
                compareBy<RetroItem>({ it.path }, { it.clean }, { it.durSec }))
        }
        return items
    }
    /**
     * File names ending in one of the listed video extensions, in any case; smbScan keeps only
     * files that match.
     */
    val VID = Regex(""".*\.(mp4|m4v|mov|mkv|webm|avi)$""", RegexOption.IGNORE_CASE)
    /**
     * Header map for form-encoded request bodies.
     */
    val FORM = mapOf("Content-Type" to "application/x-www-form-urlencoded")

    /**
     * The live channels from liveNow; only this object assigns it, and apply appends it after the
     * user rows.
     */
    @Volatile var live: List<Channel> = emptyList()
        private set

    /** key → (number, photo URL), for skins. */
    @Volatile var mixMeta: Map<String, Pair<Int, String?>> = emptyMap()
    /**
     * Saves a (name, link) pair under kind and returns null, or returns the message to show.
     * Trailing dots, commas and spaces are cut from the link, a link already saved is replaced
     * instead of duplicated, and the name is trimmed and cut to 40 characters. Because the old
     * copy is removed before the count check, re-adding a saved link still works when max entries
     * exist.
     */
    fun addPair(c: Context, kind: String, name: String, link: String, max: Int): String? {
        val u = link.trim().trimEnd('.', ',', ' ')
        if (!u.startsWith("http")) return "Enter a link that starts with http:// or https://"
        if (name.isBlank()) return "Give it a name"
        val kept = pairs(c, kind).filter { it.second != u }
        if (kept.size >= max) return "You can add up to $max"
        savePairs(c, kind, kept + (name.trim().take(40) to u))
        return null }

    fun autoChannels(ctx: Context, csrv: String, label: String, category: String, allNf: ArrayList<Meta>): List<UCh> {
        // Titles are filtered through vodKeep first; with us_auto off or fewer than 20 titles
        // left, no channels are made.
        val nf = vodKeep(ctx, allNf)
        val p = ctx.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
        if (!p.getBoolean("us_auto", true) || nf.size < 20) return emptyList()
        val out = ArrayList<UCh>()
        // add skips lists of fewer than 8 titles and any list once 24 channels exist; its shuffle
        // is seeded by idPart, so the order repeats on every refresh.
        fun add(idPart: String, namePart: String, list: List<Meta>) {
            if (list.size < 8 || out.size >= 24) return
            out.add(UCh("$csrv-$idPart", "$label $namePart", category, list.map { it.item }.shuffled(Random(idPart.hashCode().toLong()))))
        }
        // added is compared as text, so the order is newest first when a source stores it in a
        // form that sorts by time, such as ISO dates or Plex's left-padded numbers; titles without
        // it are left out.
        val recent = nf.filter { it.added.isNotBlank() }.sortedByDescending { it.added }.take(40)
        if (recent.size >= 8) out.add(UCh("$csrv-new", "New on my $label", category, recent.map { it.item }))
        val genreMap = nf.flatMap { m -> m.genres.map { it to m } }.groupBy({ it.first }, { it.second })
        // The eight biggest genres become channels; the tag keeps only lower-case letters and
        // digits, so "Sci-Fi" gets the id part "gscifi".
        for ((g, v) in genreMap.entries.sortedByDescending { it.value.size }.take(8)) {
            val tag = g.lowercase().filter { it.isLetterOrDigit() }
            add("g$tag", g, v)
        }
        // Years 1950..2100 are grouped by decade: 1987 goes to 1980, id part "1980d", named "80s";
        // 2005 goes to 2000, named "00s".
        val decades = nf.filter { it.year in 1950..2100 }.groupBy { (it.year / 10) * 10 }
        for ((dec, v) in decades.entries.sortedByDescending { it.value.size }.take(5)) add("${dec}d", (dec % 100).toString().padStart(2, '0') + "s", v)
        val shows = nf.filter { !it.movie && it.item.show != null }.groupBy { it.item.show ?: "" }
        // Of the six biggest shows, those with at least 10 episodes become channels in their given
        // order, keyed by the show name's hash.
        for ((s, v) in shows.entries.sortedByDescending { it.value.size }.take(6)) if (v.size >= 10 && out.size < 24) out.add(UCh("$csrv-s" + Integer.toHexString(s.hashCode()), s, category, v.map { it.item }))
        val studios = nf.flatMap { m -> m.studios.map { it to m } }.groupBy({ it.first }, { it.second })
        // Of the five biggest studios, those with at least 8 titles become shuffled channels named
        // with the label in brackets.
        for ((s, v) in studios.entries.sortedByDescending { it.value.size }.take(5)) if (v.size >= 8) out.add(UCh("$csrv-st" + Integer.toHexString(s.hashCode()), "$s ($label)", category, v.map { it.item }.shuffled(Random(s.hashCode().toLong()))))
        for (mix in Ideas.mixes(ctx)) {
            // For each genre pair from Ideas.mixes, titles of the first genre and, leaving those
            // out, of the second are shuffled with seeds from the genre names.
            val a = nf.filter { m -> m.genres.any { it.equals(mix.first, ignoreCase = true) } }.shuffled(Random(mix.first.hashCode().toLong()))
            val b = nf.filter { m -> m.genres.any { it.equals(mix.second, ignoreCase = true) } && m !in a }.shuffled(Random(mix.second.hashCode().toLong()))
            // The two lists are interleaved a1, b1, a2, b2 and so on, with the longer list's rest
            // at the end; at least 6 titles are needed for a channel.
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
        // Rebuilds us_chsrv_cache, which liveNow reads, from every configured channel server.
        val out = JSONArray()
        for ((gName, srv) in pairs(c, "us_chsrv")) {
            // A trailing /web or /iptv is removed so the candidate paths hang off the server root.
            val root = srvAddr(srv).removeSuffix("/web").removeSuffix("/iptv")
            // A direct M3U link is tried as is; otherwise /iptv/channels.m3u, then
            // /api/channels.m3u, under the root.
            val cands = if (srv.endsWith(".m3u") || srv.endsWith(".m3u8") || srv.endsWith("?output=m3u")) listOf(srv)
                else listOf("$root/iptv/channels.m3u", "$root/api/channels.m3u")
            for (cu in cands) {
                // A candidate that throws, answers non-2xx or has no #EXTINF line is skipped, and
                // the next one is tried.
                val r = runCatching { req("GET", cu, timeoutMs = 8000) }.getOrNull() ?: continue
                if (!r.ok) continue
                val body = r.cache
                if (!body.contains("#EXTINF")) continue
                var pendName = ""; var pendLogo = ""
                for (ln in body.lineSequence()) {
                    val s = ln.trim()
                    when {
                        s.startsWith("#EXTINF") -> {
                            pendName = s.substringAfterLast(',').trim()
                            // The name is the text after the last comma of the #EXTINF line; the
                            // logo comes from its tvg-logo attribute, or is empty.
                            pendLogo = Regex("""tvg-logo="([^"]*)"""").find(s)?.groupValues?.get(1) ?: ""
                        }
                        // A stream line counts only after an #EXTINF name and clears it, so each
                        // #EXTINF gives at most one entry; relative paths are joined to the root.
                        s.isNotEmpty() && !s.startsWith("#") && pendName.isNotEmpty() -> {
                            // Stored as [name, url, logo, server name]; liveNow turns these into
                            // channels grouped under the server name.
                            out.put(JSONArray().put(pendName).put(if (s.startsWith("http")) s else "$root/${s.trimStart('/')}").put(pendLogo).put(gName))
                            pendName = ""
                        }
                    }
                }
                // The first candidate that parsed ends the search for this server.
                break
            }
        }
        // The cache is rewritten on every call, so servers that all fail leave it empty.
        c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).edit().putString("us_chsrv_cache", out.toString()).apply()
    }

    fun cleanBase(v: String): String { val s = v.trim().trimEnd('/').replace(Regex("/emby$", RegexOption.IGNORE_CASE), ""); return if (s.startsWith("http")) s else "http://$s" }

    fun devId(ctx: Context): String {
        val p = sp(ctx)
        // Made once as "bktv-" plus the first 12 characters of a random UUID and stored in us_dev,
        // so every later call and every server sees the same device id.
        return p.getString("us_dev", null) ?: ("bktv-" + UUID.randomUUID().toString().take(12)).also { p.edit().putString("us_dev", it).apply() }
    }

    /** UPnP/DLNA SOAP Browse, returns inner DIDL xml. */
    fun dlnaBrowse(ctrl: String, objectId: String): String? {
        // objectId is escaped for & and < before it goes into the SOAP body; at most 300 direct
        // children are requested from index 0.
        val soap = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:Browse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\"><ObjectID>" +
            objectId.replace("&", "&amp;").replace("<", "&lt;") +
            "</ObjectID><BrowseFlag>BrowseDirectChildren</BrowseFlag><Filter>*</Filter><StartingIndex>0</StartingIndex><RequestedCount>300</RequestedCount><SortCriteria></SortCriteria></u:Browse></s:Body></s:Envelope>"
        val r = req("POST", ctrl,
            mapOf("Content-Type" to "text/xml; charset=\"utf-8\"", "SOAPACTION" to "\"urn:schemas-upnp-org:service:ContentDirectory:1#Browse\""), soap, 10000)
        if (!r.ok) return null
        // The DIDL text comes escaped inside <Result>, so xml() unescapes it into markup the
        // caller can match; no <Result> gives null.
        val raw = Regex("<Result>(.*?)</Result>", RegexOption.DOT_MATCHES_ALL).find(r.cache)?.groupValues?.get(1) ?: return null
        return xml(raw)
    }

    /** Removes the saved DVR, Tablo and NPVR settings together with their caches. */
    fun dvrClear(c: Context) {
        // All six keys go in one edit, so the settings and their caches are cleared together.
        c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).edit()
            .remove("us_dvr").remove("us_dvr_cache").remove("us_tablo").remove("us_tablo_cache").remove("us_npvr").remove("us_npvr_cache").apply()
    }

    /**
     * User-configured sources: DVR playlists, news feeds, Emby and Funkwhale libraries, and the
     * saved channel list in user_sources.json.
     */

    fun dvrFetch(c: Context) {
        // Rebuilds us_dvr_cache from every saved DVR playlist, keeping at most 1500 entries per
        // playlist.
        val list = ArrayList<Pair<String, String>>()
        for ((_, url) in pairs(c, "us_dvr")) {
            try {
                val r = req("GET", url, mapOf("Accept" to "*/*"), timeoutMs = 8000)
                // A non-2xx answer only adds nothing for that playlist.
                if (r.ok) list.addAll(m3u(r.cache).take(1500))
            } catch (e: Throwable) {
                Log.i("BooKooSrc", "dvr $url: $e")
                // A request that throws ends the call before saving, so the previous us_dvr_cache
                // stays as it was.
                return
            }
        }
        savePairs(c, "us_dvr_cache", list)
    }

    /**
     * Value for the X-Emby-Authorization header, carrying the stable devId.
     */
    fun embyAuth(context: Context): String =
        "MediaBrowser Client=\"RenlaTor\", Device=\"Android\", DeviceId=\"${devId(context)}\", Version=\"1.0\""

    // Items of an Emby user library; entries without an id or shorter than a minute are skipped.
    fun embyLoadItems(base: String, prefix: String, userId: String, headers: Map<String, String>, deviceId: String, token: String, query: String): List<Meta> {
        // The Fields list asks for everything Meta needs: runtime, year, genres, dates and
        // studios.
        val r = req("GET", "$base$prefix/Users/$userId/Items?$query&Fields=Overview,RunTimeTicks,ProductionYear,Genres,DateCreated,PremiereDate,Studios", headers)
        val arr = if (r.ok) JSONObject(r.cache).optJSONArray("Items") else null
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.getJSONObject(i)
            val id = o.optString("Id")
            // RunTimeTicks are 100 ns units
            val secs = (o.optLong("RunTimeTicks") / 10000000L).toInt()
            if (id.isBlank() || secs < 60) return@mapNotNull null
            val genres = o.optJSONArray("Genres")
            val year = o.optInt("ProductionYear")
            // {MS} and {TICKS} stay as literal placeholders here; after "#pbi=" comes the item's
            // PlaybackInfo URL with the same start-ticks placeholder.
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
            // premiere keeps only MM-DD: "2019-06-14T00:00" becomes "06-14", the form
            // smartChannels matches for This Week in History.
            Meta(item, genreList, year, o.optString("DateCreated"), o.optString("Type") == "Movie", emptyList(),
                o.optJSONObject("UserData")?.optBoolean("Played") == true,
                o.optString("PremiereDate").take(10).drop(5), studios)
        }
    }

    /**
     * Each key and value is URL-encoded on its own and joined as k=v pairs with &; URLEncoder
     * turns spaces into +.
     */
    fun form(vararg pairs: Pair<String, String>): String =
        pairs.joinToString("&") { (k, v) -> URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8") }

    // Playable Funkwhale tracks of at least 30 seconds, in the given ordering.
    fun funkLoadTracks(base: String, ordering: String): List<RetroItem> {
        // At most 150 playable tracks in one request; any non-2xx answer gives no items.
        val r = req("GET", "$base/api/v1/tracks/?playable=true&ordering=$ordering&page_size=150", timeoutMs = 15000)
        if (!r.ok) return emptyList()
        val arr = JSONObject(r.cache).optJSONArray("results") ?: return emptyList()
        return (0 until arr.length()).map { arr.getJSONObject(it) }.mapNotNull { o ->
            var url = o.optString("listen_url")
            if (url.isBlank()) return@mapNotNull null
            // The length comes from the first upload; a track without uploads counts as 0 and is
            // dropped with those under 30 s.
            val dur = o.optJSONArray("uploads")?.optJSONObject(0)?.optInt("duration") ?: 0
            if (dur < 30) return@mapNotNull null
            // The uuid is preferred as id, the numeric id is used when it is blank.
            val uid = o.optString("uuid").ifBlank { o.optString("id") }
            // Relative listen and cover URLs are joined to base.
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
        // A feed that fails or throws gives no lines and never stops the others.
        val out = ArrayList<String>()
        for ((name, url) in pairs(c, "us_news")) {
            val lines: List<String> = try {
                val r = req("GET", url, mapOf("Accept" to "application/rss+xml, application/xml, text/xml, */*",
                    "User-Agent" to "RenlaTor/1.0"))
                if (r.ok) {
                    // Splits on each <item or <entry opening, drops the text before the first, and
                    // takes the title of at most six parts with CDATA, entities and inner tags
                    // removed.
                    r.cache.split(Regex("<(item|entry)[ >]")).drop(1).take(6).mapNotNull { part ->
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
        // Example: "1:02:03.500" drops the fraction and folds 1, 2, 3 into 3723 s; "1:xx:03" skips
        // the non-number and gives 63.
        if (s.isNullOrBlank()) return 0
        return s.substringBefore('.').split(':').mapNotNull { it.toIntOrNull() }.fold(0) { acc, n -> acc * 60 + n }
    }

    fun init(context: Context) {
        // Locked: live is emptied, shown channels are cleared through apply(emptyList()), and
        // inited is reset so a later unlock loads again.
        val unlocked = Pro.unlocked(context)
        if (!unlocked) {
            live = emptyList()
            if (channels.isNotEmpty()) apply(emptyList())
            inited = false
            return
        }
        // Unlocked, the load runs only once until something resets inited.
        if (inited) return
        inited = true
        live = try { liveNow(context) } catch (t: Throwable) { emptyList() }
        meta(context)
        var list: List<UCh> = emptyList()
        try {
            // user_sources.json is the file refreshNow writes; its rows are read back here.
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
                            // Each row is [id, file, title, show, year, seconds, src, desc, kind]
                            // in the order refreshNow writes; blank strings become null and an
                            // empty kind falls back to "u".
                            RetroItem(kindTag.ifEmpty { "u" }[0], r.getString(0),
                                r.getString(1), r.getString(2), r.getString(3).ifBlank { null },
                                r.getString(4).ifBlank { null }, r.getInt(5),
                                r.getString(6).ifBlank { null }, r.getString(7).ifBlank { null }) }))
                }
                list = out
            }
        } catch (t: Throwable) { Log.i("BooKooSrc", "read: $t") }
        // apply runs only when there is something to show.
        if (list.isNotEmpty() || live.isNotEmpty()) apply(list)
    }
    // User-added sources (Kodi library, streams, local files, M3U), parsed into the normal retro items and channels.
    fun kodiLoadMetas(base: String, j: JSONArray?, tv: Boolean): List<Meta> {
        // Turns Kodi library entries into Metas; tv is stored as Meta.movie and picks "premiered"
        // when true, "firstaired" when false, and the caller passes true for movies.
        if (j == null) return emptyList()
        val out = ArrayList<Meta>()
        for (i in 0 until j.length()) {
            val it = j.getJSONObject(i)
            val file = it.optString("file")
            val d = it.optInt("runtime")
            if (file.isBlank() || d < 60 || file.startsWith("plugin://")) continue
            val gArr = it.optJSONArray("genre")
            val year = it.optInt("year")
            val id = "kodi" + file.hashCode()
            // The path is URL-encoded with spaces as %20 and served under base/vfs/; the id is
            // "kodi" plus the path's hash.
            val enc = URLEncoder.encode(file, "UTF-8").replace("+", "%20")
            val src = "$base/vfs/$enc"
            val show = it.optString("showtitle").ifBlank { null }
            val item = RetroItem('u', id, src, it.optString("title").ifBlank { "Untitled" }, show, if (year > 0) year.toString() else null, d, null, it.optString("plot").ifBlank { null })
            val g = if (gArr == null) emptyList() else (0 until gArr.length()).map { gArr.optString(it) }.filter { it.isNotBlank() }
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
        // At most 300 picked URIs are looked at per call and the saved list stops growing at 500;
        // a URI already saved is skipped.
        val list = locals(c).toMutableList()
        for (u in uris.take(300)) {
            if (list.size >= 500) break
            if (list.any { it.second == u.toString() }) continue
            // The persistable read grant keeps access across restarts; a failure to take it is
            // ignored so the length probe still runs.
            runCatching { c.contentResolver.takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            runCatching {
                var name = u.lastPathSegment ?: "Video"
                c.contentResolver.query(u, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { cur -> if (cur.moveToFirst()) name = cur.getString(0) ?: name }
                var ms = 0L
                val r = MediaMetadataRetriever()
                try { r.setDataSource(c, u); ms = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L }
                finally { runCatching { r.release() } }
                // Only files of at least 60000 ms are kept, named without extension and cut to 120
                // characters, with the length in whole seconds.
                if (ms >= 60_000) list.add(Triple(name.substringBeforeLast('.').take(120), u.toString(), (ms / 1000).toInt()))
            }.onFailure { Log.i("BooKooSrc", "local $u: $it") }
        }
        val a = JSONArray()
        list.forEach { a.put(org.json.JSONObject().put("n", it.first).put("u", it.second).put("d", it.third)) }
        // The whole list, old and new entries, is written back under us_local.
        c.getSharedPreferences("bookoo_free", 0).edit().putString("us_local", a.toString()).apply()
    }

    fun locals(c: Context): List<Triple<String, String, Int>> =
        runCatching {
            // Missing or malformed data gives []; an entry without d gets 0 seconds.
            JSONArray(c.getSharedPreferences("bookoo_free", 0).getString("us_local", "[]"))
                .let { a -> (0 until a.length()).map { a.getJSONObject(it) }.map { Triple(it.getString("n"), it.getString("u"), it.optInt("d")) } }
        }.getOrDefault(emptyList())

    // Minimal M3U parse → (name, url) pairs.
    fun m3u(text: String): List<Pair<String, String>> {
        val out = ArrayList<Pair<String, String>>(); var name: String? = null
        for (raw in text.lineSequence()) {
            val l = raw.trim()
            if (l.startsWith("#EXTINF", true)) name = l.substringAfterLast(',', l).trim().ifBlank { null }
            else if (l.isNotEmpty() && !l.startsWith("#")) {
                if (l.startsWith("http")) out.add((name ?: "Channel ${out.size + 1}") to l)
                name = null
            }
        }
        return out
    }

    /**
     * Lower-case hex MD5 of the string's bytes in the platform's default charset.
     */
    fun md5(s: String): String = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    // Number and logo of each user mix, keyed by its "umix" id.
    fun meta(context: Context) {
        // Keyed "umix" plus the mix id, the same key mixLoad gives the mix's channel.
        mixMeta = mixes(context).associate { "umix" + it.id to (it.num to it.logo) }
    }

    /**
     * User-configured channel sources: saved mixes, Subsonic-API songs and
     * Plex library items.
     */

    /**
     * Builds one "My Channels" channel per saved [Mix] from the [eps]
     * candidates: restricted to the mix's [Mix.src] sources and, if any are
     * picked, to its [Mix.shows]; items of favorite shows ([Mix.fav]) are
     * added once more. [Mix.order] then decides the order: "order" keeps it,
     * "rr" round-robins by show, anything else is a shuffle seeded by the
     * mix id. At most 3000 items per channel; the channel id is
     * "umix<mix.id>". A mix without candidates yields no channel.
     */
    fun mixLoad(c: Context, eps: List<UCh>): ArrayList<UCh> {
        // Channels are made in the order mixes() returns the saved mixes.
        val out = ArrayList<UCh>()
        for (m in mixes(c)) {
            val allowed = pool(m.src, eps)  // restrict to the mix's sources
            var base = if (m.shows.isEmpty()) allowed else allowed.filter { it.show in m.shows }
            if (base.isEmpty()) continue
            val favs = base.filter { it.show != null && it.show in m.fav }
            // Example: base [A1, B1, A2] with fav [A] gives [A1, B1, A2, A1, A2].
            val prioritized = base + favs    // favorite shows' items count twice
            base = when (m.order) {
                "order" -> prioritized
                "rr" -> {
                    // round-robin by show (or title when there is none),
                    // shows taken in first-seen order
                    val keys = LinkedHashMap<String, MutableList<RetroItem>>()
                    for (it in prioritized) keys.getOrPut(it.show ?: it.title) { mutableListOf() }.add(it)
                    val lanes = keys.values.map { it.toMutableList() }.toMutableList()
                    val rr = mutableListOf<RetroItem>()
                    // Each pass takes the head of every lane in turn and drops emptied lanes:
                    // lanes [a1, a2] and [b1] give a1, b1, a2.
                    while (lanes.isNotEmpty()) {
                        val it = lanes.iterator()
                        while (it.hasNext()) { val l = it.next(); rr.add(l.removeAt(0)); if (l.isEmpty()) it.remove() }
                    }
                    rr
                }
                else -> prioritized.shuffled(Random(m.id.hashCode().toLong()))
            }
            out.add(UCh("umix${m.id}", m.name, "My Channels", base.take(3000)))
        }
        return out
    }

    /** Saves the full mix set and sets [force]. */
    fun mixWrite(c: Context, mixes: List<Mix>) {
        val a = JSONArray()
        for (m in mixes) {
            a.put(JSONObject()
                .put("id", m.id).put("name", m.name)
                .put("src", JSONArray(m.src)).put("shows", JSONArray(m.shows))
                .put("fav", JSONArray(m.fav))
                .put("order", m.order).put("num", m.num).put("logo", m.logo))
        }
        sp(c).edit().putString("us_mix", a.toString()).apply()
        // force makes the next refreshNow apply and save even when the channel signatures match.
        force = true
    }

    /** The saved mixes; [] when none are saved or the data is malformed. */
    fun mixes(c: Context): List<Mix> {
        // A mix without order gets "shuffle", without num 0 and without logo "".
        return runCatching {
            val a = JSONArray(c.getSharedPreferences("bookoo_free", 0).getString("us_mix", "[]"))
            (0 until a.length()).map { a.getJSONObject(it) }.map {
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
        // getName already carries its own query, such as "getRandomSongs?size=150", so auth is
        // appended with &.
        val r = req("GET", "$base/rest/$getName&$auth", timeoutMs = 15000)
        if (!r.ok) return emptyList()
        val root = JSONObject(r.body).optJSONObject("subsonic-response")
            ?.optJSONObject(rootKey)?.optJSONArray("song") ?: return emptyList()
        return (0 until root.length()).map { root.getJSONObject(it) }.filter { it.optInt("duration") >= 30 }.map { s ->
            val sid = s.optString("id")
            // The id is "nv" plus the song id; stream and cover URLs carry the same auth, the
            // cover at size 300.
            RetroItem('u', "nv$sid", "$base/rest/stream?id=${URLEncoder.encode(sid, "UTF-8")}&$auth",
                title = s.optString("title").ifBlank { "Song" },
                show = s.optString("artist").takeIf { it.isNotBlank() },
                year = s.optInt("year").let { if (it <= 0) null else "$it" },
                durSec = s.optInt("duration"),
                src = s.optString("coverArt").takeIf { it.isNotBlank() }
                    ?.let { "$base/rest/getCoverArt?id=${URLEncoder.encode(it, "UTF-8")}&size=300&$auth" },
                desc = s.optString("album").takeIf { it.isNotBlank() })
        }
    }

    /** The JSON object saved under [k]; null when missing or malformed. */
    internal fun obj(c: Context, k: String): JSONObject? =
        runCatching { sp(c).getString(k, null)?.let(::JSONObject) }.getOrNull()

    /** The ("n", "u") pairs saved under [k]; [] when missing or malformed. */
    fun pairs(c: Context, k: String): List<Pair<String, String>> = runCatching {
        // One entry missing n or u makes the whole list [] rather than being skipped.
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
        // Any non-2xx answer or a reply without MediaContainer.Metadata gives no items.
        val r = req("GET", "$url$key", hdr)
        val md = (if (r.ok) JSONObject(r.body).optJSONObject("MediaContainer")?.optJSONArray("Metadata") else null) ?: return emptyList()
        return (0 until md.length()).mapNotNull { i ->
            val o = md.getJSONObject(i)
            val rk = o.optString("ratingKey")
            // Plex durations are in milliseconds; they are cut to whole seconds.
            val dur = (o.optLong("duration") / 1000).toInt()
            if (rk.isBlank() || dur < 60) return@mapNotNull null   // skip items without a key or under a minute
            val genres = o.optJSONArray("Genre"); val year = o.optInt("year")
            // The id is "p" plus ratingKey; the stream is an HLS transcode capped at 1280x720, and
            // {OFF} stays a literal placeholder.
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
                year = year.let { if (it <= 0) null else "$it" },
                durSec = dur,
                src = o.optString("thumb").takeIf { it.isNotBlank() }?.let { "$url$it?X-Plex-Token=$token" },
                desc = o.optString("summary").takeIf { it.isNotBlank() })
            Meta(item,
                genres = if (genres == null) emptyList() else
                    (0 until genres.length()).mapNotNull { genres.optJSONObject(it)?.optString("tag")?.takeIf(String::isNotBlank) },
                year = year, added = o.optLong("addedAt").let { if (it <= 0) null else it }?.toString()?.padStart(12) ?: "",
                movie = o.optString("type") == "movie",
                people = listOf("Director" to 1, "Role" to 4).flatMap { (role, take) ->
                    val arr = o.optJSONArray(role) ?: return@flatMap emptyList()
                    (0 until minOf(take, arr.length()))
                        .mapNotNull { arr.optJSONObject(it)?.optString("tag")?.takeIf(String::isNotBlank) }
                },
                played = o.optInt("viewCount") > 0,
                premiere = o.optString("originallyAvailableAt").take(10).drop(5),
                studios = o.optString("studio").takeIf { it.isNotBlank() }?.let { listOf(it) } ?: emptyList())
        }
    }
    // ── User IPTV / Emby / NAS sources & playlist merging ──
    //
    // A user channel carries ordinary RetroItems, so its items merge into the
    // same lists as the bundled lineups' programmes.

    // ── Pool: lineup programmes + user channel items by key ──
    // k = "o:<name>" pulls a lineup's programmes; any other k pulls the items
    // of the user channel with that key. Duplicates (same kind, id and file)
    // are dropped, the first one wins.
    fun pool(keys: List<String>, userChannels: List<UCh>): ArrayList<RetroItem> {
        val out = ArrayList<RetroItem>()
        for (k in keys) when {
            k.startsWith("o:") -> (Retro.lineups[k.drop(2)])?.programmes?.let { out.addAll(it) }
            else -> userChannels.firstOrNull { it.key == k }?.items?.let { out.addAll(it) }
        }
        // The returned list keeps the order of keys and the order within each source.
        return ArrayList(out.distinctBy { it.kind + it.id + (it.file ?: "") })
    }

    // ── Background refresh on its own thread ──
    fun refresh(c: Context) {
            // Runs on the application context so no activity is held by the thread.
            val app = c.applicationContext
            Thread(Runnable {
                // us_enabled off skips the whole refresh.
                if (!sp(app).getBoolean("us_enabled", true)) return@Runnable
                try {
                    // Only a refresh with no warning and at least one channel stores the loaded
                    // keys, comma-joined, in us_merge_keys; any exception is swallowed.
                    val (_, keys, ok) = resolve(app)
                    if (ok && keys.isNotEmpty()) sp(app).edit()
                        .putString("us_merge_keys", keys.joinToString(",")).apply()
                } catch (_: Throwable) {}
            }, "bk-userSources").start()
        }

    // Runs `run` on the executor; when it throws, `apply` gives the channels instead and a failure
    // is reported under `tag` (none when tag is null).
    @Suppress("UNCHECKED_CAST")
    fun refreshNowJob(exec: ExecutorService, tag: String?, run: () -> List<UCh>, apply: () -> List<UCh>): Future<Pair<List<UCh>, String?>> =
            exec.submit(GuardedLoad(run, tag, apply)) as Future<Pair<List<UCh>, String?>>

    // ── Shared HTTP call: returns the status code and the body text ("" if none) ──
    fun req(method: String, url: String,
                                headers: Map<String, String>? = emptyMap(),
                                body: String? = null, timeoutMs: Int = 12000): Resp {
            // Every request first sets Accept to application/json; a caller header with the same
            // name replaces it.
            var conn: HttpURLConnection? = null
            try {
                conn = URL(url).openConnection() as HttpURLConnection
                // The read timeout stays at 25 s whatever timeoutMs is.
                conn.connectTimeout = timeoutMs; conn.readTimeout = 25000
                conn.requestMethod = method
                conn.setRequestProperty("Accept", "application/json")
                for ((k, v) in headers.orEmpty()) conn.setRequestProperty(k, v)
                // A body turns on output and is sent as UTF-8 before the response code is read.
                if (body != null) { conn.doOutput = true
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) } }
                val code = conn.responseCode
                // 2xx answers read the input stream, others the error stream, which may be null
                // and then gives "".
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                return Resp(code, stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "")
            } finally { conn?.disconnect() }
        }

    // ── Small parse/persist helpers ──
    fun saveEmby(c: Context, base: String, uid: String, tok: String, name: String, key: String) {
        // Stored as a JSON object {base, userId, token, name} under key; loader 18 and 19 read the
        // same fields back.
        sp(c).edit().putString(key, org.json.JSONObject()
            .put("base", base).put("userId", uid).put("token", tok).put("name", name).toString()).apply()
    }

    /**
     * Written as [{n, u}] objects, the form pairs() reads.
     */
    fun savePairs(c: Context, key: String, list: List<Pair<String, String>>) {
        val a = org.json.JSONArray()
        for ((n, u) in list) a.put(org.json.JSONObject().put("n", n).put("u", u))
        sp(c).edit().putString(key, a.toString()).apply()
    }

    /**
     * Written as [{n, u, d}] under us_smb_files, the form smbFiles() reads.
     */
    fun saveSmb(c: Context, list: ArrayList<Triple<String, String, Int>>) {
        val a = org.json.JSONArray()
        for ((n, p, d) in list) a.put(org.json.JSONObject().put("n", n).put("u", p).put("d", d))
        sp(c).edit().putString("us_smb_files", a.toString()).apply()
    }

    // "1:23:45" → seconds (0 on garbage)
    fun secs(s: String): Int {
        // Examples: "1:23:45" gives 5025, "12:30" gives 750, "90.5" gives 90. Parts that are not
        // numbers are dropped before counting, so "1:x:30" reads as two parts and gives 90.
        val p = s.trim().split(':').mapNotNull { it.trim().toDoubleOrNull() }
        return when (p.size) {
            3 -> (p[0] * 3600 + p[1] * 60 + p[2]).toInt()
            2 -> (p[0] * 60 + p[1]).toInt()
            1 -> p[0].toInt()
            else -> 0
        }
    }

    // ── Lineup share ──
    // The SHARE_KEYS values present, as URL-safe base64 JSON behind "BKL1-".
    fun shareCode(c: Context): String = "BKL1-" + android.util.Base64.encodeToString(
            org.json.JSONObject().also { o ->
                for (k in SHARE_KEYS) c.getSharedPreferences("bookoo_free", 0).getString(k, null)?.let { o.put(k, it) }
            }.toString().toByteArray(Charsets.UTF_8),
            android.util.Base64.NO_WRAP or android.util.Base64.URL_SAFE)

    // Returns null on success, else the reason. Values are shape-checked
    // before persisting: a code is untrusted input.
    fun shareImport(c: Context, code: String): String? {
        return runCatching {
            // The prefix is optional; the rest must be URL-safe base64 of a JSON object.
            val clean = code.trim().removePrefix("BKL1-")
            val o = org.json.JSONObject(String(
                    android.util.Base64.decode(clean, android.util.Base64.URL_SAFE),
                    Charsets.UTF_8))
            val ed = c.getSharedPreferences("bookoo_free", 0).edit()
            var n = 0
            for (k in SHARE_KEYS) {
                if (!o.has(k)) continue
                val v = o.getString(k)
                // us_ads must be 3 to 120 word characters, dots or dashes; every other key must
                // hold a JSON array of at most 40 objects. Values that fail are skipped silently,
                // and only a code with no accepted key at all reports a problem.
                val ok = if (k == "us_ads") Regex("[\\w.\\-]{3,120}").matches(v)
                         else (org.json.JSONArray(v).let { a ->
                                 a.length() <= 40 && (0 until a.length())
                                         .all { a.get(it) is org.json.JSONObject } })
                if (ok) { ed.putString(k, v); n++ }
            }
            // Accepted keys go into one edit; a malformed code fails before apply and writes
            // nothing.
            ed.apply()
            if (n == 0) "That code has nothing in it" else null
        }.getOrElse { "That isn't a RenlaTor lineup code" }
    }
    @JvmStatic
    fun smartChannels(context: Context, kind: String, label: String, category: String, metas: ArrayList<Meta>): List<UCh> {
        val pool = vodKeep(context, metas)
        // Titles are filtered through vodKeep first; with us_smart off or fewer than 20 titles
        // left, no channels are made.
        if (!smartOn(context) || pool.size < 20) return emptyList()
        val out = ArrayList<UCh>()
        val cal = java.util.Calendar.getInstance()
        val hour = cal.get(java.util.Calendar.HOUR_OF_DAY)
        val month = cal.get(java.util.Calendar.MONTH) + 1
        val day = cal.get(java.util.Calendar.DAY_OF_MONTH)
        // The seed changes once a day: day 45 of 2024 gives 809645. It drives every shuffle and
        // pick below, so the channels stay put through the day.
        val seed = cal.get(java.util.Calendar.YEAR) * 400L + cal.get(java.util.Calendar.DAY_OF_YEAR)
        // 1) Time of day
        val (partOfDay, partOfDayPicks) = when (hour) {
            in 5..10 -> "Morning" to pool.filter { genreMatches(it,"Family","Animation","Comedy","Kids","Children") }
            in 11..16 -> "Afternoon" to pool.filter { genreMatches(it,"Drama","Adventure","Western","Romance","Documentary") }
            in 17..22 -> "Prime Time" to pool.filter { genreMatches(it,"Action","Drama","Crime","Comedy","Sci") }
            else -> "Late Night" to pool.filter { genreMatches(it,"Horror","Thriller","Sci","Mystery","Crime") }
        }
        // Hours 5–10 are Morning, 11–16 Afternoon, 17–22 Prime Time and the rest Late Night; genre
        // tags match as case-insensitive substrings.
        addSmartChannel(out, kind, category, seed, "tod", "$label $partOfDay", partOfDayPicks)
        // 2) Holiday - one at a time
        when {
            // Only the first matching date rule adds a holiday channel.
            month == 10 -> addSmartChannel(out, kind, category, seed, "hol", "$label Halloween", pool.filter { genreMatches(it,"Horror") || matchesKeyword(it, "halloween|haunt|ghost|vampire|zombie|witch|monster") })
            month == 11 && day in 15..30 -> addSmartChannel(out, kind, category, seed, "hol", "$label Thanksgiving", pool.filter { matchesKeyword(it, "thanksgiving|turkey|pilgrim") || genreMatches(it, "Family") })
            month == 12 -> addSmartChannel(out, kind, category, seed, "hol", "$label Christmas", pool.filter { matchesKeyword(it, "christmas|santa|xmas|holiday|grinch|snowman|scrooge|reindeer|\\belf\\b") })
            month == 2 && day <= 14 -> addSmartChannel(out, kind, category, seed, "hol", "$label Valentine's", pool.filter { genreMatches(it,"Romance") })
            month == 7 && day <= 7 -> addSmartChannel(out, kind, category, seed, "hol", "$label Fourth of July", pool.filter { matchesKeyword(it,"america|independence|patriot|president|liberty") || genreMatches(it,"War","History") })
        }
        // 3) Binge Marathons - a different series each day
        run {
            val eps = pool.filter { !it.movie && it.item.show != null }
            // Shows with at least 10 episodes, sorted by name so the seed picks the same series
            // all day; seed modulo the count chooses one, with no minimum size.
            val groups = eps.groupBy { it.item.show ?: "" }.filter { it.value.size >= 10 }.toSortedMap()
            if (groups.isNotEmpty()) {
                val g = groups.entries.elementAt((seed % groups.size).toInt())
                addSmartChannel(out, kind, category, seed, "mara", "Marathon: ${g.key}", g.value, min = 0)
            }
        }
        // 3a2) This Week in History - items premiering within three days of today's MM-DD (any year)
        run {
            // MM-DD strings for today and three days either side, built by calendar arithmetic so
            // month and year ends work.
            val days = (-3..3).map {
                val c = cal.clone() as java.util.Calendar; c.add(java.util.Calendar.DAY_OF_YEAR, it)
                String.format(Locale.US, "%02d-%02d", c.get(java.util.Calendar.MONTH) + 1, c.get(java.util.Calendar.DAY_OF_MONTH))
            }.toSet()
            // Needs at least 4 titles whose premiere, in MM-DD form, falls in that week.
            addSmartChannel(out, kind, category, seed, "otd", "$label This Week in History", pool.filter { it.premiere in days }, 4)
        }
        // 3b) Unwatched - only if something has actually been played
        if (pool.any { it.played }) addSmartChannel(out, kind, category, seed, "unw", "$label Unwatched", pool.filter { !it.played })
        // 3c) Double Feature - same genre, paired back to back
        run {
            // Movies are grouped by their first genre, shuffled, cut into pairs with any odd one
            // dropped, and the pairs then shuffled.
            val twoUp = pool.filter { it.movie && it.genres.isNotEmpty() }.groupBy { it.genres.first() }.values
                .flatMap { it.shuffled(Random(seed)).chunked(2).filter { p -> p.size == 2 } }.shuffled(Random(seed))
            addSmartChannel(out, kind, category, seed, "dbl", "$label Double Feature", twoUp.flatten(), min = 0)
        }
        // 4) Short stuff / 5) mood picks
        addSmartChannel(out, kind, category, seed, "short", "$label Short Stuff", pool.filter { it.item.durSec < 1200 })
        addSmartChannel(out, kind, category, seed, "m1", "$label Feel-Good", pool.filter { genreMatches(it,"Comedy","Family","Animation","Romance","Music") })
        addSmartChannel(out, kind, category, seed, "m2", "$label Edge of Your Seat", pool.filter { genreMatches(it,"Thriller","Action","Crime","Mystery") })
        addSmartChannel(out, kind, category, seed, "m3", "$label Scares", pool.filter { genreMatches(it,"Horror") })
        addSmartChannel(out, kind, category, seed, "m4", "$label Thinkers", pool.filter { genreMatches(it,"Documentary","History","Biography","Drama") })
        // 5b) People channels - items grouped by credited person, top four
        run {
            // Titles are grouped by each credited person; the four people with the most titles
            // each get a channel if they reach 8.
            val pm = pool.flatMap { m -> m.people.map { it to m } }.groupBy({ it.first }, { it.second })
            for ((person, items) in pm.entries.sortedByDescending { it.value.size }.take(4))
                addSmartChannel(out, kind, category, seed, "p" + Integer.toHexString(person.hashCode()), "$label: $person", items)
        }
        // 6) Because you watched [most recent in history]
        val last = (Ideas.history(context).firstNotNullOfOrNull { k -> pool.firstOrNull { (it.item.show ?: it.item.title) == k } })
        // last is the first key in Ideas.history that matches a pool title by show, or by title
        // when there is no show.
        if (last != null) {
            val base = last.item.show ?: last.item.title
            // Each other show or title scores 2 per shared genre and 3 per shared person: two
            // genres and one person give 7. The top 80 scoring above 0 are kept; at least 8 are
            // needed, and only while fewer than 18 channels exist.
            val similar = pool.asSequence().filter { (it.item.show ?: it.item.title) != base }
                .map { it to (it.genres.count { g -> g in last.genres} * 2 + it.people.count { p -> p in last.people } * 3) }
                .filter { it.second > 0 }.sortedByDescending { it.second }.take(80).map { it.first }.toList()
            if (similar.size >= 8 && out.size < 18)
                out.add(UCh("$kind-byw", "Because you watched " + base, category, similar.shuffled(Random(seed)).map { it.item }))
        }
        // Network builder - virtual scheduled channels
        try {
            // A network plan is stored in Ideas.plans under kind-net and saved; apply then uses it
            // to pin that channel's items to their start times.
            val plan = Ideas.networkDay(seed, ArrayList(pool.map { Ideas.Cand(it.item, it.movie, it.genres) }))
            if (plan != null) {
                val (items, pl) = plan
                Ideas.plans[kind + "-net"] = pl
                Ideas.savePlans(context)
                out.add(UCh(kind + "-net", label + " Network", category, items))
            }
        } catch (e: Throwable) { android.util.Log.i("BooKooSrc", "network: $e") }
        return out
    }
    // User-configured sources (SMB share, HDHomeRun tuner, Twitch, YouTube, Internet Archive ads)
    // turned into guide channels. Settings live in the bookoo_free prefs under the "us_" prefix.


    // ── smart channels (on by default, opt-out): group collected titles into named channels
    // by topic and genre.

    @JvmStatic
    fun smartOn(c: Context): Boolean = c.getSharedPreferences("bookoo_free", 0).getBoolean("us_smart", true)

    private fun addSmartChannel(
        out: ArrayList<UCh>, tag: String, category: String, salt: Long,
        idPart: String, title: String, metas: List<Meta>, min: Int = 8, shuffle: Boolean = true
    ) {
        if (metas.size < min || out.size >= 16) return
        // A channel is made only with at least min titles, and no more are added once 16 exist.
        // Seeding with the idPart hash plus salt keeps the shuffle the same on every run for the
        // same idPart and salt.
        val ordered = if (shuffle) metas.shuffled(Random(idPart.hashCode() + salt)) else metas
        out += UCh("$tag-$idPart", title, category, ordered.map { it.item })
    }

    /**
     * Substring match, so "Sci" matches "Science Fiction".
     */
    private fun genreMatches(m: Meta, vararg tags: String): Boolean =
        m.genres.any { g -> tags.any { g.contains(it, ignoreCase = true) } }

    private fun matchesKeyword(m: Meta, kw: String): Boolean {
        // kw is a regular expression, compiled on each call and searched across title, show and
        // description.
        val re = java.util.regex.Pattern.compile(kw, java.util.regex.Pattern.CASE_INSENSITIVE or java.util.regex.Pattern.UNICODE_CASE)
        return re.matcher("${m.item.title} ${m.item.show ?: ""} ${m.item.desc ?: ""}").find()
    }

    // SMB credentials from the saved share config; a blank user signs in as guest.
    @JvmStatic
    fun smbCtx(context: Context): CIFSContext {
        val config = obj(context, "us_smb")
        val user = config?.optString("user") ?: ""
        val pass = config?.optString("pass") ?: ""
        // jcifs refuses a session the server grants as guest unless it asked as guest.
        return if (user.isBlank()) SingletonContext.getInstance().withGuestCrendentials()
        else SingletonContext.getInstance().withCredentials(NtlmPasswordAuthenticator(null, user, pass))
    }

    // Saved share files as (name, path, duration in seconds).
    @JvmStatic
    fun smbFiles(c: Context): List<Triple<String, String, Int>> = try {
        val array = JSONArray(c.getSharedPreferences("bookoo_free", 0).getString("us_smb_files", "[]"))
        (0 until array.length()).map { array.getJSONObject(it) }
            .map { Triple(it.getString("n"), it.getString("u"), it.optInt("d")) }
    } catch (e: Throwable) {
        emptyList()
    }

    // Walks the share, saves the video list, probes missing durations through the local server
    // and returns how many files run at least a minute.
    @JvmStatic
    fun smbScan(c: Context): Int {
        // Walks the share root and at most two folder levels below it, and stops once 150 videos
        // are found.
        fun walk(out: ArrayList<Pair<String, String>>, dir: SmbFile, depth: Int) {
            for (f in dir.listFiles()) {
                if (out.size >= 150) return
                if (f.isDirectory) {
                    if (depth < 2) walk(out, f, depth + 1)
                } else if (VID.matches(f.name)) {
                    out.add(Pair(f.name, f.canonicalPath))
                }
            }
        }

        // Without a saved share URL nothing is scanned and 0 is returned.
        val url = obj(c, "us_smb")?.optString("url") ?: ""
        if (url.isEmpty()) return 0
        val found = ArrayList<Pair<String, String>>()
        walk(found, SmbFile(url, smbCtx(c)), 0)
        // Durations known from the last scan are kept by path, so only new files are probed.
        val known = smbFiles(c).associate { it.second to it.third }
        // The list is saved once before probing, in found's order, with known lengths or 0; the
        // probe URL uses the same index idx.
        saveSmb(c, found.mapTo(ArrayList()) { (name, path) -> Triple(name, path, known[path] ?: 0) })
        val base = LocalServer.base(c)
        val timed = found.mapIndexedTo(ArrayList()) { idx, (name, path) ->
            var secs = known[path] ?: 0
            if (secs == 0) {
                val retriever = MediaMetadataRetriever()
                secs = try {
                    // Each unknown file is probed through the local server at base/s plus its
                    // index; a failure leaves 0.
                    retriever.setDataSource("$base/s$idx", HashMap<String, String>())
                    ((retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) / 1000).toInt()
                } catch (e: Throwable) {
                    0
                } finally {
                    try { retriever.release() } catch (e: Throwable) {}
                }
            }
            Triple(name, path, secs)
        }
        saveSmb(c, timed)
        // Only files of at least 60 s count, the same limit loader 14 uses.
        return timed.count { it.third >= 60 }
    }

    @JvmStatic
    fun smbSignOut(c: Context) {
        // Removes the share settings and its file list together.
        c.getSharedPreferences("bookoo_free", 0).edit().remove("us_smb").remove("us_smb_files").apply()
    }

    @JvmStatic
    fun sp(context: Context): SharedPreferences = context.getSharedPreferences("bookoo_free", 0)

    // Normalizes a server address: trimmed, no trailing slash, http:// when no scheme is given.
    @JvmStatic
    fun srvAddr(s: String): String {
        val addr = s.trim().trimEnd('/')
        return if (!addr.startsWith("http")) "http://$addr" else addr
    }

    @JvmStatic
    fun strs(array: JSONArray?): List<String> =
        if (array == null) emptyList()
        else (0 until array.length()).map { array.optString(it) }.filter { it.isNotEmpty() }

    @JvmStatic
    fun tunerName(c: Context): String = c.getSharedPreferences("bookoo_free", 0).getString("us_hdhr", "") ?: ""

    private fun twitchFollowed(account: JSONObject, clientId: String, token: String): Resp {
        // Lists the first 40 followed streams that are live for the account's saved uid.
        val url = "https://api.twitch.tv/helix/streams/followed?first=40&user_id=" +
            URLEncoder.encode(account.optString("uid"), "UTF-8")
        return req("GET", url, mapOf("Client-Id" to clientId, "Authorization" to "Bearer $token"))
    }

    @JvmStatic
    fun twitchName(c: Context): String = obj(c, "us_twitch")?.optString("login") ?: ""

    // Records the titles' genres, then drops titles whose genres are all switched off.
    @JvmStatic
    fun vodKeep(context: Context, list: ArrayList<Meta>): List<Meta> {
        try {
            // Genre bookkeeping failures are ignored so the filtering below still happens.
            Bkx.noteGenres(context, list.flatMap { it.genres }.toSet())
        } catch (e: Throwable) {}
        try {
            for (meta in list) {
                val title = meta.item.title
                val show = meta.item.show
                val genres = meta.genres
                if (genres.isEmpty()) continue
                Ideas.titleGenres[Ideas.key(title)] = genres
                // Each title's own entry is overwritten, while a show's genres are set only by the
                // first title seen for it.
                if (show != null) Ideas.titleGenres.putIfAbsent(Ideas.key(show), genres)
            }
        } catch (e: Throwable) {}
        val off = context.getSharedPreferences("bookoo_free", 0).getStringSet("bkx_goff", emptySet())!!
        if (off.isEmpty()) return list
        // Titles without genres are always kept: with off = {Horror}, ["Horror"] is dropped but
        // ["Horror", "Comedy"] is kept.
        return list.filter { meta -> meta.genres.isEmpty() || meta.genres.any { it !in off } }
    }

    @JvmStatic
    fun xml(s: String): String = s.replace("<![CDATA[", "").replace("]]>", "").replace("&amp;", "&")
        .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").trim()

    // Saved YouTube channels as (id, name).
    @JvmStatic
    fun ytAll(c: Context): List<Pair<String, String>> = try {
        // Entries need both id and n; one without them makes the whole list [].
        val array = JSONArray(c.getSharedPreferences("bookoo_free", 0).getString("us_yt", "[]"))
        (0 until array.length()).map { array.getJSONObject(it) }
            .map { Pair(it.getString("id"), it.getString("n")) }
    } catch (e: Throwable) {
        emptyList()
    }

    // Top Internet Archive items of the user's ad collection, one item per identifier; items
    // already cached under a unique id are handed to iaItem for reuse.
    fun adsLoad(context: Context): List<RetroItem> {
        val collection = adsName(context)
        if (collection.isEmpty()) return emptyList()
        // Only ids that occur once in the cached uads channel are reused; the rest are fetched
        // again.
        val prior: Map<String, RetroItem> = cached.firstOrNull { it.key == "uads" }?.items
            ?.groupBy { it.id }
            ?.filterValues { it.size == 1 }
            ?.mapValues { it.value[0] }
            ?: emptyMap()
        // Ad clips must run 10 to 300 s.
        return iaCollection(collection, prior, 10, 300)
    }

    /** Top items of the Internet Archive collection [collection], one item per identifier, each as
     *  [iaItem] gives it (items in [prior] reused); the collection itself as an item when the search
     *  finds none. */
    fun iaCollection(collection: String, prior: Map<String, RetroItem>, minSec: Int, maxSec: Int): List<RetroItem> {
        // Asks the search API for the 40 most downloaded movie items of the collection.
        val resp = req(
            "GET",
            "https://archive.org/advancedsearch.php?q=" +
                URLEncoder.encode("collection:$collection AND mediatype:movies", "UTF-8") +
                "&fl%5B%5D=identifier&fl%5B%5D=title&sort%5B%5D=downloads+desc&rows=40&output=json",
            timeoutMs = 10000
        )
        val docs = if (resp.ok) JSONObject(resp.cache).optJSONObject("response")?.optJSONArray("docs") else null
        val out = ArrayList<RetroItem>()
        if (docs != null && docs.length() > 0) {
            for (i in 0 until docs.length()) {
                val doc = docs.getJSONObject(i)
                try {
                    val identifier = doc.optString("identifier")
                    val title = doc.optString("title")
                    // Only the first fitting file of each identifier is kept; an item that throws
                    // is skipped.
                    out += iaItem(identifier, title.ifBlank { null }, prior, minSec, maxSec).take(1)
                } catch (e: Throwable) {}
            }
        } else {
            // When the search fails or finds nothing, the collection name itself is looked up as
            // one item and all its fitting files are returned.
            out += iaItem(collection, null, emptyMap(), minSec, maxSec)
        }
        return out
    }

    /** Personal sources the user adds (Internet Archive, Kodi, NPVR, Plex), turned into channel items. */
    /** Playable video files of one Internet Archive item whose length lies in [minSec, maxSec];
     *  an item already kept for this id is returned as is. */
    fun iaItem(
        id: String,
        title: String?,
        prevKept: Map<String, RetroItem>,
        minSec: Int,
        maxSec: Int,
        ): List<RetroItem> {
        // A prevKept hit returns without any network call.
        prevKept[id]?.let { return listOf(it) }
        val meta = req("GET", "https://archive.org/metadata/$id", timeoutMs = 8000)
        if (!meta.ok) return emptyList()
        val jo = JSONObject(meta.cache)
        val filesArr = jo.optJSONArray("files") ?: return emptyList()
        val md = jo.optJSONObject("metadata")
        val all = (0 until filesArr.length()).map { filesArr.getJSONObject(it) }
        // mp4/m4v files (not the ".ia." derivatives) or anything in h.264
        val matching = all.filter {
            val nm = it.optString("name").lowercase()
            (nm.endsWith(".mp4") || nm.endsWith(".m4v")) && !nm.contains(".ia.") ||
                it.optString("format").contains("h.264", true)
        }
        // At most the first 40 matching files are looked at.
        val srcs = matching.take(40)
        return srcs.mapNotNull { f ->
            val len = secs(f.optString("length"))
            // Lengths are parsed by secs(); files outside [minSec, maxSec] or without a name are
            // dropped.
            if (len < minSec || len > maxSec) return@mapNotNull null
            val name = f.optString("name")
            if (name.isBlank()) return@mapNotNull null
            // Several files: each file's own title or its name without extension, with the item
            // title as show. One file: the given title, else the item's metadata title, else the
            // id.
            val t = when {
                matching.size > 1 -> f.optString("title").ifBlank {
                    name.substringBeforeLast('.', missingDelimiterValue = name)
                }
                title != null -> title
                    else -> md?.optString("title").orEmpty().ifBlank { id }
            }
            val show = if (matching.size > 1) title ?: md?.optString("title") else null
            val year = md?.optString("year")?.takeIf { it.length == 4 }
            // kind 'a' carries the identifier as id and the file name in the file slot.
            RetroItem('a', id, name, t, show, year, len, null, null)
        }
    }

    /** Kodi JSON-RPC call; returns the "result" object, or null when the request fails. */
    fun kodiRpc(host: String, auth: String, method: String, params: JSONObject): JSONObject? {
        // Authorization is sent only when auth is not empty.
        val headers = hashMapOf("Content-Type" to "application/json")
        if (auth.isNotEmpty()) headers["Authorization"] = auth
        // A JSON-RPC 2.0 request with id 1, posted to host/jsonrpc.
        val body = JSONObject().put("jsonrpc", "2.0").put("id", 1)
            .put("method", method).put("params", params).toString()
        val r = req("POST", "$host/jsonrpc", headers, body)
        return if (r.ok) JSONObject(r.cache).optJSONObject("result") else null
    }

    /** NPVR: session login via the md5-salt handshake;
     *  returns (host, sid) for building per-session stream urls. */
    fun npvrSid(context: Context): Pair<String, String>? {
        // Two steps: session.initiate gives a sid and salt, then session.login sends md5(":" +
        // md5(pin) + ":" + salt) with that sid. Any failed request, blank sid or answer containing
        // "fail" gives null.
        val npvr = obj(context, "us_npvr") ?: return null
        val host = npvr.optString("host")
        val base = "http://$host/service?format=json"
        val mini = req("GET", "$base&method=session.initiate&ver=1.0&device=renlator",
            timeoutMs = 6000)
        if (!mini.ok) return null
        val session = JSONObject(mini.cache)
        val chal = session.optString("sid")
        val salt = session.optString("salt")
        if (chal.isBlank()) return null
        val loginUrl = "$base&method=session.login&sid=$chal&md5=" +
            md5(":" + md5(npvr.optString("pin")) + ":" + salt)
        val login = req("GET", loginUrl, timeoutMs = 6000)
        if (!login.ok || login.cache.contains("\"fail\"", true)) return null
        return host to chal
    }

    /** Plex free content: caches the linear lineup channels and builds movie channels
     *  from the VOD hubs. A blank token clears the lineup cache. */
    fun plexFree(context: Context, token: String): List<UCh> {
        // A blank token removes us_pfl_cache and loads no movie channels.
        if (token.isBlank()) {
                  sp(context).edit().remove("us_pfl_cache").apply(); return emptyList() }
        // Requests send the Plex client headers with the token and ask for JSON.
        val hdrs = plexHdr(context, token) + ("Accept" to "application/json")
        // q carries the client id and token, appended to every stream URL built below.
        val q = "X-Plex-Product=RenlaTor&X-Plex-Client-Identifier=" +
            URLEncoder.encode(devId(context), "UTF-8") + "&X-Plex-Token=" + URLEncoder.encode(token, "UTF-8")
        // Lineup channels without DRM, not hidden and in English, cached as [title, url, thumb, slug or id].
        req("GET", "https://epg.provider.plex.tv/lineups/plex/channels", hdrs,
            timeoutMs = 20000).takeIf { it.ok }?.let { lr ->
                  val chans = JSONObject(lr.cache).optJSONObject("MediaContainer")
                ?.optJSONArray("Channel") ?: JSONArray()
                  // Each kept channel is stored as [title, url, thumb, slug or id]; liveNow reads
                  // this cache for Plex Live TV rows.
                  val out = JSONArray()
                  for (i in 0 until chans.length()) { val c = chans.getJSONObject(i)
                // A channel without media or part is skipped; so are DRM, hidden and non-English
                // channels and those without a part key.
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
            // live is rebuilt right away so the new cache shows; if that throws, the old live
            // stays.
            live = try { liveNow(context) } catch (e: Throwable) { live } }
        // One movie channel per VOD hub.
        val hubs = req("GET", "https://vod.provider.plex.tv/hubs", hdrs,
                 timeoutMs = 20000).let { hr ->
            if (!hr.ok) return emptyList()
            JSONObject(hr.cache).optJSONObject("MediaContainer")
                ?.optJSONArray("Hub") ?: return emptyList()
        }
        // A failed hubs request returns no channels, but the lineup cache above may already be
        // saved.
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
                    // count=60 is appended with ? or &, depending on whether the hub key already
                    // has a query.
                    val sep = if (key.contains('?')) "&" else "?"
                    val drawUrl = "https://vod.provider.plex.tv$key${sep}count=60"
                    val vr = req("GET", drawUrl, hdrs, timeoutMs = 20000)
                    if (!vr.ok) continue
                    val mc = JSONObject(vr.cache).optJSONObject("MediaContainer")
                        ?.optJSONArray("Metadata") ?: continue
                    val items = mutableListOf<RetroItem>()
                    for (m in 0 until mc.length()) {
                        val md = mc.getJSONObject(m)
                        if (md.optString("type") != "movie") continue
                        val mt = md.optJSONArray("Media")?.optJSONObject(0) ?: continue
                        val pt = mt.optJSONArray("Part")?.optJSONObject(0) ?: continue
                        val dur = (md.optLong("duration") / 1000).toInt()
                        // Only HLS, non-DRM movies of at least 60 s with a part key are kept.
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
        // Each hub with enough movies gives one channel keyed "upf" plus the last part of its key.
        return pfl }

    /** Finds the first reachable server connection of the account and saves it as "us_plex";
     *  without one, saves the free-content entry. Returns an error text, or "" when saved. */
    fun plexPickServer(context: Context, token: String): String {
        val r = req("GET", "https://plex.tv/api/v2/resources?includeHttps=1&includeRelay=1",
            plexHdr(context, token))
        // A failed resource request returns the status as the error text and saves nothing.
        if (!r.ok) return "Plex error ${r.code}"
        val srvs = JSONArray(r.cache)
        for (i in 0 until srvs.length()) {
            val s = srvs.getJSONObject(i)
            // Only resources that provide a server are tried.
            if (!s.optString("provides").contains("server")) continue
            // A server's own access token is preferred; the account token is used when it is
            // blank.
            val srvTok = s.optString("accessToken").ifBlank { token }
            val conns = s.optJSONArray("connections") ?: continue
            // Sorting puts local connections before remote ones and, within each, relay
            // connections first.
            val sorted = (0 until conns.length()).map { conns.getJSONObject(it) }
                .sortedWith(compareBy({ !it.optBoolean("local") }, { !it.optBoolean("relay") }))
            for (c in sorted.map { it.optString("uri") }) {
                if (!c.startsWith("http")) continue
                try {
                    // The first connection whose /identity answers 2xx within a 5 s connect
                    // timeout is saved and ends the search.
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
        // Without a reachable server, a blank uri and token are saved with the account token, so
        // loader 20 loads only the free Plex content.
        context.getSharedPreferences("bookoo_free", 0).edit().putString("us_plex",
            JSONObject().put("uri", "").put("token", "").put("acct", token)
                .put("name", "Plex (free TV & movies)").toString()).apply()
        return ""
    }

    private fun signature(ch: UCh): String {
        // key and item count only: a channel whose items change but keep their number looks
        // unchanged.
        return ch.key + ":" + ch.items.size
    }


    fun refreshNow(c: Context): String? {
        // Locked: live and the shown channels are cleared, the EPG listener is posted to repaint,
        // and null is returned.
        if (!Pro.unlocked(c)) { live = emptyList(); if (channels.isNotEmpty()) { apply(emptyList<UCh>()); Loader.main.post { Loader.epgListener?.invoke() } }; return null }
        meta(c)
        // before fingerprints the channels shown now, to compare with the new load.
        val before = "v3|" + cached.joinToString("|", transform = ::signature)
        val next = ArrayList<UCh>()
        val liveBefore = live.map { it.url }
        // The tuner, DVR and channel-server caches are refreshed first, each in its own try, so
        // liveNow below reads fresh data.
        try { if (tunerName(c).isNotEmpty()) { tunerFetch(c) } } catch (e: Throwable) { Log.i("BooKooSrc", "tuner refresh: $e") }
        try { if (pairs(c, "us_dvr").isNotEmpty() || pairs(c, "us_dvr_cache").isNotEmpty()) { dvrFetch(c) } } catch (e: Throwable) { Log.i("BooKooSrc", "dvr refresh: $e") }
        try { chsrvFetch(c) } catch (e: Throwable) { Log.i("BooKooSrc", "channel servers refresh: $e") }
        live = try { liveNow(c) } catch (e: Throwable) { emptyList() }
        // Every managed source loads on the pool; a job still running after 120 s is skipped.
        val pool = java.util.concurrent.Executors.newFixedThreadPool(6)
        val jobs = mutableListOf<java.util.concurrent.Future<Pair<List<UCh>, String?>>>()
        // Each job pairs a loader number with the fallback that keeps the same groups: loader 18
        // (Jellyfin) with fallback 29 (My Jellyfin). A null tag reports no warning, and Kodi is
        // tagged only when a Kodi base is saved.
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
        jobs += refreshNowJob(pool, "Twitch", loader(c, 26), fallback(30))
        var warn: String? = null
        jobs.forEach { f ->
            try {
                // Jobs are awaited in submission order; a job that times out or fails to return
                // adds nothing, not even its fallback.
                val r = f.get(120, TimeUnit.SECONDS)
                next.addAll(r.first)
                // Warnings are joined with ". ".
                r.second?.let { w -> warn = if (warn == null) w else "$warn. $w" }
            } catch (e: Throwable) { }
        }
        // shutdownNow interrupts any job still running.
        pool.shutdownNow()
        // Fresh ad clips are used when any load; otherwise, and on failure, the cached uads
        // channel is carried over.
        try { if (adsName(c).isNotEmpty()) { adsLoad(c).takeIf { it.isNotEmpty() }?.let { next += UCh("uads", "ads", "ads", it) } ?: cached.firstOrNull { it.key == "uads" }?.let { next += it } } } catch (e: Throwable) { cached.firstOrNull { it.key == "uads" }?.let { next += it } }
        // Mixes draw from the channels loaded so far, so they see this refresh's items.
        try { next += mixLoad(c, next.toList()) } catch (e: Throwable) { Log.i("BooKooSrc", "mix: $e") }
        if (next.size > 1) next.sortBy { it.name }
        // Without force, nothing is applied or saved when the signature, the number of guide rows
        // and the live URLs all match; only the warnings are returned.
        if (!force && "v3|" + next.joinToString("|", transform = ::signature) == before && channels.size == next.count { it.key != "uads" } + live.size && live.map { it.url } == liveBefore) { return warn }
        force = false; apply(next)
        try {
            val arrOut = JSONArray()
            next.forEach { ch ->
                val items = JSONArray()
                // Rows are [id, file, title, show, year, seconds, src, desc, kind], the layout
                // init reads back.
                ch.items.forEach { items.put(JSONArray().put(it.id).put(it.file ?: "").put(it.title).put(it.show ?: "").put(it.year ?: "").put(it.durSec).put(it.src ?: "").put(it.desc ?: "").put(it.kind.toString())) }
                arrOut.put(JSONObject().put("key", ch.key).put("name", ch.name).put("group", ch.group).put("items", items))
            }
            java.io.File(c.filesDir, "user_sources.json").writeText(arrOut.toString())
        } catch (e: Throwable) { Log.w("BooKooSrc", "save: $e") }
        // The repaint is posted to the main thread only after apply and the save.
        Loader.main.post(GuideChannelsRepaint(0))
        return warn
    }

    /** Reads the tuner's lineup.json, keeps the unencrypted HTTP streams and caches them as name/URL pairs. */
    fun tunerFetch(context: Context): List<Pair<String, String>> {
        val s = tunerName(context)
        if (s.isEmpty()) return emptyList()
        val r = req("GET", "http://$s/lineup.json", null, null, 6000)
        // Non-2xx throws, so refreshNow logs it and keeps the old cache.
        if (!r.ok) throw IOException("tuner answered ${r.code}")
        return JSONArray(r.cache).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .filter { it.optString("URL").startsWith("http") && it.optInt("DRM") == 0 }
            .map { (it.optString("GuideNumber") + " " + it.optString("GuideName")).trim() to it.optString("URL") }
            .also { savePairs(context, "us_hdhr_cache", it) }
    }

    /** Video length in seconds read from a YouTube watch page's HTML; 0 when it can't be read. */
    fun ytDur(id: String): Int = try {
        // Fetched as a desktop browser page in English; any failure gives 0.
        val h = req("GET", "https://www.youtube.com/watch?v=$id", mapOf("Accept" to "text/html", "Accept-Language" to "en-US", "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36"), null, 8000)
        // Takes the first "lengthSeconds" value on the page.
        Pattern.compile("\"lengthSeconds\":\"(\\d+)\"").matcher(h.cache).let { if (it.find()) it.group(1)!!.toIntOrNull() ?: 0 else 0 }
    } catch (e: Throwable) { 0 }

    // "order" lineups sort by file, then by lower-cased title.
    private val RetroItem.path: String get() = file ?: ""
    /**
     * Used with path by ordered() for the "order" sort.
     */
    private val RetroItem.clean: String get() = title.trim().lowercase()

    /** Full refresh of the personal sources: (warnings, keys of the loaded channels, no source failed). */
    fun resolve(c: Context): Triple<String?, List<String>, Boolean> {
        // The third value is true only when no source reported a warning.
        val warn = refreshNow(c)
        return Triple(warn, cached.map { it.key }, warn == null)
    }

    /** Reloads every personal source now, even when nothing seems changed; call off the main thread. */
    fun rebuild(c: Context): String? {
        // force makes refreshNow apply and save even when nothing looks changed.
        force = true
        return refreshNow(c)
    }

    /** Adds a news (RSS/Atom) feed for the headline crawl; null on success, else the message to show. */
    fun addNews(c: Context, name: String, url: String): String? = addPair(c, "us_news", name, url, 5)

    /** True once a Jellyfin library has been loaded. */
    val canWatch: Boolean get() = cached.any { it.group == "My Jellyfin" }

    /** The AIOStreams add-on URL; no setting stores one yet. */
    @Volatile var aiost: String? = null

    /** Hands the rebuilt user channels to the guide. Main thread. */
    fun ensureChannels() {
        // Repo.applyLayout runs before the listener, so the listener sees the new layout.
        Repo.applyLayout()
        Loader.channelsListener?.invoke()
    }

    /** Repaints the guide rows. Main thread. */
    fun ensureFastRow() {
        Loader.epgListener?.invoke()
    }

    /** Emby (blank [base] prefix "/emby") or Jellyfin sign-in with a user name; saved under us_emby or us_jelly. */
    fun embyDirect(c: Context, base: String, user: String, pass: String, jellyfin: Boolean): String? {
        // Jellyfin uses no path prefix, Emby "/emby"; the name is saved as "user @ host".
        val prefix = if (jellyfin) "" else "/emby"
        val r = req("POST", "$base$prefix/Users/AuthenticateByName",
            mapOf("Content-Type" to "application/json", "X-Emby-Authorization" to embyAuth(c)),
            JSONObject().put("Username", user).put("Pw", pass).toString())
        // A non-2xx answer only gives the message; nothing is saved.
        if (!r.ok) return "Couldn't sign in (the server answered ${r.code}). Check the address, username and password."
        val o = JSONObject(r.body)
        val uid = o.optJSONObject("User")?.optString("Id").orEmpty()
        val tok = o.optString("AccessToken")
        // A reply without a user id or token is treated as a failure.
        if (uid.isBlank() || tok.isBlank()) return "Signed in, but no access token came back"
        saveEmby(c, base, uid, tok, "$user @ ${Uri.parse(base).host}", if (jellyfin) "us_jelly" else "us_emby")
        return null
    }

    /** Emby Connect sign-in: finds the account's first reachable server and signs in to it. */
    fun embyConnect(c: Context, user: String, pass: String): String? {
        // Each server's local address is tried before its public URL, and the first successful
        // exchange is saved.
        val hdr = mapOf("X-Application" to "RenlaTor/1.0", "Content-Type" to "application/x-www-form-urlencoded")
        val a = req("POST", "https://connect.emby.media/service/user/authenticate", hdr,
            form("nameOrEmail" to user, "rawpw" to pass))
        if (!a.ok) return "Emby Connect didn't accept that email or password"
        val ao = JSONObject(a.body)
        val cuid = ao.optJSONObject("User")?.optString("Id").orEmpty()
        val ctok = ao.optString("AccessToken")
        val sr = req("GET", "https://connect.emby.media/service/servers?userId=$cuid", hdr + ("X-Connect-UserToken" to ctok))
        val srvs = if (sr.ok) JSONArray(sr.body) else JSONArray()
        for (i in 0 until srvs.length()) {
            val s = srvs.getJSONObject(i)
            // Only addresses starting with http are tried, each cleaned by cleanBase.
            for (u in listOf(s.optString("LocalAddress"), s.optString("Url")).filter { it.startsWith("http") }) {
                val base = cleanBase(u)
                // The server's AccessKey is traded for a local user id and token; a failed or
                // thrown exchange moves on to the next address.
                val x = runCatching { req("GET", "$base/emby/Connect/Exchange?format=json&ConnectUserId=$cuid",
                    mapOf("X-Emby-Token" to s.optString("AccessKey"), "X-Emby-Authorization" to embyAuth(c)), timeoutMs = 6000) }.getOrNull()
                if (x == null || !x.ok) continue
                val xo = JSONObject(x.body)
                saveEmby(c, base, xo.optString("LocalUserId"), xo.optString("AccessToken"), s.optString("Name").ifBlank { "Emby" }, "us_emby")
                return null
            }
        }
        return "No Emby server of that account could be reached"
    }

    /** The channels of one loaded library: everything, plus the automatic and smart channels. */
    private fun vod(c: Context, key: String, label: String, group: String, metas: List<Meta>): List<UCh> {
        // One channel of all titles that vodKeep keeps, followed by autoChannels and
        // smartChannels, which filter through vodKeep again.
        if (metas.isEmpty()) return emptyList()
        val all = ArrayList(metas)
        return listOf(UCh(key, label, group, vodKeep(c, all).map { it.item })) +
            autoChannels(c, key, label, group, all) + smartChannels(c, key, label, group, all)
    }

    /** The load job [n] of [refreshNow]; it throws when its source can't be reached. */
    fun loader(c: Context, n: Int): () -> List<UCh> = {
        val did = devId(c)
        when (n) {
            // Local files use "{LOCAL}/" plus their index in the saved list, so the order of
            // us_local must not change.
            13 -> locals(c).mapIndexed { i, (name, _, d) -> RetroItem('u', "loc$i", "{LOCAL}/$i", name, null, null, d, null, null) }
                .let { if (it.isEmpty()) emptyList() else listOf(UCh("ulocal", "My Files", "My Files", it)) }
            // Share files under 60 s are skipped but keep their index in the "{LOCAL}/s" paths.
            14 -> smbFiles(c).mapIndexedNotNull { i, (name, _, d) -> if (d < 60) null else RetroItem('u', "smb$i", "{LOCAL}/s$i", name.substringBeforeLast('.'), null, null, d, null, null) }
                .let { if (it.isEmpty()) emptyList() else listOf(UCh("usmb", "My Network", "My Network", it)) }
            // Items from the last load are reused by id, so archive items already known need no
            // new request.
            15 -> { val prev = cached.flatMap { it.items }.associateBy { it.id }
                pairs(c, "us_ia").map { (name, id) -> UCh("uia-$id", name, "My Archive", iaCollection(id, prev, 60, 6 * 3600)) }
                    .filter { it.items.isNotEmpty() } }
            16 -> pairs(c, "us_funk").map { (name, u) -> UCh("ufw" + Integer.toHexString(u.hashCode()), name, "Funkwhale", funkLoadTracks(srvAddr(u), "-creation_date")) }
                .filter { it.items.isNotEmpty() }
            // Movies and episodes are fetched with the same properties plus their own date field;
            // Basic auth is sent only when a user is saved.
            17 -> obj(c, "us_kodi")?.let { k ->
                val base = k.optString("base")
                val auth = if (k.optString("user").isBlank()) "" else "Basic " + android.util.Base64.encodeToString(
                    (k.optString("user") + ":" + k.optString("pass")).toByteArray(Charsets.UTF_8), android.util.Base64.NO_WRAP)
                val props = listOf("file", "runtime", "genre", "year", "title", "plot", "dateadded", "playcount")
                val mv = kodiRpc(base, auth, "VideoLibrary.GetMovies", JSONObject().put("properties", JSONArray(props + "premiered")))
                val ep = kodiRpc(base, auth, "VideoLibrary.GetEpisodes", JSONObject().put("properties", JSONArray(props + "firstaired" + "showtitle")))
                vod(c, "ukodi", "Kodi", "My Kodi", kodiLoadMetas(base, mv?.optJSONArray("movies"), true) + kodiLoadMetas(base, ep?.optJSONArray("episodes"), false))
            } ?: emptyList()
            // Loader 18 reads us_jelly without a path prefix, 19 reads us_emby with "/emby"; both
            // take movies and episodes, up to 2000.
            18, 19 -> obj(c, if (n == 18) "us_jelly" else "us_emby")?.let { e ->
                val base = e.optString("base"); val tok = e.optString("token")
                val q = "IncludeItemTypes=Movie,Episode&Recursive=true&Limit=2000"
                if (n == 18) vod(c, "ujelly", "Jellyfin", "My Jellyfin", embyLoadItems(base, "", e.optString("userId"), mapOf("X-Emby-Token" to tok), did, tok, q))
                else vod(c, "uemby", "Emby", "My Emby", embyLoadItems(base, "/emby", e.optString("userId"), mapOf("X-Emby-Token" to tok), did, tok, q))
            } ?: emptyList()
            // A blank uri skips the server library; the free content still loads with the account
            // token.
            20 -> obj(c, "us_plex")?.let { p ->
                val uri = p.optString("uri"); val tok = p.optString("token")
                val mine = if (uri.isBlank()) emptyList() else {
                    val hdr = plexHdr(c, tok)
                    val r = req("GET", "$uri/library/sections", hdr)
                    // Only movie and show sections are read, movies with type 1 and shows with
                    // type 4.
                    val dirs = if (r.ok) JSONObject(r.body).optJSONObject("MediaContainer")?.optJSONArray("Directory") else null
                    (0 until (dirs?.length() ?: 0)).map { dirs!!.getJSONObject(it) }.filter { it.optString("type") in listOf("movie", "show") }
                        .flatMap { d -> plexServerLoadItems(uri, hdr, did, tok, "/library/sections/${d.optString("key")}/all?type=" + (if (d.optString("type") == "movie") 1 else 4)) }
                }
                vod(c, "uplex", plexName(c), "My Plex", mine) + plexFree(c, p.optString("acct"))
            } ?: emptyList()
            // A server whose root cannot be browsed gives no channel.
            21 -> pairs(c, "us_dlna").mapNotNull { (name, ctrl) ->
                // The root folder and the folders right below it.
                val root = dlnaBrowse(ctrl, "0") ?: return@mapNotNull null
                // Up to 20 folders below the root are browsed as well; deeper folders are not.
                val dirs = Regex("<container[^>]*id=\"([^\"]+)\"").findAll(root).map { xml(it.groupValues[1]) }.take(20).toList()
                val items = (listOf(root) + dirs.mapNotNull { dlnaBrowse(ctrl, it) }).flatMap { d ->
                    Regex("<item[^>]*>(.*?)</item>", RegexOption.DOT_MATCHES_ALL).findAll(d).mapNotNull { m ->
                        val t = Regex("<dc:title>([^<]*)</dc:title>").find(m.groupValues[1])?.groupValues?.get(1) ?: return@mapNotNull null
                        // Items need a title and a res element with a duration; those under 60 s
                        // are dropped.
                        val res = Regex("<res[^>]*duration=\"([^\"]+)\"[^>]*>([^<]+)</res>").find(m.groupValues[1]) ?: return@mapNotNull null
                        val u = xml(res.groupValues[2]); val d2 = hms(res.groupValues[1])
                        if (d2 < 60) null else RetroItem('u', "dl" + Integer.toHexString(u.hashCode()), u, xml(t), null, null, d2, null, null)
                    }.toList()
                }
                if (items.isEmpty()) null else UCh("udlna" + Integer.toHexString(ctrl.hashCode()), name, "Home Media Server", items)
            }
            // 150 random songs from the saved server; no songs, no channel.
            22 -> obj(c, "us_navi")?.let { v ->
                val items = naviLoadSongs(v.optString("url"), v.optString("q"), "getRandomSongs?size=150", "randomSongs")
                if (items.isEmpty()) null else listOf(UCh("unavi", v.optString("name"), "Navidrome Music", items))
            } ?: emptyList()
            // Audiobookshelf: each library's books, one item per audio file, streamed with the sign-in token.
            23 -> obj(c, "us_abs")?.let { a ->
                val base = a.optString("url"); val tok = a.optString("token"); val hdr = mapOf("Authorization" to "Bearer $tok")
                // The library list has no ok check; a failed answer that isn't JSON throws and the
                // fallback keeps the old channels.
                val libs = JSONObject(req("GET", "$base/api/libraries", hdr).body).optJSONArray("libraries") ?: JSONArray()
                (0 until libs.length()).map { libs.getJSONObject(it) }.map { lib ->
                    val r = req("GET", "$base/api/libraries/${lib.optString("id")}/items?limit=200", hdr)
                    val books = (if (r.ok) JSONObject(r.body).optJSONArray("results") else null) ?: JSONArray()
                    UCh("uabs" + lib.optString("id"), lib.optString("name"), "Audiobookshelf", (0 until books.length()).map { books.getJSONObject(it) }.flatMap { b ->
                        val id = b.optString("id"); val md = b.optJSONObject("media")?.optJSONObject("metadata") ?: JSONObject()
                        val files = b.optJSONObject("media")?.optJSONArray("audioFiles") ?: JSONArray()
                        (0 until files.length()).map { files.getJSONObject(it) }.filter { it.optDouble("duration", 0.0) >= 30 }.map { f ->
                            RetroItem('u', "abs$id-${f.optString("ino")}", "$base/api/items/$id/file/${f.optString("ino")}?token=$tok",
                                md.optString("title").ifBlank { "Book" }, md.optString("authorName").ifBlank { null }, md.optString("publishedYear").ifBlank { null },
                                f.optDouble("duration").toInt(), "$base/api/items/$id/cover?token=$tok", md.optString("description").ifBlank { null })
                        }
                    })
                }.filter { it.items.isNotEmpty() }
            } ?: emptyList()
            // Podcast feeds, PeerTube, Odysee and Mixcloud: the latest episodes or videos of each saved link.
            24 -> pairs(c, "us_pod").map { (name, u) ->
                val r = req("GET", u, mapOf("Accept" to "application/rss+xml, application/xml, */*"))
                // The latest 100 items of each feed; episodes need an enclosure and an
                // itunes:duration of at least 30 s.
                UCh("upod" + Integer.toHexString(u.hashCode()), name, "My Podcasts", if (!r.ok) emptyList() else r.body.split(Regex("<item[ >]")).drop(1).take(100).mapNotNull { x ->
                    fun tag(t: String) = Regex("<$t[^>]*>([\\s\\S]*?)</$t>").find(x)?.groupValues?.get(1)?.let(::xml)
                    val enc = Regex("<enclosure[^>]*url=\"([^\"]+)\"").find(x)?.groupValues?.get(1)?.let(::xml) ?: return@mapNotNull null
                    val d = tag("itunes:duration")?.let(::hms) ?: 0
                    if (d < 30) null else RetroItem('u', "pod" + Integer.toHexString(enc.hashCode()), enc, tag("title") ?: "Episode", name, null, d,
                        Regex("<itunes:image[^>]*href=\"([^\"]+)\"").find(x)?.groupValues?.get(1), tag("description")?.replace(Regex("<[^>]+>"), ""))
                })
            } + pairs(c, "us_peer").map { (name, u) ->
                // A channel (/c/, /video-channels/) or account (/a/, /accounts/) link lists its videos; any other link the whole site's.
                val host = base(u); val p = Uri.parse(u).pathSegments
                // A channel (/c/, /video-channels/) or account (/a/, /accounts/) link lists its
                // own videos, any other link the whole site's; 50 newest, each played through its
                // embed page.
                val list = when (p.getOrNull(0)) { "c", "video-channels" -> "video-channels/${p[1]}/"; "a", "accounts" -> "accounts/${p[1]}/"; else -> "" }
                val r = req("GET", "$host/api/v1/${list}videos?count=50&sort=-publishedAt")
                val a = (if (r.ok) JSONObject(r.body).optJSONArray("data") else null) ?: JSONArray()
                UCh("upeer" + Integer.toHexString(u.hashCode()), name, "PeerTube", (0 until a.length()).map { a.getJSONObject(it) }.filter { it.optInt("duration") >= 30 }.map { v ->
                    RetroItem('e', "pt" + v.optString("uuid"), host + v.optString("embedPath") + "?autoplay=1", v.optString("name"), name, v.optString("publishedAt").take(4).ifBlank { null },
                        v.optInt("duration"), v.optString("thumbnailPath").ifBlank { null }?.let { host + it }, v.optString("description").ifBlank { null })
                })
            } + pairs(c, "us_ody").map { (name, u) ->
                val ch = Regex("@[^/?#]+").find(u)!!.value
                // The channel handle from the link is searched for its 50 latest videos by release
                // time.
                val r = req("POST", "https://api.na-backend.odysee.com/api/v1/proxy?m=claim_search", mapOf("Content-Type" to "application/json"),
                    JSONObject().put("jsonrpc", "2.0").put("method", "claim_search").put("params", JSONObject().put("channel", ch)
                        .put("stream_types", JSONArray().put("video")).put("order_by", JSONArray().put("release_time")).put("page_size", 50)).toString())
                val a = (if (r.ok) JSONObject(r.body).optJSONObject("result")?.optJSONArray("items") else null) ?: JSONArray()
                UCh("uody" + Integer.toHexString(u.hashCode()), name, "Odysee", (0 until a.length()).map { a.getJSONObject(it) }.mapNotNull { o ->
                    val v = o.optJSONObject("value") ?: return@mapNotNull null; val d = v.optJSONObject("video")?.optInt("duration") ?: 0
                    if (d < 30) null else RetroItem('e', "od" + o.optString("claim_id"), "https://odysee.com/\$/embed/${o.optString("name")}/${o.optString("claim_id")}?autoplay=true",
                        v.optString("title").ifBlank { o.optString("name") }, name, null, d, v.optJSONObject("thumbnail")?.optString("url")?.ifBlank { null }, v.optString("description").ifBlank { null })
                })
            } + pairs(c, "us_mxc").map { (name, u) ->
                val user = Regex("mixcloud\\.com/([^/?#]+)").find(u)!!.groupValues[1]
                // The user name follows mixcloud.com/ in the link; 50 cloudcasts of at least 30 s,
                // each in the widget player.
                val r = req("GET", "https://api.mixcloud.com/$user/cloudcasts/?limit=50")
                val a = (if (r.ok) JSONObject(r.body).optJSONArray("data") else null) ?: JSONArray()
                UCh("umxc" + Integer.toHexString(u.hashCode()), name, "Mixcloud", (0 until a.length()).map { a.getJSONObject(it) }.filter { it.optInt("audio_length") >= 30 }.map { m ->
                    RetroItem('e', "mx" + Integer.toHexString(m.optString("key").hashCode()), "https://www.mixcloud.com/widget/iframe/?autoplay=1&feed=" + URLEncoder.encode(m.optString("key"), "UTF-8"),
                        m.optString("name"), name, m.optString("created_time").take(4).ifBlank { null }, m.optInt("audio_length"), m.optJSONObject("pictures")?.optString("medium")?.ifBlank { null }, null)
                })
            }.filter { it.items.isNotEmpty() }
            // Cloud links (their length read from the file, as for the network share) and video-site embeds (title and length from
            // their oEmbed; a playlist or showcase, which has no length there, plays an hour).
            25 -> { val prev = cached.flatMap { it.items }.associateBy { it.id }
                (listOf(UCh("ulink", "My Cloud Links", "My Cloud Links", pairs(c, "us_link").mapNotNull { (name, u) ->
                    val id = "lk" + Integer.toHexString(u.hashCode())
                    // A link seen last time reuses its length; otherwise the file is probed, and
                    // under 60 s it is dropped.
                    val d = prev[id]?.durSec ?: MediaMetadataRetriever().let { m ->
                        try { m.setDataSource(u, HashMap<String, String>()); (m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L).div(1000).toInt() }
                        catch (e: Throwable) { 0 } finally { runCatching { m.release() } } }
                    if (d < 60) null else RetroItem('u', id, u, name, null, null, d, null, null)
                })) + pairs(c, "us_site").map { (name, u) ->
                    val oe = when { "vimeo.com" in u -> "https://vimeo.com/api/oembed.json"; "dailymotion.com" in u -> "https://www.dailymotion.com/services/oembed"; else -> "https://rumble.com/api/Media/oembed.json" }
                    // The oEmbed service is picked by host; a missing duration gives 3600 s.
                    val o = JSONObject(req("GET", "$oe?url=" + URLEncoder.encode(u, "UTF-8")).body)
                    UCh("usite" + Integer.toHexString(u.hashCode()), name, "My Video Sites", listOf(RetroItem('e', "st" + Integer.toHexString(u.hashCode()), u,
                        o.optString("title").ifBlank { name }, null, null, o.optInt("duration", 3600), o.optString("thumbnail_url").ifBlank { null }, null)))
                }).filter { it.items.isNotEmpty() }
            }
            // The followed channels that are live now, each played in Twitch's player page.
            26 -> obj(c, "us_twitch")?.let { a ->
                val r = twitchFollowed(a, a.optString("cid"), a.optString("at"))
                // A failed request throws so the fallback keeps the last Twitch channels and a
                // warning is reported.
                if (!r.ok) throw IOException("Twitch answered ${r.code}")
                val d = JSONObject(r.body).optJSONArray("data") ?: JSONArray()
                (0 until d.length()).map { d.getJSONObject(it) }.map { s ->
                    val login = s.optString("user_login")
                    // One single-item channel per live stream, playing 3600 s.
                    UCh("utw-$login", s.optString("user_name").ifBlank { login }, "My Twitch", listOf(RetroItem('e', "tw$login",
                        "https://player.twitch.tv/?channel=$login&parent=www.player-host.example", s.optString("title").ifBlank { login },
                        s.optString("game_name").ifBlank { null }, null, 3600, s.optString("thumbnail_url").replace("{width}x{height}", "440x248").ifBlank { null }, null)))
                }
            } ?: emptyList()
            else -> emptyList()
        }
    }

    /** What a failed load job of [refreshNow] keeps: the channels it made last time. */
    fun fallback(n: Int): () -> List<UCh> = {
        val groups = when (n) {
            // Numbers match the fallback arguments in refreshNow, not the loader numbers; unknown
            // numbers keep nothing.
            29 -> listOf("My Jellyfin"); 1 -> listOf("Navidrome Music"); 21 -> listOf("My Files"); 22 -> listOf("My Network")
            23 -> listOf("My Archive"); 24 -> listOf("Funkwhale"); 25 -> listOf("My Kodi"); 26 -> listOf("My Emby")
            27 -> listOf("My Plex", "Plex Free Movies"); 28 -> listOf("Home Media Server"); 30 -> listOf("My Twitch")
            2 -> listOf("Audiobookshelf"); 3 -> listOf("My Podcasts", "PeerTube", "Odysee", "Mixcloud"); 20 -> listOf("My Cloud Links", "My Video Sites")
            else -> emptyList()
        }
        cached.filter { it.group in groups }
    }

}

/** Reply of [UserSources.req]: the status code and the body text ("" if none). */
class Resp(val code: Int, val body: String) {
    /**
     * ok is true for any 2xx status.
     */
    val ok: Boolean get() = code in 200..299
    /** The body text, under the name most callers read it by. */
    val cache: String get() = body
}
