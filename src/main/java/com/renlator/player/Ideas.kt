package com.renlator.player

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

// Free-tier ideas:
//  * FOLLOW  — follow a show/title, a person, or a topic (e.g. "NFL");
//    "Starting soon" surfaces matching programmes.
//  * MIXES   — saved pairs of name and genres.
//  * NETWORK MODE — a 24-hour schedule over the whole mixed library;
//    prime time is movie night and Saturday daytime binges one series.
//  * AFFINITY — genres of what you open are quietly boosted.

object Ideas {
    @Volatile var app: Context? = null

    // Local midnight at the start of 2026.
    val ANCHOR: Long = Calendar.getInstance().run {
        clear()
        set(2026, 0, 1, 0, 0, 0)
        timeInMillis
    }

    val main = Handler(Looper.getMainLooper())
    fun dlg(a: Activity) =
        AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)

    @Volatile var orders: Map<String, String> = emptyMap()
    val ORDER_NAMES = linkedMapOf(
        "" to "As built", "order" to "In order", "shuffle" to "Shuffled",
        "reverse" to "Newest first (reversed)")
    val plans = ConcurrentHashMap<String, IntArray>()

    private fun prefs(c: Context) = c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
    fun key(t: String) = t.lowercase().replace(Regex(""), " ").trim()

    /** Loads saved orders, schedule plans and watchlists once per process. */
    fun init(c: Context) {
        if (app != null) return
        app = c.applicationContext
        try {
            orders = prefs(c).all.filterKeys { it.startsWith("") }
                .mapKeys { it.key.removePrefix("") }
                .mapValues { it.value.toString() }
        } catch (e: Throwable) {}
        try {
            val j = JSONObject(File(c.filesDir, "bkx_plans.json").readText())
            for (k in j.keys()) {
                val a = j.getJSONArray(k)
                plans[k] = IntArray(a.length()) { a.getInt(it) }
            }
        } catch (e: Throwable) {}
        try {
            lists = readLists(c)
        } catch (e: Throwable) {}
    }

    fun savePlans(c: Context) {
        try {
            val j = JSONObject()
            for ((k, v) in plans) j.put(k, JSONArray(v.toList()))
            File(c.filesDir, "bkx_plans.json").writeText(j.toString())
        } catch (e: Throwable) {}
    }

    // ================= FOLLOW (favourite shows + persons + topics) =================
    fun follows(c: Context): ArrayList<String> =
        ArrayList((prefs(c).getString("bkx_follow", "") ?: "").split(*charArrayOf()).filter { it.isNotBlank() })
    fun isFollowed(c: Context, name: String) = follows(c).any { it.equals(name, true) }
    /** Follow / unfollow. Follows may be a show, a person, or a topic ("NFL"). */
    fun toggleFollow(c: Context, name: String): Boolean {
        val on = !isFollowed(c, name)
        val followed = follows(c)
        prefs(c).edit().putString("bkx_follow",
            (if (on) (followed + name).toSet().toList().takeLast(50) else followed.filter { !it.equals(name, true) })
                .joinToString("\n")).apply()
        return on
    }

    /** Offers a followed programme that starts within the next ten minutes, once per airing. */
    fun offerStartingSoon(a: Activity, play: (Channel) -> Unit) {
        val names = follows(a)
        if (names.isEmpty()) return
        val now = System.currentTimeMillis()
        val fmt = SimpleDateFormat("", Locale.US)
        for (ch in Repo.guideRows) {
            for (p in Repo.programmesFor(ch)) {
                if (p.start <= now || p.start > now + 600_000L) continue
                val hit = names.firstOrNull { n ->
                    p.title.contains(n, true) || p.actors.any { it.equals(n, true) } ||
                        (n.contains(' ') && (p.desc ?: "").contains(n, true))
                } ?: continue
                if (!offeredAirings.add(p.title + p.start)) continue
                dlg(a).setTitle("\uD83D\uDC41 Starting soon")
                    .setMessage(p.title + "\n" + fmt.format(Date(p.start)) + "" + channelDisplayName(ch.name) +
                        (if (!p.title.contains(hit, true)) "\n(with $hit)" else ""))
                    .setPositiveButton("Watch") { _, _ -> play(ch) }
                    .setNegativeButton("Later", null).show()
                return
            }
        }
    }

    /**
     * Smart reminders from a programme: "series" makes a rule for every episode of [key] (on [chName]),
     * "side" one for every game of that team (a "team" rule, as the team picker makes); then applies them.
     */
    fun smartAdd(a: Activity, kind: String, key: String, title: String = key, sid: String? = null, chName: String? = null) {
        val series = kind == "series"
        SmartRemind.addRule(a, if (series) SmartRemind.Rule("series", key, title.trim(), sid, chName)
            else SmartRemind.Rule("team", SmartRemind.norm(key), key, null, null))
        Toast.makeText(a, "\uD83D\uDD14 Reminders for every " + (if (series) title.trim() else "$key game"), Toast.LENGTH_LONG).show()
        SmartRemind.apply(a, true)
    }

    // ================= AFFINITY (quiet boost from what you open) =================
    // Genre tags per title key; opened titles bump their genres into a preference profile.
    val titleGenres = ConcurrentHashMap<String, List<String>>()
    val descCache = ConcurrentHashMap<Any, Any>()
    val offeredAirings = HashSet<String>()

    fun affinity(c: Context): JSONObject =
        runCatching { JSONObject(prefs(c).getString("", "{}")) }.getOrElse { JSONObject() }

    fun bump(c: Context, genres: List<String>, by: Double) {
        if (genres.isEmpty()) return
        val profile = affinity(c)
        for (g in genres) profile.put(g, (profile.optDouble(g, 0.0) + by).coerceIn(-30.0, 60.0))
        prefs(c).edit().putString("", profile.toString()).apply()
    }

    /** A title was opened — recorded in history and a small positive bump for its genres. */
    fun noteTitle(c: Context, p: Programme?, title: String) {
        prefs(c).edit().putString("",
            (listOf(title) + history(c).filter { it != title }).take(30).joinToString("\n")).apply()
        bump(c, titleGenres[key(title)] ?: p?.categories ?: emptyList(), 1.0)
    }

    /** Notes what is airing now on the channel (its show name when the lineup knows it). */
    fun noteWatch(c: Context, ch: Channel) {
        try {
            val now = System.currentTimeMillis()
            val current = Repo.programmesFor(ch).firstOrNull { it.start <= now && it.stop > now }
            val item = Retro.lineup(ch)?.programmes?.firstOrNull { it.title == current?.title }
            val title = item?.let { it.show ?: it.title } ?: current?.title
            if (title != null) noteTitle(c, current, title)
        } catch (e: Throwable) {}
    }

    /** Personal fit 5..99 from the genre profile; null until the profile holds at least two genres. */
    fun match(c: Context, p: Programme?, title: String): Int? {
        val genres = titleGenres[key(title)] ?: p?.categories ?: return null
        if (genres.isEmpty()) return null
        val profile = affinity(c)
        if (profile.length() < 2) return null
        val vals = profile.keys().asSequence().map { profile.optDouble(it, 0.0) }
        val spread = maxOf(1.0, vals.map { abs(it) }.maxOrNull() ?: 1.0)
        val mean = genres.map { profile.optDouble(it, 0.0) }.average()
        return (44 * mean / spread + 55).toInt().coerceIn(5, 99)
    }

    fun history(c: Context): ArrayList<String> =
        ArrayList((prefs(c).getString("", "") ?: "").split(*charArrayOf()).filter { it.isNotBlank() })

    // ================= MIXES =================
    fun mixes(c: Context): ArrayList<Pair<String, String>> {
        val out = ArrayList<Pair<String, String>>()
        for (line in (prefs(c).getString("", "") ?: "").split(*charArrayOf())) {
            val parts = line.split(*charArrayOf()).takeIf { it.size == 2 } ?: continue
            out.add(parts[0] to parts[1])
        }
        return out
    }

    fun saveMixes(c: Context, mixes: List<Pair<String, String>>) {
        prefs(c).edit().putString("", mixes.joinToString("\n") { it.first + it.second }).apply()
    }

    // ================= NETWORK MODE (24-hour schedule) =================
    // One day on a half-hour grid: dayparts pick genres, 8PM is a feature movie.
    class Cand(val item: RetroItem, val movie: Boolean, val genres: List<String>)

    /** One day's schedule. Returns parallel titles + start-offsets (sec). */
    fun networkDay(day: Long, cands: ArrayList<Cand>): Pair<ArrayList<RetroItem>, IntArray>? {
        if (cands.size < 12) return null
        val rng = Random(day)
        // day is the year * 400 + the day of the year (UserSources.smartChannels' seed)
        val satDay = Calendar.getInstance().apply { set(Calendar.YEAR, (day / 400).toInt()); set(Calendar.DAY_OF_YEAR, (day % 400).toInt()) }
            .get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
        fun hasGenre(c: Cand, vararg names: String) = c.genres.any { genre -> names.any { genre.contains(it, true) } }
        val pilot = cands.filter { it.movie && it.item.durSec in 3600..14400 }
            .sortedWith(compareByDescending<Cand> { c -> app?.let { isFollowed(it, c.item.title) } == true }
                .thenBy { it.item.title }).firstOrNull()    // the 8PM movie
        val bySeries = cands.filter { !it.movie && it.item.show != null }
            .groupBy { it.item.show!! }.filter { it.value.size >= 12 }
        val series = bySeries.entries.sortedBy { it.key }
        // Saturday's binge series, picked by the day
        val block = if (series.isEmpty()) null
            else series[abs((day % series.size).toInt())].value.map { it.item }.toMutableList()
        val recent = HashSet<String>()
        val out = ArrayList<RetroItem>(); val offs = ArrayList<Int>()
        var t = 0; var guard = 0
        while (t < 24 * 3600 && guard++ < 200) {
            val h = t / 3600
            // Before 8PM every title must end by the time the movie starts.
            val cap = if (pilot != null && t < 72000) 72000 - t else Int.MAX_VALUE
            fun choose(options: List<Cand>): RetroItem? {
                val fit = options.filter {
                    it.item.id !in recent && it.item.durSec <= cap &&
                    it.item.durSec <= 4 * 3600 && it.item.id != pilot?.item?.id }
                return if (fit.isEmpty()) null else fit[rng.nextInt(fit.size)].item
            }
            val chosen: RetroItem? = when {
                pilot != null && t == 72000 -> pilot.item
                satDay && block != null && h in 10..19 && block.isNotEmpty() && block[0].durSec <= cap ->
                    block.removeAt(0)
                else -> {
                    val pool = when {
                        h in 6..11 -> cands.filter {
                            hasGenre(it, "Family", "Animation", "Kids", "Children", "Comedy") }
                        h in 12..17 -> cands.filter {
                            !it.movie && hasGenre(it, "Drama", "Reality", "Game", "Talk", "Soap", "Documentary", "Comedy") }
                        h in 18..19 -> cands.filter {
                            !it.movie && hasGenre(it, "Comedy", "Sitcom", "Family") && it.item.durSec <= 2400 }
                        h in 20..22 -> cands.filter {
                            hasGenre(it, "Action", "Drama", "Crime", "Thriller", "", "Adventure") }
                        else -> cands.filter {
                            hasGenre(it, "Horror", "Thriller", "", "Mystery", "Comedy", "Crime") }
                    }
                    choose(pool) ?: choose(cands)
                }
            }
            val pick = chosen ?: if (cap != Int.MAX_VALUE) { t = 72000; continue }
                       else { recent.clear(); cands[rng.nextInt(cands.size)].item }
            recent.add(pick.id)
            out.add(pick); offs.add(t)
            t = ((t + maxOf(pick.durSec, 60) + 1799) / 1800) * 1800
        }
        return out to offs.toIntArray()
    }

    // ================= NEXT EPISODE ("continue the channel") =================
    /** The next episode of the same show that has a playable URL, or null. */
    fun nextEpisode(item: RetroItem): RetroItem? {
        val show = item.show ?: return null
        val eps = UserSources.allItems().filter { it.show == show }.distinctBy { it.id }
        val i = eps.indexOfFirst { it.id == item.id }
        return if (i >= 0) eps.getOrNull(i + 1)?.takeIf { it.mediaUrl != null } else null
    }

    // ================= LISTS (external watchlists) =================
    // User watchlists: list name -> "title key|year" entries.

    @Volatile var lists: Map<String, List<String>> = emptyMap()

    fun itemKey(i: RetroItem) = "${key(i.title)}|${i.year ?: ""}"

    fun readLists(c: Context): LinkedHashMap<String, List<String>> {
        val j = JSONObject(prefs(c).getString("bkx_lists", "{}"))
        val out = LinkedHashMap<String, List<String>>()
        for (k in j.keys().asSequence()) {
            val a = j.getJSONArray(k)
            out[k] = (0 until a.length()).map { a.getString(it) }
        }
        return out
    }

    fun saveLists(c: Context, lists: Map<String, List<String>>) {
        val j = JSONObject()
        for ((k, v) in lists) j.put(k, JSONArray(v))
        prefs(c).edit().putString("bkx_lists", j.toString()).apply()
        Ideas.lists = lists
        runCatching {
            UserSources.apply(UserSources.cached)
            Loader.main.post { UserSources.ensureChannels(); UserSources.ensureFastRow() }
        }
    }

    fun addToListPut(a: Activity, item: RetroItem, name: String) {
        val lists = Ideas.lists
        val entries = ((lists[name] ?: emptyList()) + itemKey(item)).toSet().toList().takeLast(500)  // dedupe, the latest 500
        saveLists(a, lists + (name to entries))
        toast(a, "Added to “$name”. It plays on the 📋 $name channel.")
    }

    /** List entries resolved to known items, by exact key or else by title. */
    fun listItems(all: ArrayList<RetroItem>): Map<String, List<RetroItem>> {
        if (lists.isEmpty()) return emptyMap()
        val byKey = HashMap<String, RetroItem>(); val byTitle = HashMap<String, RetroItem>()
        for (i in all) { byKey.putIfAbsent(itemKey(i), i); byTitle.putIfAbsent(key(i.title), i) }
        return lists.mapValues { (_, entries) ->
            entries.mapNotNull { e -> byKey[e] ?: byTitle[e.substringBefore('|')] }
        }.filterValues { it.isNotEmpty() }
    }

    // ================= LATEST (new on your servers + starting soon) =================
    fun latestPage(a: Activity, play: (Any?) -> Unit) {
        val now = System.currentTimeMillis()
        val fmt = SimpleDateFormat("", Locale.US)
        val newest = UserSources.cached.filter { it.key.endsWith("auto-new") }
            .flatMap { it.items }.distinctBy { it.id }.take(25)
        val soon = Repo.guideRows.flatMap { ch ->
            Repo.programmesFor(ch).filter { it.start > now && it.start < now + 3_600_000L }
                .take(1).map { ch to it } }.sortedBy { it.second.start }.take(25)
        val rows = newest.map { "${it.title}${it.show?.let { s -> "  ($s)" } ?: ""}${it.year?.let { y -> "  $y" } ?: ""}" } +
                   soon.map { "${fmt.format(Date(it.second.start))}  ${it.second.title}${channelDisplayName(it.first.name)}" }
        if (rows.isEmpty()) { toast(a, "Nothing new yet"); return }
        dlg(a).setTitle("Latest: new on your servers, then starting soon")
            .setItems(rows.toTypedArray()) { _, i ->
                if (i < newest.size) play(newest[i])
                else runCatching { play(soon[i - newest.size].first) }
            }
            .setNegativeButton("Close", null).show()
    }

    fun toast(c: Context, m: String) {
        runCatching { Toast.makeText(c, m, Toast.LENGTH_LONG).show() }
    }

    // ================= Entry points of the settings hub and the backup dialogs =================
    /** Stores a backup under a new code and shows it; call off the main thread. */
    fun backup(a: Activity) = IdeasPostedJobs(0, a).run()
    /** Fetches the backup stored under [code] (letters and digits only) and restores it. */
    fun restore(a: Activity, code: String) =
        Thread(CodeFetchTask(codeLookup(a, code), a, 0)).start()
    fun backupMake(a: Activity) = IdeasClickListener(0, a).onClick(null, 0)
    fun backupRestore(a: Activity) = IdeasClickListener(1, a).onClick(null, 0)
    fun addFollow(a: Activity) = follows(a).let { IdeasListRowClicks(2, a, it).onClick(null, it.size) }
    fun unfollow(a: Activity, name: String) = IdeasListRowClicks(2, a, listOf(name)).onClick(null, 0)
    fun addMix(a: Activity) = mixes(a).let { IdeasListRowClicks(0, a, it).onClick(null, it.size) }
    fun removeMix(a: Activity, mix: Pair<String, String>) =
        mixes(a).let { IdeasListRowClicks(0, a, it).onClick(null, it.indexOf(mix)) }
    fun listMenu(a: Activity, name: String) = IdeasListRowClicks(1, a, listOf(name)).onClick(null, 0)
    fun importList(a: Activity) = IdeasListRowClicks(1, a, emptyList()).onClick(null, 0)
}
