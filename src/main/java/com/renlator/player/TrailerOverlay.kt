/*
 * Shows a trailer in a fullscreen black overlay added to the activity's content view, playing it
 * in a WebView loaded with generated HTML. The page reports ready, state and error events through
 * the JavaScript bridge. Those events are posted to the main thread, where they either clear the
 * loading text or close the overlay. Each play bumps a generation counter so that a 25-second
 * watchdog only acts for the play that armed it. close is the single exit point: it tears down the
 * WebView, hides the overlay and calls onClose once per shown trailer.
 */
package com.renlator.player

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject

private const val TAG = "BooKooTrailer"

/**
 * A fullscreen overlay hosting an embedded player for a trailer, shown over the live
 * video. It closes when playback ends, when the video can't be played, when the
 * renderer dies, or when a watchdog finds it never started.
 *
 * Two embed paths:
 *   • direct: a plain <video> element playing the given URL.
 *   • YouTube IFrame API: the given id is played through the IFrame player.
 */
class TrailerOverlay(
    private val activity: Activity,
    private val onClose: (reason: String) -> Unit,
) {
    /**
     * Main-thread handler for bridge events, the renderer-gone callback and the watchdog, so all
     * of them touch views on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    internal val h: Handler get() = handler
    /**
     * Guards close and the bridge callbacks: once false, late events do nothing, so onClose is not
     * called twice for the same trailer.
     */
    var showing = false
    private var videoId: String? = null
    /**
     * Generation counter, incremented by play and close; a watchdog armed at gen 3 is ignored once
     * gen has moved to 4.
     */
    private var gen = 0

    private val root: FrameLayout
    /**
     * Created lazily by play and destroyed and nulled by close, so a play after a close always
     * builds a fresh WebView.
     */
    private var web: WebView? = null
    private val label: TextView
    private val msg: TextView

    init {
        root = FrameLayout(activity).apply {
            // Being clickable keeps touches from reaching the views behind, focus blocking keeps
            // the WebView from taking focus, and elevation 100 draws the overlay above its
            // siblings.
            setBackgroundColor(Color.BLACK); visibility = View.GONE; isClickable = true
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS; elevation = 100f
        }
        label = TextView(activity).apply {
            setTextColor(Color.WHITE); textSize = 13f
            setPadding(dp(10), dp(4), dp(10), dp(4)); setShadowLayer(4f, 0f, 0f, Color.BLACK)
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(0xCC000000.toInt()); setStroke(dp(2), Net.ACCENT); cornerRadius = dp(6).toFloat() }
        }
        msg = TextView(activity).apply { setTextColor(Net.ACCENT); textSize = 16f; gravity = Gravity.CENTER }
        root.addView(msg, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        root.addView(label, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START).apply { setMargins(dp(20), dp(20), dp(20), dp(20)) })
    }

    fun play(id: String, title: String, direct: Boolean) {
        // The overlay attaches itself to the content view on first use and stays attached
        // afterwards; only its visibility changes.
        if (root.parent == null)
            (activity.findViewById<ViewGroup>(android.R.id.content))?.addView(root, FrameLayout.LayoutParams(-1, -1))
        val g = ++gen; videoId = id; showing = true
        root.visibility = View.VISIBLE; root.bringToFront()
        msg.text = "Loading trailer…"
        label.text = "🎬 Official trailer · $title  •  Back to return to live TV"
        // Cancelling first stops a fade from an earlier play so the label is fully visible again
        // before the new 6 s delay and 600 ms fade.
        label.alpha = 1f; label.animate().cancel()
        label.animate().alpha(0f).setStartDelay(6000).setDuration(600).start()
        // An existing WebView is reused when play is called while already showing; otherwise a new
        // one is built, which can throw if no WebView implementation is available.
        val w = web ?: try {
            WebView(activity).apply {
                isFocusable = false; isFocusableInTouchMode = false
                setBackgroundColor(Color.BLACK)
                settings.javaScriptEnabled = true
                settings.mediaPlaybackRequiresUserGesture = false   // allow autoplay
                settings.domStorageEnabled = true
                settings.loadWithOverviewMode = true; settings.useWideViewPort = true
                // Page console output goes to the log.
                webChromeClient = object : WebChromeClient() {
                    override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                        Log.i(TAG, "console ${m.messageLevel()} ${m.sourceId().substringAfterLast('/')}:${m.lineNumber()} ${m.message()}")
                        return true
                    }
                }
                // A crashed renderer closes the overlay instead of taking the app down.
                webViewClient = object : WebViewClient() {
                    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                        handler.post { close("renderer") }
                        return true
                    }
                }
                // The page calls Bk.ready, Bk.state and Bk.error; these arrive off the main
                // thread, which is why every Bridge method posts to the handler.
                addJavascriptInterface(Bridge(), "Bk")
                web = this
                // Index 0 puts the WebView beneath the message and the title label so both stay
                // visible on top of the video.
                root.addView(this, 0, FrameLayout.LayoutParams(-1, -1))
            }
        } catch (e: Throwable) { Log.w(TAG, "WebView unavailable: $e"); close("no-webview"); return }
        w.onResume()
        Log.i(TAG, "play $id '$title'")
        // Both pages map their events onto the same codes: state 1 means playing, 0 means ended,
        // and errors carry a code. The direct URL has its double quotes stripped so it cannot
        // break out of the src attribute, and the id is JSON-quoted for use as a JS string
        // literal.
        val html = if (direct)
            // Direct <video>: sized absolutely to fill the screen.
            "<!doctype html><html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n" +
            "<style>html,body{margin:0;padding:0;background:#000;width:100%;height:100%;overflow:hidden}" +
            "video{position:absolute;top:0;left:0;width:100%;height:100%;object-fit:contain;background:#000}" +
            "</style></head>\n<body><video id=\"v\" autoplay playsinline src=\"${id.replace("\"", "")}\"></video>" +
            "<script>\n" +
            "var v=document.getElementById('v');\n" +
            "v.addEventListener('playing',function(){Bk.state(1)});v.addEventListener('ended',function(){Bk.state(0)});\n" +
            "v.addEventListener('error',function(){Bk.error(-5)});Bk.ready();\n" +
            // Play immediately; only if that is refused, start muted and unmute shortly after.
            "var p=v.play();if(p&&p.catch)p.catch(function(){v.muted=true;v.play();setTimeout(function(){v.muted=false},800)});\n" +
            "function bkToggle(){if(v.paused)v.play();else v.pause();}\n" +
            "</script></body></html>"
        else
            // YouTube IFrame API path: unmutes and plays on ready; any error is reported to the bridge.
            "<!doctype html><html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n" +
            "<style>html,body{margin:0;padding:0;background:#000;width:100%;height:100%;overflow:hidden}" +
            "#p{position:absolute;top:0;left:0;width:100%;height:100%}</style></head>\n" +
            "<body><div id=\"p\"></div><script>\n" +
            "var pl=null;\n" +
            "function onYouTubeIframeAPIReady(){\n" +
            " pl=new YT.Player('p',{width:'100%',height:'100%',videoId:${JSONObject.quote(id)},host:'https://www.youtube.com',\n" +
            "  playerVars:{autoplay:1,controls:0,rel:0,playsinline:1,fs:0,iv_load_policy:3,disablekb:1,modestbranding:1,enablejsapi:1,origin:'https://www.trailers.example'},\n" +
            "  events:{onReady:function(e){try{e.target.unMute();e.target.setVolume(100);}catch(x){} e.target.playVideo(); Bk.ready();},\n" +
            "   onStateChange:function(e){Bk.state(e.data);},\n" +
            "   onError:function(e){Bk.error(e.data);} }});\n" +
            "}\n" +
            "var t=document.createElement('script');t.src='https://www.youtube.com/iframe_api';t.onerror=function(){Bk.error(-4)};document.head.appendChild(t);\n" +
            "function bkToggle(){try{if(pl){if(pl.getPlayerState()==1)pl.pauseVideo();else pl.playVideo();}}catch(x){}}\n" +
            "</script></body></html>"
        // Base URL matches the origin passed to the IFrame player.
        w.loadDataWithBaseURL("https://www.trailers.example/", html, "text/html", "utf-8", null)
        // Closes only if this is still the current play, it is still showing, and the loading text
        // was never cleared by state 1. For example, playing at 3 s empties msg, so the check at
        // 25 s does nothing.
        handler.postDelayed({ if (g == gen && showing && msg.text.isNotEmpty()) { Log.w(TAG, "watchdog: not ready"); try { Toast.makeText(activity, "Trailer unavailable", Toast.LENGTH_SHORT).show() } catch (e: Throwable) {}; close("watchdog") } }, 25000)
    }

    /** The WebView's renderer died: the trailer ends as if it had failed. */
    fun onRendererGone() = close("renderer gone")

    /**
     * Safe to call repeatedly: only the first call after a play does any work.
     */
    fun close(reason: String) {
        if (!showing) return
        // Bumping gen and clearing every pending callback both cancel the watchdog and drop bridge
        // events already queued for this trailer.
        showing = false; gen++
        handler.removeCallbacksAndMessages(null)
        // Loading a blank page first stops media before the WebView is paused and destroyed;
        // failures here are ignored so teardown continues.
        try { web?.loadUrl("about:blank"); web?.onPause(); web?.destroy() } catch (e: Throwable) {}
        web?.let { root.removeView(it) }
        web = null; root.visibility = View.GONE
        Log.i(TAG, "close $videoId reason=$reason"); videoId = null
        // Called last, after the overlay is hidden and the WebView released.
        onClose(reason)
    }

    private inner class Bridge {
        @JavascriptInterface fun ready() = handler.post { Log.i(TAG, "ready $videoId") }
        @JavascriptInterface fun state(s: Int) = handler.post {
            Log.i(TAG, "state $s $videoId")
            // Events from a page that is already being closed are ignored.
            if (!showing) return@post
            if (s == 1) msg.text = ""                 // playing: clears the text the watchdog checks
            if (s == 0) close("ended")
        }
        // YouTube IFrame error codes 101/150 mean embedding is not allowed. -4 = the
        // API script failed to load. -5 = <video> element error on the direct path.
        @JavascriptInterface fun error(code: Int) = handler.post {
            Log.w(TAG, "error $code $videoId")
            if (!showing) return@post
            try {
                Toast.makeText(activity, if (code==101||code==150) "This trailer can't be played here" else "Trailer unavailable", Toast.LENGTH_SHORT).show()
            } catch (e: Throwable) {}
            close("error-$code")
        }
    }

    /**
     * Converts dp to pixels, truncating; at density 2.0, dp(10) gives 20.
     */
    private fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()

    companion object {
        private val ID_RX = Regex("""(?:v=|youtu\.be/|/embed/|/shorts/)([A-Za-z0-9_-]{11})""")
    }
}
