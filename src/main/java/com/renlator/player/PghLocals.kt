package com.renlator.player

import android.util.Log
import java.util.regex.Pattern

/**
 * For each broadcast network (CBS/NBC/ABC/FOX), replaces that network's station in the
 * "US Entertainment" group with a Pittsburgh channel of the same network, skipping
 * news/business/sports feeds. The replacement keeps the entertainment group; any further
 * occurrences of the network in that group are removed.
 *
 * Only the "US Entertainment" group is touched; all other groups are left as supplied.
 */
object PghLocals {
    /** region/feed qualifiers stripped from a broadcast network's name to get the net token */
    val qual = Regex("\\b(us|east|west|hd|fhd|uhd|sd|4k|network|tv|ch)\\b")

    /** Lowercases and collapses every run of non-alphanumerics into a single space. */
    fun norm(s: String): String = Pattern.compile("[^a-z0-9]+").matcher(s.lowercase()).replaceAll(" ").trim()

    fun remap(input: List<Channel>): List<Channel> {
        val list = input.toMutableList()
        // Indices are recomputed for each net, because removals made for an earlier net shift
        // later positions.
        for (net in listOf("cbs", "nbc", "abc", "fox")) {
            // within the US-entertainment bucket, find this broadcast network's station
            val ent = list.indices.filter {
                // Exact match after qualifiers are stripped: "CBS East HD" reduces to "cbs", but
                // "CBS Sports" stays "cbs sports" and is not matched.
                norm(list[it].group) == "us entertainment" &&
                    Pattern.compile(" +").matcher(qual.replace(norm(list[it].name), " ")).replaceAll(" ").trim() == net
            }
            // first Pittsburgh channel carrying the net token that is not a news/business/sports feed
            var local: Channel? = null
            // Searches the original input, so an earlier net's swaps or removals never hide a
            // candidate.
            for (ch in input) {
                val name = norm(ch.name)
                // The net must be a whole space-separated word, so "cbs" matches "pittsburgh cbs
                // 2" but not "cbsn".
                if ("pittsburgh" !in name || !Regex("(^| )$net( |$)").containsMatchIn(name)) continue
                if (Pattern.compile("news|business|sports").matcher(name).find()) continue
                local = ch; break
            }
            // This net leaves the list untouched unless both a station and a local are found.
            if (local == null || ent.isEmpty()) {
                Log.i("BooKooLocals", "$net: no swap (entertainment=${ent.map { list[it].name }} local=${local?.name})")
                continue
            }
            Log.i("BooKooLocals", "$net: ${ent.map { "${list[it].name}#${list[it].streamId}" }} -> ${local.name}#${local.streamId}")
            // The first occurrence becomes the Pittsburgh channel (keeping its group); every other
            // occurrence is dropped, highest index first so the remaining indices stay valid.
            val first = ent.first()
            list[first] = local.copy(group = list[first].group)
            ent.drop(1).sortedDescending().forEach(list::removeAt)
        }
        return list
    }
}
