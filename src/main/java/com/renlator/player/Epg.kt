package com.renlator.player

import kotlin.text.Regex

// Pure EPG clean-up with no Android deps.
object Epg {
    // Trailing +hh:mm / +hhmm / Z offset, used to parse guide dates.
    val strOff = Regex("([+-]\\d{2}:?\\d{2}|Z)\\s*$")

    // XMLTV epoch, accepting number / digit string; values below 1e11 are read as seconds, larger ones as ms.
    fun epoch(v: Any?): Long {
        val n = when (v) {
            is Number -> v.toLong()
            is String -> v.trim().toLongOrNull() ?: 0L
            else -> 0L
        }
        return when {
            // Values from 1 up to 99,999,999,999 count as seconds, so 1700000000 becomes
            // 1700000000000 ms. Zero stays 0, larger values pass through as ms, and negative or
            // unparsable input gives 0.
            n >= 1 && n < 100_000_000_000L -> n * 1000L
            n >= 0 -> n
            else -> 0L
        }
    }

    // Parses an XMLTV datetime, keeping digits and only the trailing offset.
    fun str(s: String?): Long {
        if (s.isNullOrBlank()) return 0L
        val m = strOff.find(s.trim())
        val body = if (m != null) s.trim().substring(0, m.range.first) else s
        val digits = body.filter { it.isDigit() }
        // The offset loses its colon and Z becomes +0000, so "... +01:00" reaches XmlTv.time as
        // digits plus " +0100".
        val off = m?.value?.let { if (it == "Z") " +0000" else " " + it.replace(":", "") } ?: ""
        return XmlTv.time(digits + off)
    }

    // Drops bad durations and ended entries, de-dupes by start, sorts, overlap-trims, then drops ended entries again. Pure.
    fun clean(now: Long, list: List<Programme>): List<Programme> {
        // The duration cap of 24L * 3600_000L is 86,400,000 ms.
        val sorted = list
            .filter { it.stop > now && it.stop > it.start && (it.stop - it.start) <= 24L * 3600_000L }
            .distinctBy { it.start }
            .sortedBy { it.start }
        val trimmed = sorted
            .mapIndexed { i, p ->
                val next = sorted.getOrNull(i + 1)
                // A programme is cut only when the next one starts strictly inside it. For
                // example, 0–3600000 followed by a start at 1800000 ends at 1800000.
                if (next != null && next.start < p.stop && next.start > p.start) p.copy(stop = next.start) else p
            }
        // Trimming can pull a stop back to or before now, so the ended filter runs again.
        return trimmed.filter { it.stop > now }
    }
}
