/*
 * Handles player state changes and errors for two kinds of owner, chosen by classId. For a
 * StreamPlayer it logs each state, clears the stream's failure count in the "bookoo_dead"
 * preferences and signals ready. On errors it tries each stream variant, then makes one more pass
 * from the first, before adding to that failure count and posting an "ERR|" status. For a
 * VodPlayerActivity it plays the next item when playback ends and closes the screen on errors.
 */
package com.renlator.player

import android.util.Log
import android.widget.Toast

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

/** ExoPlayer listener for a [StreamPlayer] (classId 0) or a [VodPlayerActivity] (any other classId). */
class StreamPlayerListener(private val classId: Int, private val owner: Any) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        when(classId) {
            0 -> {
                val s = when (state) {
                    Player.STATE_IDLE -> "IDLE"
                    Player.STATE_BUFFERING -> "BUFFERING"
                    Player.STATE_READY -> "READY"
                    Player.STATE_ENDED -> "ENDED"
                    else -> "OTHER($state)"
                }
                // classId and owner must match, because any other owner type with classId 0 throws
                // on this cast.
                val p = owner as StreamPlayer
                val ex = p.exo
                Log.i("BooKooPreview", "state=$s playing=${ex.isPlaying()} whenReady=${ex.playWhenReady} channel=${p.channel?.let { channelDisplayName(it.name) }}")
                if (state == Player.STATE_READY) {
                    // Plays fine now → clear any stale dead mark for this stream.
                    p.channel?.streamId?.let { id ->
                        val prefs = p.appCtx.getSharedPreferences("bookoo_dead", 0)
                        // Writes only when a count is stored, so most ready events leave storage
                        // untouched.
                        if (prefs.contains(id)) prefs.edit().remove(id).apply()
                    }
                    p.onStatus("")
                    p.onReadySignal()
                }
            }
            else -> if (state == Player.STATE_ENDED) {
                val a = owner as VodPlayerActivity
                val n = a.next
                // Closes the activity when nothing follows or playback was cancelled.
                if (n == null || a.cancelled) a.finish() else a.playNext(n)
            }
        }
    }

    /**
     * Other owners get a toast inside runCatching, so a failing toast is swallowed and the
     * activity still finishes.
     */
    override fun onPlayerError(error: PlaybackException) {
        when(classId) {
            0 -> {
                val p = owner as StreamPlayer
                // An error that arrives with no channel set is ignored, with no retry and no
                // status.
                val ch = p.channel ?: return
                val variants = Net.variants(ch)
                // Remember the HTTP status, if any, so the on-screen message can show it.
                p.lastHttp = (error.cause as? androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException)?.responseCode
                Log.w("BooKooPreview", "playerError ${channelDisplayName(ch.name)} try=${p.tryNum} http=${p.lastHttp} code=${error.errorCodeName} hardRetry=${p.hardRetryDone}")
                when {
                // With 3 variants and tryNum at 0, failures load variants 1 and 2 (shown as 2/3
                // and 3/3). The hard retry then reloads variant 0 and the pass repeats. The next
                // failure after that lands in the else branch, for six attempts in all.
                p.tryNum + 1 < variants.size -> {
                    p.onStatus("Retrying (${++p.tryNum + 1}/${variants.size})${p.lastHttp?.let { " – HTTP $it" } ?: ""}…")
                    p.exo.setMediaItem(Playback.item(ch, variants[p.tryNum])); p.exo.prepare(); p.exo.playWhenReady = true
                }
                // One extra pass over the variants, starting again from the first one.
                !p.hardRetryDone -> { p.hardRetryDone = true; p.tryNum = 0; p.onStatus("Retrying…"); Log.i("BooKooPreview", "hardRetry once channel=${channelDisplayName(ch.name)}"); p.exo.setMediaItem(Playback.item(ch, variants.first())); p.exo.prepare(); p.exo.playWhenReady = true }
                else -> {
                    // Count the failure against this stream (local news channels excluded).
                    val id = ch.streamId
                    // Channels without a stream id are never counted.
                    if (id != null && !LocalNews.isLocal(ch)) {
                        val prefs = p.appCtx.getSharedPreferences("bookoo_dead", 0)
                        prefs.edit().putInt(id, prefs.getInt(id, 0) + 1).apply()
                    }
                    p.onStatus("ERR|Can't play ${channelDisplayName(ch.name)}\n${error.errorCodeName}${p.lastHttp?.let { " (HTTP $it)" } ?: ""}")
                }
                }
            }
            else -> runCatching { Toast.makeText(owner as VodPlayerActivity, "This title can't be played here", Toast.LENGTH_LONG).show() }.let { (owner as VodPlayerActivity).finish() }
        }
    }
}
