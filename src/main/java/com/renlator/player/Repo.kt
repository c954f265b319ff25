/*
 * Holds the channel lists, filter and layout results and programme-guide data in shared volatile
 * fields, and rebuilds them on request. applyLayout turns `all` plus the saved layout into
 * `channels`, `guideRows` and `matchAll`, then calls applyFilters, which derives `shown` from
 * `channels`. programmesFor merges up to three guide sources for a channel and memoizes the result
 * per generation and minute. ensure fetches one channel's short EPG on the worker pool, stores it
 * in shortCache and bumps `gen`. state and programmesForBlocking are built on those two.
 */
package com.renlator.player

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.Pair
import kotlin.Triple

// Central channel store: channel lists, filters, layout and EPG lookup.
object Repo {
    /**
     * The setter clears both lookup indexes, so the next findSid call rebuilds them from the new
     * list.
     */
    @Volatile var channels: List<Channel> = emptyList()
        set(v) { field = v; keyIdx = null; sidIdx = null }   // a new channel list invalidates the lookup indexes
    @Volatile var epg: Map<String, List<Programme>> = emptyMap()
    /**
     * Keyed by streamId. A present key means a fetch has finished, even when it failed and stored
     * an empty list, and ensure and state rely on that.
     */
    val shortCache = java.util.concurrent.ConcurrentHashMap<String, List<Programme>>()
    /**
     * Holds the streamIds whose fetch is in flight. ensure relies on add returning false for an id
     * already present, so each id has at most one fetch at a time.
     */
    val pending: MutableSet<String> = java.util.Collections.synchronizedSet(HashSet<String>())
    /**
     * Four worker threads named epg-1, epg-2 and so on, numbered by a counter that only the thread
     * factory uses.
     */
    val pool: ExecutorService = AtomicInteger(0).let { n -> Executors.newFixedThreadPool(4) { r -> Thread(r, "epg-" + n.incrementAndGet()).apply { isDaemon = false } } }
    val main = Handler(Looper.getMainLooper())
    /**
     * When null, no short EPG fetch is started. Otherwise its three parts are passed in order to
     * Net.shortEpg.
     */
    var creds: Triple<String, String, String>? = null
    // generation counter: bumped whenever EPG data changes, invalidating progCache
    val gen = AtomicLong()

    // per-channel memo of programmesFor, valid for one generation and one minute
    data class ProgCacheEntry(val gen: Long, val minute: Long, val ps: List<Programme>)

    /**
     * Uses the same key as programmesFor builds, so two channels with equal streamId (or name) and
     * epgId share one entry.
     */
    val progCache = java.util.concurrent.ConcurrentHashMap<String, ProgCacheEntry>()
    // channel name -> normalised name, for the name-keyed EPG lookup
    val nameKey = ConcurrentHashMap<String, String>()

    /** Looks up a shared list by its code, as "Get a list from a code" does (CodeFetchTask kind 1). */
    fun checkCodeTask(code: String, a: android.app.Activity, c: android.content.Context): Runnable = CodeFetchTask(code, a, 1)

    /**
     * Gathers lists in a fixed order: short EPG by streamId, then epg by the lowercased, trimmed
     * epgId, then epg under "#" plus the normalised name. It prefers the first cleaned, non-empty
     * list that has a programme airing now, and otherwise takes the first non-empty one.
     */
    fun programmesFor(ch: Channel): List<Programme> {
        // These channels return before the cache lookup, so each call recomputes their guide.
        if (YtChannels.isYt(ch) && !YtChannels.isLive(ch)) return try { YtChannels.programmes(ch) } catch (e: Throwable) { emptyList() }   // non-live YouTube channels: synthesised guide, not memoized
        val now = System.currentTimeMillis()
        val minute = now / 60000
        val key = (ch.streamId ?: ch.name) + "|" + (ch.epgId ?: "")
        val version = gen.get()
        // A hit needs both the same generation and the same wall-clock minute. For example now =
        // 125,000 ms gives minute 2, so a cached result expires at 180,000 ms even when `gen` is
        // unchanged.
        progCache[key]?.let { if (it.gen == version && it.minute == minute) return it.ps }
        val e = epg
        val tv = ArrayList<List<Programme>>(3)
        ch.streamId?.let { id -> shortCache[id]?.let { tv += it } }
        ch.epgId?.lowercase()?.trim()?.let { id -> e[id]?.let { tv += it } }
        // putIfAbsent returns the value another thread stored first, so every caller ends up using
        // the same memoized key.
        val nk = nameKey[ch.name] ?: normName(ch.name).let { nameKey.putIfAbsent(ch.name, it) ?: it }
        e["#$nk"]?.let { tv += it }
        val all = tv.map { Epg.clean(now, it) }.filter { it.isNotEmpty() }
        // short EPG whose programmes have all ended is stale: drop it so it gets fetched again
        ch.streamId?.let { id -> val s = shortCache[id]; if (s != null && s.isNotEmpty() && s.all { it.stop <= now }) { shortCache.remove(id); gen.incrementAndGet() } }
        val pick = all.firstOrNull { list -> list.any { it.start <= now && now < it.stop } } ?: all.firstOrNull()
        // live YouTube channel with no guide data: hourly placeholder blocks from 2h ago to 36h ahead
        val result = pick ?: if (YtChannels.isLive(ch)) { val t = System.currentTimeMillis(); val s = (t - t % 3600000) - 2*3600000; (s until (t + 36*3600000) step 3600000).map { Programme(it, it+3600000, "🔴 LIVE: " + channelDisplayName(ch.name), "Live from ${channelDisplayName(ch.name)}'s official YouTube channel. Plays in YouTube's own player (ads included).") } } else emptyList()
        // Over 6000 entries the whole memo is dropped rather than trimmed.
        if (progCache.size > 6000) progCache.clear()
        progCache[key] = ProgCacheEntry(version, minute, result)
        return result
    }

    /**
     * When no guide is known yet, starts a short-EPG fetch and polls every 100 ms for up to 2.5 s,
     * then recomputes. An interrupt during a sleep ends the wait early.
     */
    fun programmesForBlocking(channel: Channel): List<Programme> {
        val initial = programmesFor(channel)
        if (initial.isNotEmpty() || YtChannels.isYt(channel)) return initial
        // The main thread never waits, so the UI is not blocked.
        if (Looper.myLooper() == Looper.getMainLooper()) return initial
        val streamId = channel.streamId ?: return initial
        if (creds == null || streamId.startsWith("f-")) return initial
        // Calling ensure with an empty callback only starts the fetch. If one is already pending,
        // pending.add makes this call a no-op.
        if (!shortCache.containsKey(streamId)) ensure(channel) {}
        val deadline = android.os.SystemClock.elapsedRealtime() + 2_500L
        // Waiting stops once the id is stored and no longer pending, or when the deadline passes.
        while ((pending.contains(streamId) || !shortCache.containsKey(streamId)) &&
            android.os.SystemClock.elapsedRealtime() < deadline) {
            try { Thread.sleep(100) } catch (_: Throwable) { break }
        }
        return programmesFor(channel)
    }

    /**
     * YouTube channels are only ever HAS or LOADING. Other channels fall back to NONE once no
     * fetch is possible or one has finished empty, unless XMLTV is still loading.
     */
    fun state(ch: Channel): GuideState =
        if (YtChannels.isYt(ch)) { if (programmesFor(ch).isNotEmpty()) GuideState.HAS else GuideState.LOADING }
        else if (programmesFor(ch).isNotEmpty()) GuideState.HAS
        else when {
            ch.streamId == null -> if (xmltvLoading) GuideState.LOADING else GuideState.NONE
            creds == null || ch.streamId.startsWith("f-") -> if (xmltvLoading) GuideState.LOADING else GuideState.NONE
            // Reports LOADING while a fetch is pending or has not started yet, so the caller can
            // show a spinner before ensure has run.
            ch.streamId in pending || !shortCache.containsKey(ch.streamId) || xmltvLoading -> GuideState.LOADING
            else -> GuideState.NONE
        }

    @Volatile var sidIdx: HashMap<String, Channel>? = null
    /**
     * Builds the index lazily from `channels` first and then `matchAll`. putIfAbsent makes the
     * first channel seen with a given streamId win.
     */
    fun findSid(s: String?): Channel? { if (s == null) return null; var idx = sidIdx; if (idx == null) { idx = HashMap(2 * (channels.size + matchAll.size)); for (x in channels) x.streamId?.let { idx.putIfAbsent(it, x) }; for (x in matchAll) x.streamId?.let { idx.putIfAbsent(it, x) }; sidIdx = idx }; return idx[s] }
    @Volatile var keyIdx: HashMap<String, Channel>? = null
    @Volatile var all: List<Channel> = emptyList()
    // filtered channels, each YouTube channel placed before the next visible regular channel
    @Volatile var shown: List<Channel> = emptyList()
    // guide rows: favourites first, then the laid-out channels, with YouTube/user-source channels inserted
    @Volatile var guideRows: List<Channel> = emptyList()
    /**
     * Built by applyLayout: the laid-out channels followed by every other channel in `all`, with
     * ProSources.provGroup overriding the group.
     */
    @Volatile var matchAll: List<Channel> = emptyList(); @Volatile var matchIncludesHidden = true
    @Volatile var xmltvLoading = false
    @Volatile var lastPlayed: Pair<Channel,String>? = null

    /**
     * Checks run in this order for each channel: hidden category, type keywords, region, quality,
     * include terms, exclude terms, then guide-only. Dedupe follows, and finally the YouTube
     * channels are put back in. When Filters.bypass is set, all checks and dedupe are skipped.
     */
    fun applyFilters() {
        val chs = channels
        // YouTube channels are filtered out here and placed back in below
        val source = chs.filter { !YtChannels.isYt(it) }
        var fl = source
        if (Filters.bypass) {
            Filters.hiddenCount = 0
        } else {
            val filtered = ArrayList<Channel>()
            outer@ for (ch in fl) {
                if (ch.group in Filters.hiddenCats) continue
                val wg = Filters.wantedGroup(ch.group)
                for (t in Filters.hiddenTypes) {
                    if (wg && t != "Adult/XXX") continue   // a wanted group skips the keyword type filters, except Adult/XXX
                    val m = Filters.hay(ch)
                    val matchers = Filters.matchers[t] ?: run {   // keyword matchers are compiled once per type and cached
                        val kw = Filters.keywords[t] ?: Filters.TYPES[t] ?: ""
                        // Keywords of up to three characters must stand alone between
                        // non-alphanumerics: "hd" matches "fox hd" but not "shdw". Longer keywords
                        // match as plain substrings.
                        kw.split(",").map{it.trim().lowercase()}.filter{it.isNotEmpty()}
                            .map{ k -> if (k.length <= 3) { val re = kotlin.text.Regex("(^|[^a-z0-9])" + java.util.regex.Pattern.quote(k) + "($|[^a-z0-9])"); { s: String -> re.containsMatchIn(s) } }
                                       else { { s: String -> s.contains(k) } } }
                            .also { Filters.matchers[t] = it }
                    }
                    if (matchers.any { it(m) }) continue@outer
                }
                val region = Filters.region(ch)
                if (region != null && region in Filters.hiddenRegions) continue@outer   // region filter: drop channels from hidden regions
                if (Filters.quality(ch) in Filters.hiddenQuality) continue@outer
                // An empty include list keeps everything. Otherwise the channel must contain at
                // least one term.
                val inc = Filters.include.split(",").map{it.trim().lowercase()}.filter{it.isNotEmpty()}
                if (!inc.isNullOrEmpty() && !inc.any { Filters.hay(ch).contains(it) }) continue
                val exc = Filters.exclude.split(",").map{it.trim().lowercase()}.filter{it.isNotEmpty()}
                if (!exc.isNullOrEmpty() && exc.any { Filters.hay(ch).contains(it) }) continue
                // With guideOnly on, a channel stays only if it has an epgId or some programmes
                // now.
                if (Filters.guideOnly && (ch.epgId.isNullOrBlank()) && programmesFor(ch).isEmpty()) continue
                filtered.add(ch)
            }
            fl = filtered
            if (Filters.dedupe) {
                // same-channel dedupe: key by normalised name + region, keep the variant ranked
                // higher in Filters.QUALITY
                val best = HashMap<String, Channel>()
                for (ch in fl) {
                    val key = normName(ch.name) + "|" + (Filters.region(ch) ?: "")
                    val cur = best[key]
                    // The score is QUALITY.size minus the index, so an earlier entry scores
                    // higher: with three entries, index 0 scores 3 and index 2 scores 1. The
                    // strict > keeps the first channel seen on a tie.
                    if (cur == null || ((Filters.QUALITY.size - Filters.QUALITY.indexOf(Filters.quality(ch))) >
                                        (Filters.QUALITY.size - Filters.QUALITY.indexOf(Filters.quality(cur)))))
                        best[key] = ch
                }
                val bestSet = best.values.toHashSet()
                // Filtering, not taking best.values, keeps the source order.
                fl = fl.filter { it in bestSet }
            }
            // Counts only removed non-YouTube channels.
            Filters.hiddenCount = source.size - fl.size
        }
        // each YouTube channel goes just before the next visible regular channel that follows it
        // in the source list; those with none go at the end
        val regSet = fl.toHashSet()
        val ytBySrc = HashMap<Channel, MutableList<Channel>>(); val ytOrphan = ArrayList<Channel>()
        // srcAt[i] is the nearest visible regular channel after position i. With chs = [Y1, A, Y2,
        // B] and only A visible, srcAt[0] = A and srcAt[2] = null, so the result is [Y1, A, Y2].
        val srcAt = arrayOfNulls<Channel>(chs.size); run { var next: Channel? = null; for (i in chs.indices.reversed()) { srcAt[i] = next; if (!YtChannels.isYt(chs[i]) && chs[i] in regSet) next = chs[i] } }
        run { var idx = 0; for (ch in chs) { if (YtChannels.isYt(ch)) { val src = srcAt[idx]; if (src != null) ytBySrc.getOrPut(src) { ArrayList() }.add(ch) else ytOrphan.add(ch) }; idx++ } }
        val finalList = ArrayList<Channel>(fl.size + ytBySrc.size + ytOrphan.size)
        // remove makes sure each group of YouTube channels is added once, before its anchor.
        for (r in fl) { ytBySrc.remove(r)?.let { finalList.addAll(it) }; finalList.add(r) }
        finalList.addAll(ytOrphan)
        shown = finalList
        ChannelsProvider.cache = null; ChannelsProvider.cacheSrc = null                        // invalidate the channels provider cache
    }

    // rebuilds channels and guideRows from the saved layout (groups, order, favourites, hidden)
    // plus YouTube and user-source channels, then reapplies the filters
    fun applyLayout() {
        // A channel is dropped if hidden by key, or if it has an auto group and its original group
        // is hidden. The effective-group check then hides channels moved into a hidden group.
        val visible = all.filter { !Layout.hiddenCh.contains(Layout.key(it)) && (!ProSources.autoGroup.containsKey(Layout.key(it)) || !Layout.hiddenGroups.contains(it.group)) }
            .map { eff(it) }
            .filter { !Layout.hiddenGroups.contains(it.group) }
            .filter { Profiles.allows(it) }
        val byGroup = visible.groupBy { it.group }
        val groupIdx = HashMap<String, Int>()
        Layout.groupOrder.forEachIndexed { i, g -> groupIdx.putIfAbsent(g, i) }
        // "Locals" first, then the saved group order, unknown groups last
        val ordered = ArrayList<Channel>()
        // Groups not in groupOrder sort last. sortedBy is stable, so those groups keep their
        // first-appearance order from groupBy.
        for (g in byGroup.keys.sortedBy { if (it == "Locals") -1 else groupIdx[it] ?: Int.MAX_VALUE }) {
            val order = Layout.chOrder[g]
            var chs = byGroup[g]!!
            if (!order.isNullOrEmpty()) {
                val idx = HashMap<String, Int>(order.size * 2)
                order.forEachIndexed { i, k -> idx.putIfAbsent(k, i) }
                // Channels missing from the saved order go after the ordered ones, in their
                // existing relative order.
                chs = chs.sortedBy { idx[Layout.key(it)] ?: Int.MAX_VALUE }
            }
            ordered.addAll(chs)
        }
        val byKey = HashMap<String, Channel>(ordered.size * 2)
        for (ch in ordered) byKey.putIfAbsent(Layout.key(ch), ch)
        // Favourites follow their saved order, and keys with no laid-out channel are skipped.
        val favs = Layout.favs.mapNotNull { byKey[it] }.distinct()
        val favSet = favs.toHashSet()
        // Unlike chans, rows also drops channels that Net.hiddenNow reports.
        val rows = (favs + ordered.filter { it !in favSet })
            .filter { !Layout.hiddenCh.contains(Layout.key(it)) && !Net.hiddenNow(it) }
            .toMutableList()
        val chans = ordered.toMutableList()
        val locals = rows.count { it.group == "Locals" }
        // YouTube and user-source channels are inserted at their channel number (Locals at the top)
        val extra = (YtChannels.channels + UserSources.channels)
            .filter { !Layout.hiddenCh.contains(Layout.key(it)) && !Layout.hiddenGroups.contains(it.group) && !Net.hiddenNow(it) && Profiles.allows(it) }
        for (ch in extra.sortedBy { YtChannels.number(it) ?: Int.MAX_VALUE }) {
            // Example: number 5 with 2 Locals rows gives index 5 − 1 + 2 = 6, the 7th row. A
            // channel without a number is appended, and the index is clamped to the list size.
            val pos = if (ch.group == "Locals") 0 else ((YtChannels.number(ch) ?: (rows.size + 1)) - 1 + locals).coerceIn(0, rows.size)
            val at = rows.getOrNull(pos)
            if (at != null) Log.i("BooKooYT", "insert ${channelDisplayName(ch.name)} at #${pos + 1}; was #${pos + 1}: ${channelDisplayName(at.name)} (now #${pos + 2})")
            rows.add(pos, ch)
            // The channel goes into chans before the row it displaced, so both lists keep the same
            // relative order. If there is no such row, it is appended.
            val ci = if (at != null) chans.indexOf(at) else -1
            if (ci >= 0) chans.add(ci, ch) else chans.add(ch)
        }
        channels = chans
        guideRows = rows
        // When Bkx.apply returns a pair, it replaces both lists. On failure the computed lists
        // stay.
        try {
            Bkx.apply()?.let { (c, r) -> channels = c; guideRows = r }
        } catch (e: Throwable) {
            Log.w("BKTV", "layout: " + e)
        }
        // Logs where each group starts in the locally computed rows.
        var group: String? = null
        rows.forEachIndexed { i, ch ->
            if (ch.group != group) {
                group = ch.group
                Log.i("BooKooRows", "#${i + 1} starts group '$group' (${channelDisplayName(ch.name)})")
            }
        }
        val placed = HashSet<String>()
        for (ch in chans) placed.add(Layout.key(ch))
        // The remaining channels from `all` are added, so matchAll covers every channel, hidden
        // ones included.
        val rest = all.filter { Layout.key(it) !in placed }.map { eff(it) }
        matchAll = (chans + rest).map { ch -> ProSources.provGroup[Layout.key(ch)]?.let { ch.copy(group = it) } ?: ch }
        // matchAll changed after `channels` was assigned, so the streamId index must be rebuilt
        // again.
        sidIdx = null
        // Must run after `channels` is set, because applyFilters reads it.
        applyFilters()
    }

    // channel with its layout group override (user-chosen group, else automatic group)
    fun eff(ch: Channel): Channel { val k = Layout.key(ch); val g = Layout.chGroup[k] ?: ProSources.autoGroup[k]; return if (g != null) ch.copy(group = g) else ch }
    /**
     * Returns without calling `done` when the channel is YouTube, has no or an "f-" streamId, has
     * no creds, is already cached or is already pending. A failed fetch stores an empty list, so
     * it is not retried by ensure. The id is removed from pending only after the list is stored,
     * so pollers see both at once, and `done` runs on the main thread after `gen` is bumped.
     */
    fun ensure(ch: Channel, done: () -> Unit) {
        if (YtChannels.isYt(ch)) return
        val id = ch.streamId ?: return
        if (id.startsWith("f-")) return
        val c = creds ?: return
        if (shortCache.containsKey(id)) return
        if (pending.add(id)) pool.execute { val p = try { Net.shortEpg(c.first, c.second, c.third, id) } catch (e: Exception) { emptyList<Programme>() }; shortCache[id] = p; pending.remove(id); gen.incrementAndGet(); main.post { done() } }
    }
}
