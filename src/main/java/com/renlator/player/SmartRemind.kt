/*
 * Keeps user "smart reminder" rules as JSON in shared preferences and turns them into reminders on
 * a background thread. Series rules match upcoming programmes on one channel by a cleaned title
 * key, and sports rules match ESPN scoreboard events whose cleaned headline contains the key. For
 * a sports match, the first candidate channel airing a matching programme at kick-off is used when
 * one exists. Shared volatile state holds an apply throttle and a three-hour cache of fetched
 * games.
 */
package com.renlator.player

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

object SmartRemind {
    /**
     * kind "series" takes the series branch and any other kind is handled as sports; sid and
     * chName only locate the channel for series rules.
     */
    data class Rule(val kind: String, val key: String, val label: String, val sid: String?, val chName: String?)

    /**
     * The league label is used as the reminder's channel name when no channel airs the game.
     */
    private val PATHS = listOf(
        "football/nfl" to "NFL", "basketball/nba" to "NBA", "hockey/nhl" to "NHL",
        "baseball/mlb" to "MLB",
        "football/college-football" to "NCAA", "basketball/mens-college-basketball" to "NCAA"
    )

    /**
     * Written by the worker thread and read by callers; volatile makes each write visible across
     * threads.
     */
    @Volatile private var games: List<Game> = emptyList()
    @Volatile private var lastApply = 0L
    @Volatile private var gamesAt = 0L

    val SIDES = Regex("""\s+(vs\.?|at|@|versus)\s+|\s*@\s*""", RegexOption.IGNORE_CASE)

    data class Game(val headline: String, val start: Long, val league: String)

    /**
     * Lowercases the text, then turns each run of characters outside a-z0-9 into one space, so
     * "Lakers @ Celtics!" becomes "lakers celtics".
     */
    fun norm(s: String): String =
        s.lowercase(Locale.US).replace(Pattern.compile("[^a-z0-9]+").toRegex(), " ").trim()

    /**
     * Strips bracketed text, SxxEyy tags, "new", "season N" and "episode N" before norm, so "Show
     * (Pilot) S02E05" becomes "show".
     */
    fun seriesKey(s: String): String =
        norm(s.replace(Pattern.compile("\\(.*?\\)|\\[.*?]|\\bS\\d+\\s*E\\d+\\b|\\bnew\\b|\\bseason \\d+\\b|\\bepisode \\d+\\b",
            Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).toRegex(), ""))

    /** Opposing-sides split for sports: "Road @ Home", "A vs. B". */
    fun sides(title: String): List<String> =
        title.split(SIDES).map { it.trim() }.filter { it.length > 2 }.take(2)

    // ---- rules persistence ----
    @Synchronized fun rules(c: Context): List<Rule> = try {
        // Any malformed entry, such as one missing "k" or "key", makes the whole read return an
        // empty list.
        val arr = JSONArray(c.applicationContext.getSharedPreferences("bookoo", Context.MODE_PRIVATE)
            .getString("smart_rules", "[]") ?: "[]")
        (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            Rule(it.getString("k"), it.getString("key"), it.optString("l"),
                it.optString("sid").ifBlank { null }, it.optString("ch").ifBlank { null })
        }
    } catch (_: Throwable) { emptyList() }

    @Synchronized fun saveRules(c: Context, rules: List<Rule>) {
        val arr = JSONArray()
        // A null sid or chName is stored as "", which rules() turns back into null through
        // ifBlank.
        for (r in rules) arr.put(JSONObject().put("k", r.kind).put("key", r.key).put("l", r.label)
            .put("sid", r.sid ?: "").put("ch", r.chName ?: ""))
        c.applicationContext.getSharedPreferences("bookoo", Context.MODE_PRIVATE)
            .edit().putString("smart_rules", arr.toString()).apply()
    }

    fun addRule(c: Context, rule: Rule) {
        val cur = rules(c)
        // Duplicates are judged by kind and key alone, so a second rule that differs only in label
        // or channel is dropped.
        if (cur.any { it.kind == rule.kind && it.key == rule.key }) return
        saveRules(c, rules(c) + rule)
    }

    // ---- apply: create reminders for matching upcoming content ----
    private fun candidates(): List<Channel> {
        // If hidden channels are included but matchAll is empty, Repo.channels is used anyway.
        val full = if (Repo.matchIncludesHidden && Repo.matchAll.isNotEmpty()) Repo.matchAll else Repo.channels
        return if (Repo.matchIncludesHidden) full else Repo.channels
    }

    fun apply(c: android.content.Context, sync: Boolean = false) {
        val app = c.applicationContext
        val now = System.currentTimeMillis()
        // Max once per 3 minutes unless forced.
        if (!sync && now - lastApply < 3 * 60_000L) return
        lastApply = now
        Thread({
            val rules = rules(app)
            if (rules.isEmpty()) return@Thread
            val store = ReminderStore
            var added = 0
            // An exception ends only the current rule, and reminders added before it still count.
            for (r in rules) try {
                if (r.kind == "series") {
                    // The rule is looked up first by stream id, then by display name among the
                    // candidates; if neither matches, the rule is skipped.
                    val ch = r.sid?.let { Repo.findSid(it) }
                        ?: candidates().firstOrNull { channelDisplayName(it.name) == r.chName } ?: continue
                    for (pr in Repo.programmesFor(ch)) {
                        // Only programmes starting after now and at most 14 days (1,209,600,000
                        // ms) ahead are used.
                        if (pr.start <= now || pr.start > now + 14 * 86_400_000L) continue
                        if (seriesKey(pr.title) != r.key) continue
                        if (store.isSet(app, pr.title, pr.start)) continue
                        if (store.add(app, ch.streamId, channelDisplayName(ch.name), pr.title, pr.start, pr.stop, speak = false)) added++
                    }
                } else { // sports
                    for (g in upcomingGames()) {
                        if (!norm(g.headline).contains(r.key)) continue
                        // Skips the game if a stored reminder within two minutes of its start
                        // already mentions the key.
                        if (store.all(app).any { Math.abs(it.start - g.start) < 120_000L && norm(it.title).contains(r.key) }) continue
                        // First channel airing a matching programme at game time.
                        val hit = candidates().asSequence().mapNotNull { ch ->
                            Repo.programmesFor(ch).firstOrNull { p -> p.start <= g.start && p.stop > g.start && norm(p.title).contains(r.key) }
                                ?.let { p -> SmartRemindHit(ch, p) }
                        }.firstOrNull()
                        // A programme found on a channel may start before the game; without one,
                        // the reminder has no stream id, uses the league label and ends three
                        // hours (10,800,000 ms) after the game start.
                        val start = hit?.programme?.start ?: g.start
                        if (store.add(app, hit?.channel?.streamId, hit?.channel?.let { channelDisplayName(it.name) } ?: g.league,
                                g.headline, start, hit?.programme?.stop ?: (start + 3 * 3_600_000L), speak = false)) added++
                    }
                }
            } catch (_: Throwable) {}
            Log.i("BooKooRemind", "smart rules=${rules.size} added=$added")
        }, "bk-smartRemind").start()
    }

    // ---- ESPN schedule (2 weeks, all leagues), cached 3h ----
    private fun upcomingGames(): List<Game> {
        // An empty result is never cached, so each call after a failed fetch queries ESPN again.
        if (System.currentTimeMillis() - gamesAt < 3 * 3_600_000L && games.isNotEmpty()) return games
        val fmt = SimpleDateFormat("yyyyMMdd", Locale.US)
        val nowD = System.currentTimeMillis()
        // Produces "yyyyMMdd-yyyyMMdd" covering today to 14 days ahead in the device's default
        // time zone.
        val range = "${fmt.format(Date(nowD))}-${fmt.format(Date(nowD + 14 * 86_400_000L))}"
        val found = mutableListOf<Game>()
        // Each league is fetched in its own try, so one failing request leaves the other leagues'
        // games intact.
        for ((path, league) in PATHS) try {
            val url = "https://site.api.espn.com/apis/site/v2/sports/$path/scoreboard?dates=$range"
            val body = (java.net.URL(url).openConnection().apply {
                connectTimeout = 10_000; readTimeout = 15_000; setRequestProperty("User-Agent", "Mozilla/5.0")
            }.getInputStream().bufferedReader().use { it.readText() })
            val evs = JSONObject(body).optJSONArray("events") ?: continue
            for (i in 0 until evs.length()) {
                val e = evs.getJSONObject(i)
                // Times without seconds ("...T18:00Z") get ":00" added before parsing.
                val start = runCatching { java.time.Instant.parse(e.optString("date").let { d -> if (d.count { it == ':' } == 1) d.replace("Z", ":00Z") else d }).toEpochMilli() }.getOrNull() ?: continue
                if (start <= nowD) continue
                found += Game(e.optString("name"), start, league)
            }
        } catch (_: Throwable) {}
        if (found.isNotEmpty()) {
            games = found
            gamesAt = System.currentTimeMillis()
        }
        return found
    }
}

/** A channel airing a game's programme (SmartRemind's sports rules, WeatherToggleRemindFns). */
data class SmartRemindHit(val channel: Channel, val programme: Programme)
