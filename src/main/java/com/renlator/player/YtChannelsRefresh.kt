/*
 * Runs on a caller's thread and fills the shared YtChannels state: `lists` (video pools per source
 * key), `live`, `descs` and the `memo` schedule cache. The order is fixed. Prefs are loaded once,
 * then the time gate is checked, then the podcast sources (FETCH) are walked, then the user's
 * saved sources (USER). Only if something changed is the result saved, `memo` cleared and the
 * guide notified.
 */
package com.renlator.player

import android.content.Context
import android.util.Log
import org.json.JSONObject

/**
 * Background refresh of the YouTube guide channels. The cached lists are loaded from prefs
 * once. After that, every source's public RSS feed is read again, at most every 3 h unless
 * forced. When the feed gives nothing usable, the channel's videos page is scraped instead.
 */
internal class YtChannelsRefresh(private val force: Boolean) : Runnable {
    override fun run() {
        with(YtChannels) {
            // The flag is set before loading, so a parse failure is logged and not retried in this
            // process.
            if (!cacheLoaded) {
                cacheLoaded = true
                runCatching {
                    val p = app?.getSharedPreferences("bookoo_yt", Context.MODE_PRIVATE)
                    p?.getString("lists", null)?.let { s ->
                        val root = JSONObject(s)
                        root.keys().forEach { k ->
                            val arr = root.getJSONArray(k)
                            lists[k] = List(arr.length()) { i ->
                                val o = arr.getJSONObject(i)
                                YtVideo(
                                    id = o.getString("i"), title = o.getString("t"),
                                    durSec = o.getInt("d"),
                                    desc = o.optString("x").takeIf { it.isNotBlank() },
                                )
                            }
                        }
                    }
                    p?.getString("descs", null)?.let { s ->
                        val root = JSONObject(s)
                        root.keys().forEach { descs[it] = root.getString(it) }
                    }
                    lastRefresh = p?.getLong("at", 0L) ?: 0L
                    memo.clear()
                    // Cached pools can feed the guide before any network read, so the guide is
                    // told as soon as they load.
                    if (lists.isNotEmpty()) notifyGuide()
                }.onFailure { Log.w("BooKooYT", "load: ${it.message}") }
            }
            val now = System.currentTimeMillis()
            // The window is 3 h, which is 10,800,000 ms. If the last refresh was at 10:00, a
            // non-forced call at 12:30 returns here.
            if (!force && now - lastRefresh < 3 * 60 * 60 * 1000L) return
            // The time is stamped before any fetch, so the 3 h window counts from this attempt
            // even if every fetch fails.
            lastRefresh = now
            var changed = false
            FETCH.forEach { s ->
                // Sources known only by their handle: read the channel id from the channel page.
                val cid = s.channelId.ifBlank {
                    // The ID is taken from the identifier meta tag, or else from an RSS feed link
                    // on the page. "UC" plus 22 characters gives the 24-character ID. FETCH
                    // sources always have a blank `channelId`, so this lookup runs for each of
                    // them.
                    http("https://www.youtube.com/@${s.handle}", 600_000)?.let { page ->
                        Regex("<meta itemprop=\"identifier\" content=\"(UC[\\w-]{22})\"")
                            .find(page)?.groupValues?.get(1)
                            ?: Regex("feeds/videos\\.xml\\?channel_id=(UC[\\w-]{22})")
                                .find(page)?.groupValues?.get(1)
                    } ?: ""
                }
                // Without an ID, this source also skips the live check below.
                if (cid.isBlank()) return@forEach
                // Long-form uploads: RSS, with durations filled in from the videos page where
                // the feed has none.
                val feed = run feed@{
                    val xml = http(
                        "https://www.youtube.com/feeds/videos.xml?channel_id=$cid", 400_000,
                    ) ?: return@feed null
                    if ("<feed" !in xml) return@feed null
                    // The RSS entries carry no length, so lengths already known are copied over by
                    // video ID.
                    val prior = videos(s).associateBy { it.id }
                    // Splitting on "<entry>" leaves the feed header as the first piece, which
                    // `drop(1)` discards.
                    val parsed = xml.split("<entry>").drop(1).mapNotNull { e ->
                        val id = Regex("<yt:videoId>([\\w-]{11})</yt:videoId>")
                            .find(e)?.groupValues?.get(1) ?: return@mapNotNull null
                        val link = Regex("<link rel=\"alternate\" href=\"([^\"]+)\"")
                            .find(e)?.groupValues?.get(1) ?: ""
                        if (link.contains("/shorts/")) return@mapNotNull null
                        val title = Regex("<title>([\\s\\S]*?)</title>").find(e)
                            ?.groupValues?.get(1)?.unxml() ?: return@mapNotNull null
                        // Only a display-safe, flattened description is kept.
                        val longDesc = Regex("<media:description>([\\s\\S]*?)</media:description>")
                            .find(e)?.groupValues?.get(1)?.let { it.unxml().cleanDesc() }
                        // A duration of 0 marks the length as unknown until the videos page fills
                        // it.
                        YtVideo(id = id, title = title, durSec = prior[id]?.durSec ?: 0, desc = longDesc)
                    }.takeIf { it.isNotEmpty() } ?: return@feed null
                    // Missing durations come from the videos page. Entries whose length is
                    // still unknown after that are dropped.
                    if (parsed.none { it.durSec == 0 }) parsed
                    else fetchVideosPage(s, true)?.associateBy { it.id }.let { fmap ->
                        parsed.map { v -> if (v.durSec != 0) v else v.copy(durSec = fmap?.get(v.id)?.durSec ?: 0) }
                            .filter { it.durSec > 0 }
                    }
                } ?: fetchVideosPage(s, false) // no usable RSS feed → scrape
                // An empty list from the RSS step is not null, so it skips the scrape fallback and
                // lands here doing nothing.
                if (!feed.isNullOrEmpty()) {
                    // Keep known durations + descriptions where the new entry lacks them.
                    val prior = videos(s).associateBy { it.id }
                    // The merge keeps the new entry's values and falls back to the earlier ones
                    // only where the new ones are missing.
                    val merged = feed.map { v ->
                        prior[v.id]?.let {
                            v.copy(
                                durSec = if (v.durSec > 0) v.durSec else it.durSec,
                                desc = v.desc ?: it.desc,
                            )
                        } ?: v
                    }
                    // Per-source minimum length for a long upload.
                    val newLong = merged.filter { it.durSec >= s.minLongSec }
                    // FETCH sources use the default `minLongSec` of 1200, so a 1,199-second upload
                    // is dropped. An empty result never replaces an existing pool.
                    if (newLong.isNotEmpty() && newLong != lists[s.key]) {
                        lists[s.key] = newLong
                        changed = true
                    }
                    Log.i(
                        "BooKooYT",
                        "${s.key}: ${newLong.size} long uploads (newest ${newLong.firstOrNull()?.id})",
                    )
                }
                // Podcast sources skip the live check.
                val found = if (s.group == "Podcasts") null else checkLive(cid)
                // Podcast sources always give null here, so any live entry stored for them is
                // removed and counts as a change.
                val prevLive = live[s.key]
                if (found?.id != prevLive?.id) {
                    if (found == null) live.remove(s.key) else live[s.key] = found
                    changed = true
                }
            }
            USER.forEach f@{ s ->
                // User sources: "UC…" ids read the channel feed, anything else a playlist feed.
                // Unknown durations default to 30 min.
                val feed = run feed@{
                    // The user's ID picks the feed type: an ID starting with "UC" reads the
                    // channel uploads feed, and anything else reads a playlist feed.
                    val xml = http(
                        "https://www.youtube.com/feeds/videos.xml?" +
                            (if (s.channelId.startsWith("UC")) "channel_id=" else "playlist_id=") +
                            s.channelId, 400_000,
                    ) ?: return@feed null
                    if ("<feed" !in xml) return@feed null
                    val prior = videos(s).associateBy { it.id }
                    xml.split("<entry>").drop(1).mapNotNull { e ->
                        val id = Regex("<yt:videoId>([\\w-]{11})</yt:videoId>")
                            .find(e)?.groupValues?.get(1) ?: return@mapNotNull null
                        // The whole entry is searched for "/shorts/", not only its alternate link.
                        if (e.contains("/shorts/")) return@mapNotNull null
                        val title = Regex("<title>([\\s\\S]*?)</title>")
                            .find(e)?.groupValues?.get(1)?.unxml() ?: return@mapNotNull null
                        // User pools keep a prior length only if it is positive, so a new video
                        // gets 1800 s (a 30-minute slot) in `programmes`.
                        YtVideo(
                            id = id, title = title,
                            durSec = prior[id]?.durSec?.takeIf { it > 0 } ?: 1800,
                            desc = null,
                        )
                    }
                }
                // A failed or empty feed leaves the existing pool as it is.
                if (feed.isNullOrEmpty()) return@f
                // Durations and titles take part in the comparison, so a changed default length
                // also counts as a change.
                if (feed != lists[s.key]) {
                    lists[s.key] = feed
                    changed = true
                }
            }
            // `memo` is cleared after the save, so the next `programmes` call rebuilds each
            // schedule from the new pools rather than returning the schedule memoised for this
            // minute.
            if (changed) { save(); memo.clear(); notifyGuide() }
        }
    }
}
