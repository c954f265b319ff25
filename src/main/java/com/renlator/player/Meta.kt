/*
 * Looks up TV show details for a guide title on TVmaze and hands the result to a callback on the
 * main thread. fetch filters and cleans the title, answers from a shared cache when it can, and
 * otherwise waits 450 ms on the main handler before running the network call on one background
 * thread. That outcome is cached, merged with any entry stored under the raw title, and posted
 * back. A shared counter drops every callback except the newest fetch's, so rapid calls are
 * debounced.
 */
package com.renlator.player

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

object Meta {

    /**
     * One daemon worker runs lookups one at a time, in the order they were queued, and does not
     * keep the process alive.
     */
    val io: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "meta").apply { isDaemon = true } }
    val main = Handler(Looper.getMainLooper())
    /**
     * Values are either Info or MISS, because ConcurrentHashMap cannot store null. It is written
     * on the worker thread and read on the calling thread.
     */
    val cache = ConcurrentHashMap<String, Any?>()
    /**
     * Marks a lookup that found nothing so it is not repeated. Casting it with as? Info gives
     * null.
     */
    val MISS = Any()

    // Bumped on every request; callbacks belonging to an older request are dropped.
    val seq = AtomicLong(0L)

    /**
     * When canSkip is true, live, news, sports and shopping titles get no lookup. Word boundaries
     * keep matches to whole words.
     */
    val skipRx = Regex(
        "\\b(news|breaking|weather|sportscenter|live\\s*game|kickoff|press conference|" +
            "local news|cnn|msnbc|fox news|espn game|nfl network|mlb network|nhl network|" +
            "nba tv|ppv|pay.?per.?view|shopping|auction|infomercial)\\b",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Quality and feed tags are removed from the query, so "Lost HD East" becomes "Lost".
     */
    val junk = Regex("\\b(uhd|fhd|hd|sd|4k|hevc|h265|backup|\\+1|east|west)\\b", RegexOption.IGNORE_CASE)
    val yearRx = Regex("\\((\\d{4})\\)")

    data class Info(
        val title: String,
        val actors: List<String>,
        val year: String?,
        val genres: List<String>,
        val imageUrl: String?,
        val summary: String?,
        val source: String,
        val sourceUrl: String,
    )

    /**
     * Every path posts done instead of calling it directly, so it always runs later on the main
     * thread, and only if no newer fetch has started.
     */
    fun fetch(title: String, canSkip: Boolean, done: (Long, Info?) -> Unit) {
        val seqNow = seq.incrementAndGet()
        val raw = title.trim()
        if (raw.isEmpty() || (canSkip && skipRx.containsMatchIn(raw))) {
            main.post { if (seqNow == seq.get()) done(seqNow, null) }
            return
        }
        val (query, year) = normalize(raw)
        if (query.length < 2) {
            main.post { if (seqNow == seq.get()) done(seqNow, null) }
            return
        }
        val key = cacheKey(raw)
        // Known details stored under "raw:" plus the lowercased title are used to fill gaps in the
        // TVmaze result.
        val fallback = cache["raw:${raw.lowercase()}"] as? Info
        val hit = cache[key]
        // A hit can be MISS, which is answered with the fallback alone.
        if (hit != null) {
            // A cached miss falls back to whatever was known before.
            main.post { if (seqNow == seq.get()) done(seqNow, hit as? Info ?: fallback) }
            return
        }
        // If another fetch arrives within 450 ms, this request is stale and never reaches the
        // network.
        main.postDelayed({
            if (seqNow != seq.get()) return@postDelayed
            io.execute {
                val info = try {
                    fetchTvMaze(query, year)
                } catch (_: Exception) {
                    null
                }
                // The result is cached even when its callback will be dropped, so a later request
                // for the same title reuses it.
                cache[key] = info ?: MISS
                // On merge, the fallback's actors, image and summary win. TVmaze's title, year,
                // genres and sourceUrl win. The source label is TVmaze only if it supplied actors
                // or an image.
                val merged = when {
                    info == null -> fallback
                    fallback == null -> info
                    else -> Info(
                        title = if (info.title.isBlank()) fallback.title else info.title,
                        actors = if (fallback.actors.isEmpty()) info.actors else fallback.actors,
                        year = info.year ?: fallback.year,
                        genres = if (info.genres.isEmpty()) fallback.genres else info.genres,
                        imageUrl = fallback.imageUrl ?: info.imageUrl,
                        summary = fallback.summary?.takeIf { it.isNotBlank() } ?: info.summary,
                        source = if (info.actors.isNotEmpty() || info.imageUrl != null) info.source else fallback.source,
                        sourceUrl = info.sourceUrl,
                    )
                }
                main.post { if (seqNow == seq.get()) done(seqNow, merged) }
            }
        }, 450)
    }

    fun normalize(raw: String): Pair<String, String?> {
        // Runs of modifier-letter, superscript and subscript characters become spaces.
        var s = raw.replace(Regex("[\\u02B0-\\u02FF\\u1D2C-\\u1D6A\\u1D9B-\\u1DBF\\u2070-\\u209F]+"), " ").trim()
        val year = yearRx.find(s)?.groupValues?.getOrNull(1)
        s = s.replace(yearRx, " ")
        // Keeps only the text before the first separator that has spaces on both sides, so "Fargo
        // (2014) - S01" gives "Fargo" with year "2014", while hyphenated names stay whole.
        s = s.split(Regex("""\s+[-\u2013:|]\s+"""))[0].trim()
        s = junk.replace(s, " ").replace(Regex("""\s{2,}"""), " ").trim()
        return s to year
    }

    fun cacheKey(raw: String): String {
        val (query, year) = normalize(raw)
        // "Fargo (2014)" gives the key "fargo|2014", capped at 120 characters.
        return (query.lowercase() + (year?.let { "|$it" } ?: "")).take(120)
    }

    /**
     * Returns null when the connection fails, the status is not 2xx, or the name does not match.
     * JSON errors are thrown and caught by fetch.
     */
    fun fetchTvMaze(query: String, year: String?): Info? {
        val url = "https://api.tvmaze.com/singlesearch/shows?q=${URLEncoder.encode(query, "UTF-8")}&embed=cast"
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 6000
            readTimeout = 8000
            setRequestProperty("User-Agent", "RenlaTor/5.6 (Android TV guide metadata; +https://www.tvguide-app.example)")
            setRequestProperty("Accept", "application/json")
            instanceFollowRedirects = true
        }
        val code = try {
            conn.responseCode
        } catch (_: Exception) {
            return null
        }
        if (code == 404 || code !in 200..299) return null
        val root = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        val name = root.optString("name")
        val premiered = root.optString("premiered")
        if (!matchesQuery(query, name, year, premiered)) return null
        val castArr = root.optJSONObject("_embedded")?.optJSONArray("cast")
        val actors = mutableListOf<String>()
        if (castArr != null) {
            // Takes at most the first eight cast entries and skips blank names.
            for (i in 0 until minOf(castArr.length(), 8)) {
                val personName = castArr.optJSONObject(i)?.optJSONObject("person")?.optString("name")?.trim()
                if (!personName.isNullOrBlank()) actors.add(personName)
            }
        }
        val genres = mutableListOf<String>()
        root.optJSONArray("genres")?.let { arr ->
            for (i in 0 until arr.length()) arr.optString(i).takeIf { it.isNotBlank() }?.let(genres::add)
        }
        // Uses the medium image if there is one, otherwise the original.
        val img = root.optJSONObject("image")?.optString("medium")?.takeIf { it.isNotBlank() }
            ?: root.optJSONObject("image")?.optString("original")?.takeIf { it.isNotBlank() }
        // HTML tags in the summary are replaced by spaces and whitespace is collapsed.
        val summary = root.optString("summary").replace(Regex("<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim()
            .takeIf { it.isNotBlank() }
        // "2014-10-15" gives "2014", and a missing date gives null.
        val showYear = premiered.take(4).takeIf { it.length == 4 }
        return Info(
            title = name,
            actors = actors,
            year = showYear,
            genres = genres,
            imageUrl = img,
            summary = summary,
            source = "TVmaze",
            sourceUrl = root.optJSONObject("url")?.toString()?.takeIf { false }
                ?: root.optString("url").takeIf { it.isNotBlank() }
                ?: "https://www.tvmaze.com",
        )
    }

    // Accepts the result only if its name is close enough to the query and the premiere year fits.
    private fun matchesQuery(query: String, name: String, year: String?, premiered: String): Boolean {
        val q = query.lowercase().replace(Regex("[^a-z0-9]+"), " ").trim()
        val n = name.lowercase().replace(Regex("[^a-z0-9]+"), " ").trim()
        if (q.isEmpty() || n.isEmpty()) return false
        // If neither name contains the other, words longer than one letter are compared. "star
        // trek voyager" against "star trek discovery" shares 2 of 3 words, which is 0.67, so it is
        // rejected.
        if (q != n && !q.contains(n) && !n.contains(q)) {
            val qt = q.split(" ").filter { it.length > 1 }.toSet()
            val nt = n.split(" ").filter { it.length > 1 }.toSet()
            if (qt.isEmpty() || nt.isEmpty()) return false
            val common = qt.intersect(nt).size
            val ratio = common.toDouble() / maxOf(qt.size, nt.size)
            if (ratio < 0.8) return false
        }
        // The year is checked only when the premiere date is present.
        if (year != null && premiered.length >= 4 && !premiered.take(4).equals(year)) return false
        return true
    }
}
