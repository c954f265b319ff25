package com.renlator.player

import android.content.Context
import java.util.Random
import java.util.TimeZone
import kotlin.math.min

object UserSources {
    val ORDER = listOf("My Channels", "My Kodi",
        "My Cloud Links", "My Emby", "My Plex", "Plex Free Movies", "Home Media Server", "My Jellyfin", "PeerTube", "Odysee", "Mixcloud", "Audiobookshelf", "Navidrome Music", "Funkwhale", "My YouTube",
        "My Podcasts", "My Archive", "My Files", "My Network",
        "My Video Sites", "My Twitch"
    )
    @Volatile var cached: List<UCh> = emptyList()
    @Volatile var inited = false
    @Volatile var channels: List<Channel> = emptyList()
    @Volatile var force = false
    @Volatile var note = ""
        private set

    fun adsName(c: Context): String =
        c.getSharedPreferences("bookoo_free", 0).getString("us_ads", "") ?: ""

    /** Every item from every cached source channel. */
    fun allItems(): ArrayList<RetroItem> = ArrayList<RetroItem>().apply {
        for (c in cached) addAll(c.items)
    }

    val SHARE_KEYS = listOf("us_yt", "us_pod", "us_radio", "us_ia", "us_ads")

    /** One placed piece of a planned day: [from, to) seconds of [item], starting at second [at]. */
    private class Slot(val item: RetroItem, val from: Int, val to: Int, val ad: Boolean, val prog: Int, val at: Int)

    fun apply(cardList: List<UCh>) {
        // Drop earlier generated list channels so they are rebuilt from the items rather than
        // duplicated.
        val kept = cardList.filter { !it.key.startsWith("ulst") }
        cached = kept
        val ads = kept.find { it.key == "uads" }?.items ?: emptyList()
        // Every named list found in the cards' items becomes its own channel.
        val lists = try {
            Ideas.listItems(kept.flatMap { it.items })
                .map { (name, its) ->
                    UCh("ulst" + Integer.toHexString(name.hashCode()),
                        "📋 " + name, "My Lists", its) }
        } catch (e: Throwable) { emptyList<UCh>() }
        val all = kept.filter { it.key != "uads" } + lists
        Retro.userLineups = all.associate { c ->
            // A saved plan pins each item to its start second of the day; it
            // only applies while its length still matches the card.
            val plan = Ideas.plans[c.key]
            val timed = if (plan == null) null else run timed@{
                val items = c.items
                // A plan is used only when it has one start per item and the first item starts at
                // second 0; otherwise the ordered lineup below is built instead.
                if (items.isEmpty() || plan.size != items.size || plan[0] != 0) return@timed null
                val catalog = ads.ifEmpty { items.filter { it.durSec > 300 } }
                val tmp = ArrayList<Slot>()
                var di = 0
                var i = 0
                while (i < items.size) {
                    val at = plan[i]
                    if (at >= 86400) break
                    val nxt = if (i + 1 in plan.indices) plan[i + 1] else null
                    val to = (nxt ?: 86400).let { if (it > 86400) 86400 else it }
                    var cur = min(items[i].durSec + at, to)
                    if (cur > at) tmp.add(Slot(items[i], 0, cur - at, false, i, at))
                    // The gap up to the next planned item is filled in turn.
                    while (cur < to && catalog.isNotEmpty()) {
                        val b = catalog[di % catalog.size]; di++
                        val skip = if (ads.isEmpty()) b.durSec / 3 else 0 // no ads: skip intros
                        // Each filler piece is at least 1 second long, so the loop always
                        // advances. With no ads, a 600 s filler skips 200 s and plays at most 400
                        // s.
                        val len = min(to - cur, b.durSec - skip).let { if (it < 1) 1 else it }
                        tmp.add(Slot(b, skip, skip + len, true, i, cur))
                        cur += len
                    }
                    // If the gap cannot be filled because there is no catalog, the whole plan is
                    // rejected and the channel falls back to the ordered lineup.
                    if (cur < to) return@timed null
                    i++
                }
                // Slots are in anchor time; shift them by the time zone change
                // since the anchor, splitting the piece that is playing now.
                val zone = TimeZone.getDefault()
                // This is the zone offset change since the anchor, in seconds, wrapped into a day.
                // A one-hour daylight-saving shift gives 3600.
                val machineNow = Math.floorMod(((zone.getOffset(System.currentTimeMillis())
                    - zone.getOffset(Ideas.ANCHOR)) / 1000L).toInt(), 86400)
                val segs = ArrayList<RetroSeg>()
                for (s in tmp) {
                    val at2 = s.at; val to2 = s.to; val fr2 = s.from
                    // A piece that machineNow falls strictly inside is split. For at=3000, 1200 s
                    // long and now=3600, the first 600 s move to offset 85800 s (the end of the
                    // day) and the rest starts at 0.
                    if (machineNow in (at2 + 1) until (at2 + (to2 - fr2))) {
                        val pre = machineNow - at2
                        val off2 = Math.floorMod(at2 - machineNow, 86400)
                        segs.add(RetroSeg(s.item, fr2, fr2 + pre, s.ad, s.prog, off2 * 1000L))
                        segs.add(RetroSeg(s.item, s.from + pre, s.to, s.ad, s.prog, 0L))
                    } else {
                        segs.add(RetroSeg(s.item, fr2, to2, s.ad, s.prog,
                            Math.floorMod(at2 - machineNow, 86400) * 1000L))
                    }
                }
                // Segments are sorted by offset so they are in play order.
                segs.sortBy { it.off }
                RetroLineup(c.key, c.name, "", items, segs)
            }
            c.key to (timed ?: run {
                var items = c.items
                when (Ideas.orders[c.key]) {
                    // Same shuffle all day for one channel.
                    "shuffle" -> items = items.shuffled(
                        Random(System.currentTimeMillis() / 86400000L + c.key.hashCode() * 31L))
                    "reverse" -> items = items.reversed()
                    "order" -> items = items.sortedWith(
                        compareBy<RetroItem>({ it.path }, { it.clean }, { it.durSec }))
                }
                RetroLineup(c.key, c.name, "", items,
                    Retro.build(items, ads, false, if (ads.isEmpty()) 536870911 else 1200, 120))
            })
        }
        Retro.memo.clear()
        Retro.userNumbers = mixMeta.filterValues { it.first > 0 }
            .mapValues { it.value.first }
        channels = all.map { c ->
            Channel(c.name, "yt:retro-" + c.key, mixMeta[c.key]?.second?.takeIf {
                it.startsWith("http") } ?: "android.resource://com.renlator.bktvxmobile/mipmap/ic_launcher",
                c.group, null, "retro-" + c.key, null) } + live
    }
    val VID = Regex(""".*\.(mp4|m4v|mov|mkv|webm|avi)$""", RegexOption.IGNORE_CASE)
    val FORM = mapOf("Content-Type" to "application/x-www-form-urlencoded")

    @Volatile var live: List<Channel> = emptyList()
        private set

    /** key → (number, photo URL), for skins. */
    @Volatile var mixMeta: Map<String, Pair<Int, String?>> = emptyMap()
    /**
     * Returns null on success, or a message to show.
     */
    fun addPair(c: Context, kind: String, name: String, link: String, max: Int): String? {
        val u = link.trim().trimEnd('.', ',', ' ')
        if (!u.startsWith("http")) return "Enter a link that starts with http:// or https://"
        if (name.isBlank()) return "Give it a name"
        // Re-adding a known link replaces it. The limit is checked after that removal.
        val kept = pairs(c, kind).filter { it.second != u }
        if (kept.size >= max) return "You can add up to $max"
        savePairs(c, kind, kept + (name.trim().take(40) to u))
        return null }
}
