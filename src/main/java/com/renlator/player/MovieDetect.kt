package com.renlator.player

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * On-device heuristic that decides whether a channel's current EPG programme is a movie,
 * from its title, description, categories, runtime and the channel's name and group.
 */
object MovieDetect {
    /**
     * The title here is the cleaned title, and year is null when neither the title nor the
     * description gives one.
     */
    data class Verdict(val movie: Boolean, val why: String, val title: String, val year: String?)

    /** Sports and news programme titles. */
    val sportsNewsRx = Regex(
        "\\b(news|newscast|live:|sports?|football|basketball|baseball|soccer|hockey|nfl|nba|mlb|nhl|ncaa|ufc|wwe|boxing|tennis|golf|racing|nascar|f1|mma|wrestling|game\\s*day|kickoff|pre-?game|post-?game|highlights|talk|weather|paid programming|infomercial|shopping)\\b",
        RegexOption.IGNORE_CASE
    )
    /** "Team vs Team" matchups. */
    val vsRx = Regex("\\s(vs\\.?|v\\.|@|at)\\s", RegexOption.IGNORE_CASE)
    /** Series and episode markers in the title or description. */
    val seriesRx = Regex(
        "\\bS\\d{1,2}\\s*E\\d{1,3}\\b|\\bseason\\s+\\d+|\\bepisode\\b|\\bep\\.?\\s*\\d+|\\bpart\\s+\\d+\\s+of\\b|\\bseries\\b",
        RegexOption.IGNORE_CASE
    )
    val movieCatRx = Regex("\\b(movies?|films?|feature film|motion picture|cinema)\\b", RegexOption.IGNORE_CASE)
    val badCatRx = Regex("\\b(series|news|sports?|talk|reality|episode|kids series|documentary series|game show|soap)\\b", RegexOption.IGNORE_CASE)
    val movieChRx = Regex("\\b(movies?|cinema|cinemax|hbo|starz|showtime|tcm|turner classic|mgm|flix|encore|epix|fxm|fx movie|hallmark movies|lmn|lifetime movies|sundance|ifc|filmrise|film)\\b", RegexOption.IGNORE_CASE)
    /**
     * Matches only a year in parentheses, from 1920 to 2039, such as "(1987)".
     */
    val yearInTitle = Regex("\\((19[2-9]\\d|20[0-3]\\d)\\)")

    /** The verdict on what the channel shows now. */
    fun classify(ch: Channel): Verdict =
        Net.nowNext(Repo.programmesFor(ch)).first?.let { check(ch, it) } ?: Verdict(false, "no programme", "", null)

    /** A trailer for a movie verdict (TrailerFinder), else null. */
    fun trailerUrl(v: Verdict): String? =
        if (!v.movie) null else Net.app?.let { TrailerFinder.find(it, v.title, v.year) }

    /** Classifies a programme as a movie or not, together with the reason. */
    fun check(channel: Channel, p: Programme): Verdict {
        val t = p.title.trim(); val clean = clean(t)
        /**
         * A "(year)" in the title wins. Otherwise a bare year is looked for only in the first 40
         * characters of the description.
         */
        val desc = p.desc ?: ""; val year = yearInTitle.find(t)?.groupValues?.get(1) ?: Regex("\\b(19[2-9]\\d|20[0-3]\\d)\\b").find(desc.take(40))?.groupValues?.get(1)
        /**
         * Integer division drops any partial minute: a 7,230,000 ms slot gives 120 minutes.
         */
        val mins = ((p.stop - p.start) / 60000).toInt(); val cats = p.categories; val catStr = cats.joinToString(" | ")
        fun verdict(why: String, movie: Boolean) = Verdict(movie, why, clean, year)
        /**
         * A title that is only a year, such as "(1999)", cleans to empty and stops here.
         */
        if (clean.length < 2) return verdict("no title", false)
        if (YtChannels.isYt(channel)) return verdict("virtual channel", false)
        if (sportsNewsRx.containsMatchIn(t)) return verdict("sports/news title", false)
        // Padded with spaces so a matchup marker at either end of the title still matches.
        if (vsRx.containsMatchIn(" $t ")) return verdict("sports/news title", false)
        /**
         * Only the first 60 characters of the description are checked for series markers.
         */
        if (seriesRx.containsMatchIn(t) || seriesRx.containsMatchIn(desc.take(60))) return verdict("series markers", false)
        // EPG categories, when present, decide first.
        if (cats.any()) {
            val looksMovie = cats.any { it.contains(movieCatRx) }
            // A category that matches both patterns, such as "Movie series", counts only as a
            // movie category.
            val notMovie = cats.any { it.contains(badCatRx) && !it.contains(movieCatRx) }
            // A movie category whose runtime is outside 60 to 300 minutes returns nothing here and
            // falls through to the runtime fallback.
            if (looksMovie && !notMovie && mins in 60..300) return verdict("EPG category [$catStr] ${mins}m", true)
            if (looksMovie && notMovie) return verdict("mixed category [$catStr]", false)
            if (!looksMovie) return verdict("EPG category [$catStr]", false)
        }
        // Fallback: a feature-length runtime plus a year in the title or a
        // movie-channel name or group.
        if (mins !in 75..240) return verdict("runtime $mins${"m"}", false)
        /**
         * The year has to come from the title in parentheses. A year found only in the description
         * is not enough here.
         */
        if (year != null && yearInTitle.containsMatchIn(t)) return verdict("title year ($year) ${mins}m", true)
        val chName = channelDisplayName(channel.name); if (chName.contains(movieChRx) || channel.group.contains(movieChRx)) return verdict("movie channel '${channelDisplayName(channel.name)}' ${mins}m", true)
        return verdict("no movie signal ${mins}m", false)
    }

    /** Title with modifier/superscript characters and a "(year)" removed, and spaces collapsed. */
    fun clean(t: String): String =
        t.replace(Regex("[\\u02B0-\\u02FF\\u1D2C-\\u1D6A\\u1D9B-\\u1DBF\\u2070-\\u209F]+"), " ")
            .replace(yearInTitle, " ")
            .replace(Regex("\\s{2,}"), " ")
            .trim()

}
