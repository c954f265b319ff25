/*
 * Reads an XMLTV stream with a pull parser into a map from lowercased, trimmed channel ids to
 * their programmes, sorted by start. Child tags of a programme fill per-programme variables, which
 * are reset when a programme opens and become a Programme when it closes, if it is in the time
 * window and the wanted set. Display names are gathered per channel during the parse and added
 * afterwards as "#" aliases that share the same lists. time turns the start and stop stamps into
 * epoch milliseconds.
 */
package com.renlator.player

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

// XMLTV reader: channel id (lowercased, trimmed) -> its programmes, kept only when they overlap a window from 3h back to 48h ahead.
// Each channel's display names and its own id are also added, normalized, as "#name" aliases to the same list.
object XmlTv {
    /**
     * Anchored at the end, so the offset is read only when it is the last thing in the stamp; the
     * colon is optional.
     */
    val offRx = Regex("([+-])(\\d{2}):?(\\d{2})\\s*$")   // trailing UTC offset, e.g. "+0100" or "-05:00"
    val utc: TimeZone = TimeZone.getTimeZone("UTC")

    // want: lowercased channel ids to keep (null = all); out receives the attributes of the root <tv> element
    fun parse(input: InputStream, want: Set<String>?, out: MutableMap<String, String>?): HashMap<String, List<Programme>> {
        // A programme is kept when it overlaps the window (stop > lo and start < hi), so one that
        // started 5h ago but is still running stays.
        val now = System.currentTimeMillis(); val lo = now - 3*3_600_000L; val hi = now + 48*3_600_000L
        val progs = HashMap<String, ArrayList<Programme>>()
        val names = HashMap<String, MutableList<String>>()   // channel id -> its display names
        val p = Xml.newPullParser()
        // Child tags are recorded only while ch is non-null, so a programme without a channel
        // attribute is skipped along with its details.
        var ch: String? = null                                // channel of the open <programme>
        p.setInput(input, null)
        try {
            var actors = ArrayList<String>(); var cats = ArrayList<String>()
            var ev = p.eventType
            var chId: String? = null                          // id of the open <channel>
            var desc: String? = null; var icon: String? = null; var title: String? = null; var director: String? = null
            var start = 0L; var stop = 0L
            while (ev != XmlPullParser.END_DOCUMENT) {
                when (ev) {
                    XmlPullParser.START_TAG -> when (p.name) {
                        "programme" -> { ch = p.getAttributeValue(null, "channel"); start = time(p.getAttributeValue(null, "start")); stop = time(p.getAttributeValue(null, "stop"))
                            // Reset per programme so details never leak from the previous one.
                            actors = ArrayList(); cats = ArrayList(); desc = null; icon = null; title = null; director = null }
                        "tv" -> if (out != null) { for (i in 0 until p.attributeCount) out[p.getAttributeName(i)] = p.getAttributeValue(i) }  // root attrs
                        "desc" -> if (ch != null && desc == null) desc = try { p.nextText() } catch (_: Exception) { null }
                        "icon" -> if (ch != null && icon == null) icon = p.getAttributeValue(null, "src")?.trim()?.ifBlank { null }
                        "category" -> if (ch != null && cats.size < 6) try { p.nextText()?.trim()?.let { if (it.isNotEmpty() && it.length < 60) cats.add(it) } } catch (_: Exception) {}
                        "actor" -> if (ch != null) try { p.nextText()?.trim()?.let { if (it.isNotEmpty()) actors.add(it) } } catch (_: Exception) {}
                        "title" -> if (ch != null && title == null) title = try { p.nextText() } catch (_: Exception) { "" }
                        "director" -> if (ch != null && director == null) director = try { p.nextText()?.trim()?.ifBlank { null } } catch (_: Exception) { null }
                        "channel" -> chId = p.getAttributeValue(null, "id")
                        "display-name" -> chId?.let { id ->
                            val list = names.getOrPut(id) { ArrayList() }
                            // A failed read still adds an empty name for this channel.
                            val t = try { p.nextText() } catch (_: Exception) { "" }
                            list.add(t)
                        }
                    }
                    XmlPullParser.END_TAG -> when (p.name) {
                        "channel" -> chId = null
                        "programme" -> {
                            val c = ch
                            // The id is lowercased and trimmed before the lookup, so want must
                            // hold ids in that form.
                            if (c != null && stop > lo && start < hi && (want == null || c.lowercase(Locale.ROOT).trim() in want))
                                progs.getOrPut(c.lowercase(Locale.ROOT).trim()) { ArrayList() }
                                    .add(Programme(start, stop, title ?: "", desc, actors.toList(), director, icon, cats.toList()))
                            // Cleared so tags after this programme are not taken as its details.
                            ch = null
                        }
                    }
                }
                ev = p.next()
            }
        } catch (_: Exception) {}
        // A parse error ends the loop early; whatever was gathered before it is still returned,
        // and the stream is closed either way.
        try { input.close() } catch (_: Exception) {}
        val res = HashMap<String, List<Programme>>()
        // Sorted in place; res and progs hold the same list objects, which the aliases below
        // reuse.
        for ((k, v) in progs) { v.sortBy { it.start }; res[k] = v }
        for ((id, dn) in names) {
            // names keys are raw ids, so they are normalized here to find the programme list;
            // channels without kept programmes get no alias.
            val list = progs[id.lowercase(Locale.ROOT).trim()]
            // putIfAbsent: when two channels share a normalized name, whichever the HashMap visits
            // first keeps the alias.
            if (list != null) for (n in dn) res.putIfAbsent("#" + normName(n), list)
        }
        // Added after display names, so a display-name alias wins over an id alias with the same
        // key.
        for ((k, v) in progs) res.putIfAbsent("#" + normName(k), v)
        return res
    }

    // XMLTV timestamp "YYYYMMDDhhmm[ss] [+-hh[:]mm]" -> epoch millis; 0 when missing or unreadable
    fun time(s: String?): Long {
        if (s == null) return 0L
        val t = s.trim()
        // Anything shorter than YYYYMMDDhhmm counts as missing.
        if (t.length < 12) return 0L
        return try {
            val c = Calendar.getInstance(utc)
            // Clears every field, including milliseconds, so only the parsed parts count.
            c.clear()
            // Calendar months start at 0. Seconds are read only when the 13th character is a
            // digit.
            c.set(t.substring(0, 4).toInt(), t.substring(4, 6).toInt() - 1, t.substring(6, 8).toInt(),
                t.substring(8, 10).toInt(), t.substring(10, 12).toInt(),
                if (t.length >= 14 && t[12].isDigit()) t.substring(12, 14).toInt() else 0)
            var ms = c.timeInMillis
            // The fields were read as UTC, so the offset is undone: "...1200 +0100" gives 12:00
            // minus 60 min, so 11:00 UTC, and "-05:00" adds 5 hours.
            val m = offRx.find(t, 0)
            if (m != null) {
                val off = (m.groupValues[2].toInt() * 60 + m.groupValues[3].toInt()) * 60_000L
                ms -= if (m.groupValues[1] == "+") off else -off
            }
            ms
        } catch (_: Exception) { 0L }
    }
}
