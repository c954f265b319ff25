/*
 * Builds a channel preview pane: a black frame stacking a Media3 PlayerView, the YtView root, a
 * centred status label and a volume box, with name and now-playing labels below. show() fills the
 * labels, cancels pending handler work and posts prepare() after a delay. prepare() hands the
 * channel to IdeasRunnable kind 9, to the YouTube view, or to a reused StreamPlayer. The blocked
 * flag and target are shared guards that the delayed and asynchronous callbacks check, so work
 * from an older channel or after release() is dropped.
 */
package com.renlator.player

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.media3.ui.PlayerView

/** Embedded channel preview: a media player view, a YouTube WebView and the now-playing labels. */
class Preview(val activity: Activity, index: Int) {
    val view: LinearLayout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    init {
        Net.dp(activity, 2)
    }

    val frame = FrameLayout(activity).apply {
        setBackgroundColor(Color.BLACK); setPadding(0, 0, 0, 0)
        clipToOutline = true; elevation = Net.dp(activity, 8).toFloat()
    }
    val pv = PlayerView(activity).apply {
        useController = false
        setShutterBackgroundColor(Color.BLACK)
    }
    val status = TextView(activity).apply {
        setTextColor(Net.ACCENT); textSize = 12f; gravity = Gravity.CENTER; text = "Select a channel to preview"
    }
    /**
     * Starts fully transparent, so the box stays invisible until its alpha is raised.
     */
    val volBox = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL; alpha = 0f
        setPadding(Net.dp(activity,8), Net.dp(activity,4), Net.dp(activity,8), Net.dp(activity,4))
        background = Net.round(activity, 0xCC000000.toInt(), Net.ACCENT, 8, 1)
    }
    val volText = TextView(activity).apply { setTextColor(Color.WHITE); textSize = 11f }
    val volBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
        max = 100; progressTintList = ColorStateList.valueOf(Net.ACCENT)
    }
    val name = Net.label(activity, "", 14f, Color.WHITE)
    val now = Net.label(activity, "", 12f, 0xFFAAAAAA.toInt()).apply { maxLines = 2 }

    /**
     * Created lazily by prepare() and reused across channels; release() frees its player and sets
     * it back to null.
     */
    var sp: StreamPlayer? = null
    var muted = false
    /**
     * All delayed work is posted on this main-thread handler, so one
     * removeCallbacksAndMessages(null) cancels every pending prepare and retry.
     */
    val h = Handler(Looper.getMainLooper())

    /** Set by release(); suppresses late prepare() and YouTube WebView callbacks. */
    var blocked = false
    /**
     * The channel most recently passed to show(); callbacks compare it by identity (!==) to tell
     * whether their channel is still current.
     */
    var target: Channel? = null
    val yt = YtView(activity)

    /**
     * Children are added in drawing order, so the status text and volume box sit above both
     * players.
     */
    init {
        frame.addView(pv)
        frame.addView(yt.root, FrameLayout.LayoutParams(-1, -1))
        frame.addView(status, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
        volBox.addView(volText)
        volBox.addView(volBar, LinearLayout.LayoutParams(Net.dp(activity,110), Net.dp(activity,6)))
        frame.addView(volBox, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = Net.dp(activity,6) })

        view.setBackgroundColor(Color.BLACK)
        // A height of 0 with weight 1 lets the frame take whatever height the two labels leave.
        view.addView(frame, LinearLayout.LayoutParams(-1, 0, 1f))
        val pad = Net.dp(activity, 8)
        name.setPadding(pad, Net.dp(activity,4), pad, 0); now.setPadding(pad, 0, pad, Net.dp(activity,4))
        name.maxLines = 1; name.ellipsize = TextUtils.TruncateAt.END
        now.maxLines = 1
        now.ellipsize = TextUtils.TruncateAt.END
        view.addView(name, LinearLayout.LayoutParams(-1, -2))
        view.addView(now, LinearLayout.LayoutParams(-1, -2))
    }

    /**
     * Example: previewVol 70, audio on, not muted gives an ExoPlayer volume of 0.7f and bkVol(70)
     * in the page. When muted, both get 0. Only the YouTube value is clamped, so a setting of 150
     * sends 100 to the page. Any error from the script call is caught and ignored.
     */
    fun applyVol() {
        sp?.exo?.volume = if (Settings.previewAudio(activity) && !muted) Settings.previewVol(activity) / 100f else 0f
        val v = Settings.previewVol(activity); val mute = !Settings.previewAudio(activity) || muted
        val vv = v.coerceIn(0,100)
        yt.volume = vv
        yt.muted = mute
        val js = "bkVol(" + (if (mute) 0 else vv) + ")"
        try { yt.web?.evaluateJavascript(js, null) } catch(t: Throwable) {}
    }

    /**
     * Overlays added here come after init, so they draw above every built-in child of the frame.
     */
    fun overlayBottom(layout: LinearLayout) { frame.addView(layout, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM)) }
    fun overlayTopStart(view: TextView) {
        frame.addView(view, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START).apply {
            topMargin = Net.dp(activity, 0); leftMargin = Net.dp(activity, 0)
        })
    }

    /**
     * Sets blocked before anything else, so callbacks arriving during or after teardown are
     * ignored. The PlayerView is detached before the ExoPlayer is released.
     */
    fun release() {
        blocked = true
        h.removeCallbacksAndMessages(null)
        pv.player = null
        sp?.let { it.exo.release(); it.channel = null }
        sp = null
        yt.stop()
        status.text = "Select a channel to preview"
    }

    /**
     * @param immediate true = prepare after 50 ms, false = prepare after 600 ms.
     */
    fun show(c: Channel, immediate: Boolean) {
        // The labels are updated even when blocked. Pending work is cleared before the blocked
        // check, so a blocked preview also loses any queued prepare.
        target = c
        name.text = channelDisplayName(c.name)
        val onNow = Net.nowNext(Repo.programmesFor(c)).first
        now.text = onNow?.let { "Now: ${Net.hm.format(it.start)}–${Net.hm.format(it.stop)} ${it.title}" } ?: "Now: No info"
        h.removeCallbacksAndMessages(null)
        if (blocked) {
            Log.i("BooKooPreview", "show blocked channel=" + channelDisplayName(c.name))
            return
        }
        // Each call cancels the previous post. During fast scrolling with 600 ms delays, only the
        // channel still shown after 600 ms gets prepared.
        val delayMs = if (immediate) 50L else 600L
        Log.i("BooKooPreview", "show schedule delayMs=" + delayMs + " channel=" + channelDisplayName(c.name) + " stream_id=" + c.streamId)
        h.postDelayed({
            if (blocked || target !== c) {
                Log.i("BooKooPreview", "show delayed prepare skipped (blocked/stale) channel=" + channelDisplayName(c.name))
                return@postDelayed
            }
            prepare(c)
        }, delayMs)
    }

    /**
     * Guards on blocked again because it can be reached directly from retryYouTube().
     */
    private fun prepare(c: Channel) {
        if (blocked) {
            Log.i("BooKooPreview", "prepare skipped blocked channel=" + channelDisplayName(c.name))
            return
        }
        applyVol()
        // YouTube, Originals and local-news channels play in the YouTube view (IdeasRunnable kind 9)
        if (YtChannels.isYt(c)) return IdeasRunnable(this, 9, c).run()
        // Used only for the log line; the id is looked up again just below.
        val wantYt = YouTubeApi.streamYoutubeId(c) != null
        Log.i("BooKooPreview", "prepare channel=" + channelDisplayName(c.name) + " stream_id=" + c.streamId + " wantYouTubeWebView=" + wantYt)

        val id = YouTubeApi.streamYoutubeId(c)
        if (id != null) {
            // The ExoPlayer is stopped but kept for reuse, and the PlayerView is hidden so the
            // WebView shows through.
            sp?.exo?.stop()
            pv.player = null
            pv.visibility = View.INVISIBLE
            status.text = "Loading YouTube…"
            status.visibility = View.VISIBLE
            yt.start(id, c.name, {
                if (blocked) {
                    Log.i("BooKooPreview", "YouTube onPlaying ignored (blocked) channel=" + channelDisplayName(c.name))
                    return@start
                }
                Log.i("BooKooPreview", "YouTube onPlaying channel=" + channelDisplayName(c.name) + " stream_id=" + c.streamId)
                status.visibility = View.GONE
                pv.visibility = View.INVISIBLE
            }) { token, msg ->
                if (blocked || target !== c) {
                    Log.i("BooKooPreview", "YouTube onError ignored (blocked/stale) channel=" + channelDisplayName(c.name))
                    return@start
                }
                Log.w("BooKooPreview", "YouTube onError channel=" + channelDisplayName(c.name) + " stream_id=" + c.streamId)
                status.text = "YouTube: $msg"
                status.visibility = View.VISIBLE
                // A failed start is retried once after 2.5 s, and only if this channel is still
                // the target.
                h.postDelayed({
                    if (blocked || target !== c) return@postDelayed
                    retryYouTube(c)
                }, 2500)
            }
            return
        }

        // Direct-stream path: the WebView is stopped and the PlayerView takes over the frame.
        yt.stop()
        status.visibility = View.GONE
        pv.visibility = View.VISIBLE
        val current = sp
        // An existing StreamPlayer is pointed at the new channel. Otherwise one is created whose
        // status messages go to the label and whose ready signal starts playback and reapplies
        // volume, unless blocked.
        if (current != null) current.channel = c else {
            sp = StreamPlayer(activity, Settings.previewAudio(activity)) { msg -> status.text = msg }.also {
                it.onReadySignal = {
                    if (!blocked) {
                        sp?.play()
                        applyVol()
                    }
                }
            }
            sp?.channel = c
        }
        // Playback waits for onReadySignal instead of starting as soon as prepare completes.
        sp?.exo?.playWhenReady = false
        pv.player = sp?.exo
        // Repeated because the earlier applyVol() ran before a new StreamPlayer existed, when sp
        // could still be null.
        applyVol()
        sp?.prepare()
    }

    /**
     * Its error handler only shows "Unavailable" and schedules nothing, so each prepare error
     * leads to at most one retry. If the channel no longer has a YouTube id, it falls back to
     * prepare().
     */
    private fun retryYouTube(c: Channel) {
        if (blocked || target !== c) {
            Log.i("BooKooPreview", "retryYouTube skipped (blocked/stale) channel=" + channelDisplayName(c.name))
            return
        }
        Log.i("BooKooPreview", "retryYouTube channel=" + channelDisplayName(c.name) + " stream_id=" + c.streamId)
        val id = YouTubeApi.streamYoutubeId(c) ?: return prepare(c)
        yt.start(id, c.name, {
            if (blocked) return@start
            status.visibility = View.GONE
        }) { _, msg ->
            if (blocked || target !== c) return@start
            status.text = "Unavailable: $msg"
            status.visibility = View.VISIBLE
        }
    }
}
