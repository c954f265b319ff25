/*
 * Receives player callbacks from JavaScript and re-posts each one to owner.h, so YtView state
 * changes on that handler's thread instead of the JavaScript interface thread. ready marks the
 * player loaded and arms a muted autoplay retry. state 1 records playback, while state 0 ends a
 * retro segment or moves the channel on. Errors go to fail, and "embed" notes drive the badge.
 */
package com.renlator.player

/** JS → Kotlin мост плеера YtView. */
internal class YtViewBridge(private val owner: com.renlator.player.YtView) {
        @android.webkit.JavascriptInterface fun ready(d: Int) { owner.h.post {
            owner.ready = true; android.util.Log.i("BooKooYT", "ready ${owner.videoId} dur=$d")
            owner.channel?.let { ch -> owner.videoId?.let { id -> if (d > 0) YtChannels.reportDuration(ch, id, d) } }
            // Captures gen so the 6 s retry does nothing once another load has bumped it; for
            // example, ready at gen 4 followed by a load that sets gen to 5 skips the retry.
            val g = owner.gen
            owner.h.postDelayed({ if (g == owner.gen && !owner.playing) {
                android.util.Log.i("BooKooYT", "autoplay retry (muted)")
                runCatching { owner.web?.evaluateJavascript("bkMutedPlay()", null) }
            } }, 6000)
        } }
        @android.webkit.JavascriptInterface fun state(s: Int) { owner.h.post {
            android.util.Log.i("BooKooYT", "state $s ${owner.videoId}")
            when (s) {
                // The playing guard makes only the first state 1 reset the failure and skip
                // counters. It also removes this stream's key from the bookoo_dead prefs.
                1 -> if (!owner.playing) { owner.playing = true; owner.rFails = 0; owner.lnSkips = 0; owner.setMsg("");
                    owner.channel?.let { ch ->
                        ch.streamId?.let { dk ->
                            val p = owner.activity.getSharedPreferences("bookoo_dead", 0)
                            if (p.contains(dk)) p.edit().remove(dk).apply()
                        }
                    } }
                0 -> {
                    android.util.Log.i("BooKooYT", "ENDED ${owner.videoId}")
                    // A non-negative rIdx means a retro segment is running, so its end goes to
                    // segDone instead of the playlist.
                    if (owner.rIdx >= 0) owner.segDone(owner.gen)
                    else {
                        val ch = owner.channel
                        // Live channels retry play after 5 s through task kind 2, which checks
                        // that gen and channel are unchanged.
                        if (YtChannels.isLive(ch)) { val g = owner.gen
                            owner.h.postDelayed(YtViewDelayedTask(2, g, owner, ch), 5000)
                        } else ch?.let { c ->
                            if (owner.rIdx >= 0 && Retro.isRetro(c)) { owner.retroSkip(); return@post }
                            // Otherwise the video that after returns for this channel, if any, is
                            // loaded.
                            YtChannels.after(c, owner.videoId)?.let { n ->
                                android.util.Log.i("BooKooYT", "next: ${owner.videoId} -> ${n.id}")
                                owner.load(n, 0, 0, 0) }
                        }
                    } }
            }
        } }
        @android.webkit.JavascriptInterface fun dur(vid: String, d: Int) { owner.h.post {
            owner.channel?.let { ch -> if (vid.isNotBlank() && d > 0) YtChannels.reportDuration(ch, vid, d) }
        } }
        @android.webkit.JavascriptInterface fun endSeg(g: Int) { owner.h.post { android.util.Log.i("BooKooYT", "retro segment end (g=$g)"); owner.segDone(g) } }
        @android.webkit.JavascriptInterface fun error(code: Int) { owner.h.post {
            android.util.Log.w("BooKooYT", "player error $code ${owner.videoId}"); owner.fail(code) } }
        @android.webkit.JavascriptInterface fun note(m: String) { owner.h.post {
            // diag (kept by YtView.Bridge) has every note, even those the badge ignores.
            android.util.Log.w("BooKooYT", "player note: $m")
            // Плашка показывает только заметки "embed…"; пустая заметка снимает такую плашку
            if (m.startsWith("embed") || (m.isEmpty() && owner.badge.text.startsWith("embed"))) {
                owner.badge.text = m
                owner.badge.visibility = if (m.isEmpty()) android.view.View.GONE else android.view.View.VISIBLE
                owner.badge.bringToFront()
            }
        } }
}
