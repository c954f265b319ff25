/*
 * Derives a lineup's total length and its advert break count from its segments.
 */
package com.renlator.player

/** A night of programming: a named, ordered playlist with adverts folded in. */
internal class RetroLineup(
    val key: String, val name: String, val era: String?,
    val programmes: List<RetroItem>,
    val segs: List<RetroSeg>,
) {
    /**
     * For example, a last startMs of 60000 with from 10 and to 70 gives 120000; empty segs give 0.
     */
    val loopMs = segs.lastOrNull()?.let { it.startMs + (it.to - it.from) * 1000L } ?: 0L
    /**
     * Counts programme-to-advert switches, so back-to-back adverts form one break.
     */
    val breaks = segs.zipWithNext().count { it.second.ad && !it.first.ad }
}
