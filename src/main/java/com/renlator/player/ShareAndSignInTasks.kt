/*
 * Runs one of three jobs, chosen by the constructor used: a share-code dialog or a failure toast,
 * linking a media-metrics session to an ExoPlayer's player id, or a sign-in reported back to
 * SourcesActivity. run() casts enabled, context, first and second back to that constructor's
 * argument types.
 */
package com.renlator.player

import android.app.Activity
import android.content.Context
import android.media.metrics.LogSessionId
import android.media.metrics.MediaMetricsManager
import androidx.media3.common.util.Log
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.MediaMetricsListener
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.common.util.Assertions

class ShareAndSignInTasks private constructor(
    private val classId: Int,
    private val enabled: Boolean,
    private val context: Any?,
    private val first: Any?,
    private val second: Any?,
) : Runnable {
    /**
     * Share result: ok picks the code dialog over the toast; result is the title shown and code is
     * the code shown.
     */
    constructor(ok: Boolean, activity: Activity, result: String, code: String) : this(
        0, ok, activity, result, code)
    /**
     * ownsSession only decides whether the player also gets the listener; the session id is set
     * either way.
     */
    constructor(context: Context, ownsSession: Boolean, player: ExoPlayer, mediaPlayerId: PlayerId) : this(1, ownsSession, context, player, mediaPlayerId)
    constructor(activity: SourcesActivity, raw: String, pass: String, create: Boolean) : this(2, create, activity, raw, pass)

    override fun run() {
        // classId selects which of the merged callbacks this instance runs
        when (classId) {
            0 -> {
                val a = context as Activity
                val result = first as String
                val code = second as String
                val ok = enabled
                if (ok) Ideas.dlg(a).setTitle("Share “$result”")
                    .setMessage("Code:  $code\n\nOn another BKTV! open Settings › My lists › Get a list from a code. Only titles are shared, never your servers.")
                    .setPositiveButton("OK", null).show()
                else Ideas.toast(a, "Couldn't reach cloud.example. Try again.")
            }
            1 -> {
            val context = this.context as Context
            val ownsSession = enabled
            val player = first as ExoPlayer
            val mediaPlayerId = second as PlayerId
            // With no metrics service, or a null listener from create, only a warning is logged
            // and the player id is left alone.
            val metricsManager = context.getSystemService("media_metrics") as MediaMetricsManager?
            val mediaMetricsListener = if (metricsManager != null) MediaMetricsListener.create(context) else null
            if (mediaMetricsListener == null) {
                Log.w("ExoPlayerImpl", "MediaMetricsService unavailable.")
            } else {
                if (ownsSession) {
                    player.addAnalyticsListener(mediaMetricsListener)
                }
                val logSessionId = mediaMetricsListener.logSessionId
                // The id is set under the player id's lock, and checkState throws
                // IllegalStateException if a session id other than LOG_SESSION_ID_NONE is already
                // there, so a PlayerId takes a session id only once.
                synchronized(mediaPlayerId) {
                    Assertions.checkState(mediaPlayerId.logSessionId.equals(LogSessionId.LOG_SESSION_ID_NONE))
                    mediaPlayerId.logSessionId = logSessionId
                }
            }
        }
            else -> {
                val live = enabled
                val a = context as SourcesActivity
                val raw = first as String
                val pass = second as String
                var result = "Sign-in failed. Try again."
                // The text signIn returns becomes the message; if it throws, the default failure
                // text stays, and AccountTaskResult kind 0 shows it on the UI thread.
                result = try {
                    ReminderStore.signIn(a.applicationContext, raw, pass, live)
                } catch (_: Throwable) {
                    result
                }
                a.runOnUiThread(AccountTaskResult(a, result, 0))
            }
        }
    }
}
