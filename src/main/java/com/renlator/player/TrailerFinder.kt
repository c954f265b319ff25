/*
 * Looks up a trailer URL for a title and optional year by querying the iTunes Search API and
 * scoring its feature-movie results. If no result scores high enough, it fetches a YouTube search
 * page and scores the video entries that YT_RX matches. Both searches compare titles through key,
 * which lowercases a string and collapses non-alphanumeric runs to single spaces. find is the
 * entry point: it checks and fills the shared cache, so repeat lookups for a title-year pair skip
 * the network.
 */
package com.renlator.player

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import kotlin.io.readText

/**
 * Finds a movie's trailer URL.
 * Primary source is the Apple iTunes Search API, matched by title + year.
 * Falls back to scraping YouTube's search results page.
 * Cached per title+year in memory.
 */
object TrailerFinder {
    /**
     * Shared across threads. An empty value marks a pair for which both searches found nothing, so
     * that pair is not searched again.
     */
    val cache = ConcurrentHashMap<String, String>() // key -> url ("" = none)
    /**
     * Group 1 captures the 11-character video id and group 2 the first title text run. The lazy
     * gap of at most 800 characters lets the title be found shortly after the id.
     */
    val YT_RX = Regex("\"videoRenderer\":\\{\"videoId\":\"([A-Za-z0-9_-]{11})\".{0,800}?\"title\":\\{\"runs\":\\[\\{\"text\":\"(.*?)\"")

    /** Returns a trailer video URL, or null if none found. */
    fun find(context: Context, title: String, year: String?): String? {
        // Both the title and the year form the key, so "Alien" and "ALIEN!" with year 1979 share
        // the key "alien|1979". A null year gives "alien|".
        val k = "${key(title)}|${year ?: ""}"
        // A cached empty string is turned back into null, so a remembered miss returns at once
        // without a new search.
        cache[k]?.let { return it.ifEmpty { null } }

        val qKey = key(title)
        var url = itunesTrailer(title, year, qKey)
        Log.i("BooKooMovie", "trailer '$title' ($year) itunes → ${url ?: "none"}")
        if (url == null) url = youtubeTrailer(title, year)
        // The result is stored even when both searches fail, so a failed lookup is cached as "".
        cache[k] = url ?: ""
        return url
    }

    private fun itunesTrailer(title: String, year: String?, qKey: String): String? {
        val body = try {
            val encoded = URLEncoder.encode(title, "UTF-8")
            val url = URL("https://itunes.apple.com/search?term=$encoded&media=all&country=us&limit=50")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 10000
                setRequestProperty("User-Agent", "RenlaTor/5.32 (Android TV; +https://www.player.example)")
            }
            // This return exits the whole function, so a non-2xx status yields null without
            // reading the body.
            if (conn.responseCode !in 200..299) return null
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            Log.w("BooKooMovie", "itunes search failed '$title': ${e.message}")
            return null
        }
        return try {
            val results = JSONObject(body).optJSONArray("results") ?: return null
            var bestUrl: String? = null
            var bestScore = -1
            for (i in 0 until results.length()) {
                val r = results.optJSONObject(i) ?: continue
                // Require a movie result; media=all also returns other kinds.
                if (r.optString("kind") != "feature-movie") continue
                val url = r.optString("previewUrl")
                if (!url.startsWith("https://")) continue
                // Strips a "(1999)"-style year from the track name so that it can compare equal to
                // the query key.
                val rName = r.optString("trackName").replace(Regex("""\(\d{4}\)"""), "")
                val rKey = key(rName)
                val rYear = r.optString("releaseDate").take(4)
                var score = -1
                // An exact key match scores 10 and a prefix match in either direction scores 5.
                // Unrelated names stay at -1 and are skipped, so for example query "alien" against
                // "aliens" scores 5.
                if (rKey == qKey) score = 10
                else if (rKey.startsWith(qKey) || qKey.startsWith(rKey)) score = 5
                if (score >= 0) {
                    // A matching release year adds 5 and a year more than one off subtracts 6. A
                    // year exactly one off, or a missing year, leaves the score unchanged.
                    if (year != null && rYear == year) score += 5
                    else if (year != null && rYear.isNotEmpty() &&
                             Math.abs((rYear.toIntOrNull() ?: 0) - year.toInt()) > 1) score -= 6
                    if (score > bestScore) { bestScore = score; bestUrl = url }
                }
            }
            // The score must be at least 5. An exact title with a far year (10-6=4) or a prefix
            // match with a wrong year (5-6=-1) is rejected.
            if (bestUrl != null && bestScore >= 5) bestUrl else null
        } catch (e: Exception) {
            Log.w("BooKooMovie", "itunes search failed '$title': ${e.message}")
            null
        }
    }

    /** Fallback when iTunes has no match: scrape YouTube's search page for
     *  a "<Title> ... trailer" video. */
    private fun youtubeTrailer(title: String, year: String?): String? {
        val body: String
        val qKey: String
        try {
            qKey = key(title)
            // Collapses the double space left when year is null.
            val q = "$title ${year ?: ""} official trailer".replace(Regex(" +"), " ")
            val encoded = URLEncoder.encode(q, "UTF-8")
            val conn = (URL("https://www.youtube.com/results?search_query=$encoded")
                .openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 10000
                setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120 Safari/537.36")
                setRequestProperty("Accept-Language", "en-US,en;q=0.9")
            }
            if (conn.responseCode !in 200..299) return null
            body = conn.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            Log.w("BooKooMovie", "youtube search failed '$title': ${e.message}")
            return null
        }
        return try {
            var bestId: String? = null
            var bestScore = -1
            var position = 0
            // Only the first ten matched entries are considered.
            for (m in YT_RX.findAll(body).take(10)) {
                val vTitle = key(m.groupValues[2])
                // must look like a trailer about this title, reasonably close to top
                if (vTitle.contains("trailer") && " $vTitle ".contains(" $qKey ")
                    && !Pattern.compile("""\b(reaction|review|explained|fan made|fanmade|concept|parody|breakdown)\b""").matcher(vTitle).find()) {
                    // A title containing "official" at position 0 with the year scores 17, while a
                    // plain trailer at position 2 scores 8. position counts every matched entry,
                    // rejected ones included.
                    var score = if (vTitle.contains("official")) 15 else 10
                    if (year != null && vTitle.contains(year)) score += 2
                    score -= position
                    if (score > bestScore) { bestScore = score; bestId = m.groupValues[1] }
                }
                position++
            }
            bestId?.let { "https://www.youtube.com/watch?v=$it" }.also {
                Log.i("BooKooMovie", "trailer '$title' ($year) youtube search → ${it ?: "none"}")
            }
        } catch (e: Exception) {
            Log.w("BooKooMovie", "youtube search failed '$title': ${e.message}")
            null
        }
    }

    /**
     * For example, "Spider-Man: No Way Home" becomes "spider man no way home".
     */
    fun key(s: String): String =
        s.lowercase(Locale.US).replace(Regex("[^a-z0-9]+"), " ").trim()
}
