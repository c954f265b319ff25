package com.renlator.player

/**
 * Matches "(" plus a year from 2090 to 9999 and everything up to the next ")". With no closing
 * paren it eats to the end of the string.
 */
@JvmField val junkDate = Regex("""\(\s*(209\d|2[1-9]\d\d|[3-9]\d{3})[^)]*\)?""")
@JvmField val emptyParens = Regex("""\(\s*\)""")
@JvmField val multiSpace = Regex("""\s{2,}""")

/** Clean up some source titles for display: drop parenthesized far-future year junk (2090 and
 *  later) and empty parens left behind. Doesn't touch real season/episode info like "(S05E10)". */
fun cleanName(s: String): String {
    var t = s
    t = t.replace(junkDate, "")
    var prev: String
    // Repeat until nothing changes: stripping "()" can expose another pair, e.g. "(())" needs two
    // passes. Trimming can also leave new trailing separators.
    do { prev = t; t = t.replace(emptyParens, "").trim().trimEnd('|', ' ', '-', '.', '\u2026').trim() } while (t != prev)
    t = t.replace(multiSpace, " ")
    // If cleaning leaves nothing, fall back to the trimmed input so the title is never blank.
    return t.ifBlank { s.trim() }
}

@JvmField val nnPrefix = Regex("""^\s*[a-z]{2,3}\s*[:|\-]\s*""")
@JvmField val nnQual = Regex("""\b(uhd|fhd|hd|sd|4k|hevc|h265|backup|\+1)\b""")
@JvmField val nnJunk = Regex("[^a-z0-9]")

/** One canonical normalization for dedup/duplicate detection across sources. Two entries
 *  count as the same title if their normName matches (quality suffixes / region prefixes
 *  ignored). */
fun normName(s: String): String {
    var t = s.lowercase()
    t = t.replace(nnPrefix, "")
    t = t.replace(nnQual, "")
    // Strips spaces and punctuation too, e.g. "UK: BBC One HD" becomes "bbcone".
    t = t.replace(nnJunk, "")
    return t
}

@JvmField val channelDisplayPrefix = Regex(
    """^(?:\s*(?:(?:US|UK|CA)\s*:|US-S\s*:|US(?=\s)|\(\s*TrillerTV\s*\)?\s*[:|\-]?)\s*)+""",
    RegexOption.IGNORE_CASE
)
@JvmField val serverWords = Regex("""\b(my\s+)?(emby|plex|free)\b:?""", RegexOption.IGNORE_CASE)

// Show a cleaner channel name without mutating the stored/playable/cache value.
fun channelDisplayName(raw: String): String {
    var t = raw.replace(channelDisplayPrefix, "").trim()
    if (t.isBlank()) t = raw.trim()
    val cleaned = t.replace(serverWords, " ")
        .replace(Regex("""\(\s*(&|and)?\s*\)|\(\s*\)"""), " ")
        .replace(Regex("""^(on\s+)|\s+on\s*$""", RegexOption.IGNORE_CASE), "")
        .replace(multiSpace, " ").trim()
    return cleaned.ifBlank { t }
}

/** The same cleanup called on the raw name, as the guide pieces do. */
@JvmName("channelDisplayNameExt") fun String.channelDisplayName(): String = channelDisplayName(this)
