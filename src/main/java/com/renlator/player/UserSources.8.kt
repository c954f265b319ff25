package com.renlator.player

import android.content.Context
import java.util.Locale
import java.util.Random

object UserSources {
    @JvmStatic
    fun smartChannels(context: Context, kind: String, nm: String, cat: String, metas: ArrayList<Meta>): List<UCh> {
        val pool = vodKeep(context, metas)
        // With smart channels off or fewer than 20 items to pick from, no channels are built.
        if (!smartOn(context) || pool.size < 20) return emptyList()
        val out = ArrayList<UCh>()
        val cal = java.util.Calendar.getInstance()
        val hour = cal.get(java.util.Calendar.HOUR_OF_DAY)
        val month = cal.get(java.util.Calendar.MONTH) + 1
        val day = cal.get(java.util.Calendar.DAY_OF_MONTH)
        // DAY_OF_YEAR never exceeds 366, so multiplying the year by 400 gives each calendar day
        // its own seed; for example, year 2024, day 45 gives 809645. Every pick below repeats
        // within a day and changes the next day.
        val seed = cal.get(java.util.Calendar.YEAR) * 400L + cal.get(java.util.Calendar.DAY_OF_YEAR)
        // 1) Time of day
        val (tk, tl) = when (hour) {
            in 5..10 -> "Morning" to pool.filter { g(it,"Family","Animation","Comedy","Kids","Children") }
            in 11..16 -> "Afternoon" to pool.filter { g(it,"Drama","Adventure","Western","Romance","Documentary") }
            in 17..22 -> "Prime Time" to pool.filter { g(it,"Action","Drama","Crime","Comedy","Sci") }
            else -> "Late Night" to pool.filter { g(it,"Horror","Thriller","Sci","Mystery","Crime") }
        }
        add(out, kind, cat, seed, "tod", "$nm $tk", tl)
        // 2) Holiday - one at a time
        when {
            month == 10 -> add(out, kind, cat, seed, "hol", "$nm Halloween", pool.filter { g(it,"Horror") || kw(it, "halloween|haunt|ghost|vampire|zombie|witch|monster") })
            month == 11 && day in 15..30 -> add(out, kind, cat, seed, "hol", "$nm Thanksgiving", pool.filter { kw(it, "thanksgiving|turkey|pilgrim") || g(it, "Family") })
            month == 12 -> add(out, kind, cat, seed, "hol", "$nm Christmas", pool.filter { kw(it, "christmas|santa|xmas|holiday|grinch|snowman|scrooge|reindeer|\\belf\\b") })
            month == 2 && day <= 14 -> add(out, kind, cat, seed, "hol", "$nm Valentine's", pool.filter { g(it,"Romance") })
            month == 7 && day <= 7 -> add(out, kind, cat, seed, "hol", "$nm Fourth of July", pool.filter { kw(it,"america|independence|patriot|president|liberty") || g(it,"War","History") })
        }
        // 3) Binge Marathons - a different series each day
        run {
            val eps = pool.filter { !it.movie && it.item.show != null }
            val groups = eps.groupBy { it.item.show ?: "" }.filter { it.value.size >= 10 }.toSortedMap()
            if (groups.isNotEmpty()) {
                // The sorted map fixes the order of the groups, so the same seed picks the same
                // series on every run that day.
                val g = groups.entries.elementAt((seed % groups.size).toInt())
                add(out, kind, cat, seed, "mara", "Marathon: ${g.key}", g.value, limit = 0)
            }
        }
        // 3a2) This Week in History - items premiering within three days of today's MM-DD (any year)
        run {
            val days = (-3..3).map {
                // Working on a clone leaves cal unchanged. Adding to DAY_OF_YEAR crosses month and
                // year boundaries, so on Jan 2 the set reaches back to "12-30".
                val c = cal.clone() as java.util.Calendar; c.add(java.util.Calendar.DAY_OF_YEAR, it)
                String.format(Locale.US, "%02d-%02d", c.get(java.util.Calendar.MONTH) + 1, c.get(java.util.Calendar.DAY_OF_MONTH))
            }.toSet()
            add(out, kind, cat, seed, "otd", "$nm This Week in History", pool.filter { it.premiere in days }, 4)
        }
        // 3b) Unwatched - only if something has actually been played
        if (pool.any { it.played }) add(out, kind, cat, seed, "unw", "$nm Unwatched", pool.filter { !it.played })
        // 3c) Double Feature - same genre, paired back to back
        run {
            val twoUp = pool.filter { it.movie && it.genres.isNotEmpty() }.groupBy { it.genres.first() }.values
                .flatMap { it.shuffled(Random(seed)).chunked(2).filter { p -> p.size == 2 } }.shuffled(Random(seed))
            add(out, kind, cat, seed, "dbl", "$nm Double Feature", twoUp.flatten(), limit = 0)
        }
        // 4) Short stuff / 5) mood picks
        add(out, kind, cat, seed, "short", "$nm Short Stuff", pool.filter { it.item.durSec < 1200 })
        add(out, kind, cat, seed, "m1", "$nm Feel-Good", pool.filter { g(it,"Comedy","Family","Animation","Romance","Music") })
        add(out, kind, cat, seed, "m2", "$nm Edge of Your Seat", pool.filter { g(it,"Thriller","Action","Crime","Mystery") })
        add(out, kind, cat, seed, "m3", "$nm Scares", pool.filter { g(it,"Horror") })
        add(out, kind, cat, seed, "m4", "$nm Thinkers", pool.filter { g(it,"Documentary","History","Biography","Drama") })
        // 5b) People channels - items grouped by credited person, top four
        run {
            val pm = pool.flatMap { m -> m.people.map { it to m } }.groupBy({ it.first }, { it.second })
            for ((person, items) in pm.entries.sortedByDescending { it.value.size }.take(4))
                // The id comes from the person's name, so the channel keeps its id while that
                // person stays in the top four.
                add(out, kind, cat, seed, "p" + Integer.toHexString(person.hashCode()), "$nm: $person", items)
        }
        // 6) Because you watched [most recent in history]
        val last = (Ideas.history(context).firstNotNullOfOrNull { k -> pool.firstOrNull { (it.item.show ?: it.item.title) == k } })
        if (last != null) {
            val base = last.item.show ?: last.item.title
            val similar = pool.asSequence().filter { (it.item.show ?: it.item.title) != base }
                .map { it to (it.genres.count { g -> g in last.genres} * 2 + it.people.count { p -> p in last.people } * 3) }
                .filter { it.second > 0 }.sortedByDescending { it.second }.take(80).map { it.first }.toList()
            // This channel is added only if at least 8 items match and fewer than 18 channels
            // exist so far.
            if (similar.size >= 8 && out.size < 18)
                out.add(UCh("$kind-byw", "Because you watched " + base, cat, similar.shuffled(Random(seed)).map { it.item }))
        }
        // Network builder - virtual scheduled channels
        try {
            val plan = Ideas.networkDay(seed, pool.map { Ideas.Cand(it.item, it.genres, it.movie, it.added, it.played) })
            if (plan != null) {
                val (items, pl) = plan
                // The plan is stored under the same id as the channel added below.
                Ideas.plans[kind + "-net"] = pl
                Ideas.savePlans(context)
                out.add(UCh(kind + "-net", nm + " Network", cat, items))
            }
        } catch (e: Throwable) { android.util.Log.i("BooKooSrc", "network: $e") }
        return out
    }
}
