/*
 * Rebuilds the search results on every text change. It matches the lowercased query against
 * channel names and groups and against titles of programmes that have not ended, ranks the hits,
 * and adds one button per hit. Channel hits rank 0, programmes on now rank 1 and later ones rank
 * 2. Within a rank, hits sort by label and only the first 80 are kept. A channel click tunes
 * through openGuideSearchTune, and a programme click goes to runSearchHit.
 */
package com.renlator.player

import android.app.Dialog
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale

class GuideSearchWatcher(
    private val results: LinearLayout,
    private val status: TextView,
    private val activity: GuideActivity,
    private val dialog: Dialog
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {}
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val q = s?.toString().orEmpty()
        // Old results are cleared first, so every change starts from an empty list, including when
        // the query is too short.
        results.removeAllViews()
        val needle = q.trim().lowercase(Locale.US)
        // The query is trimmed before the length check, so " a " counts as one letter and shows
        // the prompt.
        if (needle.length < 2) {
            status.text = "Type 2+ letters…"
            Log.i("BooKooGuide", "search q='$q' results=0")
            return
        }
        val hits = mutableListOf<SearchHit>()
        val nowMs = System.currentTimeMillis()
        // channels
        val seen = HashSet<String?>()
        for (c in Repo.channels) {
            val hay = ("${c.name.channelDisplayName()} ${c.name} ${c.group}").lowercase(Locale.US)
            // Each channel is listed once per streamId, or per url when streamId is null. seen.add
            // returns false for a key already added, so a second matching channel with the same
            // stream is skipped.
            if (needle in hay && seen.add(c.streamId ?: c.url)) {
                hits.add(SearchHit(c.name.channelDisplayName() + "  ·  " + c.group, { openGuideSearchTune(dialog, activity, c, null) }, 0))
            }
        }
        // programmes (only those still ahead/now)
        for (c in Repo.channels) {
            // If reading one channel's programmes throws, that channel is treated as having none
            // and the search moves on.
            val progs = try { Repo.programmesFor(c) } catch (e: Exception) { emptyList<Programme>() }
            for (p in progs) {
                if (p.stop < nowMs) continue
                if (!p.title.lowercase(Locale.US).contains(needle)) continue
                // A programme ending exactly now passes the check above but is not live, so it
                // ranks as upcoming.
                val live = p.start <= nowMs && p.stop > nowMs
                val startText = Net.hm.format(p.start)
                hits.add(SearchHit(
                    c.name.channelDisplayName() + "  ·  " + p.title + "  ·  " + startText + if (live) "  · NOW" else "",
                    { runSearchHit(live, c, p, dialog, activity) }, if (live) 1 else 2
                ))
            }
        }
        // rank: channels, then live-now programmes, then upcoming; limit
        val sorted = hits.sortedWith(compareBy({ it.rank }, { it.label })).take(80)
        // The count shows the capped list, so it never exceeds 80.
        status.text = "${sorted.size} result${if (sorted.size == 1) "" else "s"}"
        Log.i("BooKooGuide", "search q='$q' results=${sorted.size}")

        for (h in sorted) {
            val b = Button(activity).apply {
                text = h.label
                isAllCaps = false
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                setTextColor(0xFFFFFFFF.toInt()); textSize = 13f
                isFocusable = true
                background = Net.round(activity, 0xFF1A1A1A.toInt(), Net.ACCENT, 8, 2)
                setPadding(Net.dp(activity,12), Net.dp(activity,10), Net.dp(activity,12), Net.dp(activity,10))
                setOnClickListener { h.action(); }
            }
            results.addView(b, LinearLayout.LayoutParams(-1, -2).apply { topMargin = Net.dp(activity,6) })
        }
        // The "No matches" label replaces the buttons only when nothing survived the ranking.
        if (sorted.isEmpty()) results.addView(Net.label(activity, "No matches", 14f, Color.GRAY))
    }
}
