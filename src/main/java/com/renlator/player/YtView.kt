package com.renlator.player

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import coil.Coil
import coil.request.ImageRequest
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Plays YouTube, retro and local-news channels in an overlay WebView.
 */
class YtView(val activity: Activity) {

    // The root accepts NO focus and swallows key events, so DPAD can never reach
    // the WebView's internal player controls. The WebView itself is also
    // non-focusable so controls can never light up; focus search never lands inside (YtViewRootLayout).
    val root: FrameLayout = object : YtViewRootLayout(activity, 0) {
        override fun dispatchKeyEvent(event: KeyEvent) = true   // keys stop HERE
    }.apply {
        setBackgroundColor(Color.BLACK)
        visibility = View.GONE
        isFocusable = false; isFocusableInTouchMode = false
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }
    val msg = TextView(activity).apply {
        setTextColor(Net.ACCENT); textSize = 12f; gravity = Gravity.CENTER
        setShadowLayer(4f, 0f, 0f, Color.BLACK)
    }
    val h = Handler(Looper.getMainLooper())
    val bug = ImageView(activity).apply {
        alpha = 0.5f
        visibility = View.GONE
        scaleType = ImageView.ScaleType.FIT_CENTER
    }
    val badge = TextView(activity).apply {
        setTextColor(Color.WHITE)
        textSize = 10f
        setPadding(dp(activity, 10), dp(activity, 4), dp(activity, 10), dp(activity, 4))
        visibility = View.GONE
        background = GradientDrawable().apply {
            setColor(0xCC000000.toInt())
            setStroke(dp(activity, 2), Net.ACCENT)
            cornerRadius = dp(activity, 6).toFloat()
        }
    }

    var web: WebView? = null
    var channel: Channel? = null
    var videoId: String? = null
    val tip = TextView(activity).apply {
        setTextColor(Color.WHITE); textSize = 10f
        setBackgroundColor(0xB0000000.toInt())
        setPadding(dp(activity, 10), dp(activity, 5), dp(activity, 10), dp(activity, 5))
        visibility = View.GONE
    }
    val tipHide: Runnable = YtViewTask(0, this)

    init {
        root.addView(tip, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = dp(activity, 6) })
        val bugMargin = dp(activity, 6)
        root.addView(bug, FrameLayout.LayoutParams(dp(activity, 28), dp(activity, 28), Gravity.BOTTOM or Gravity.END)
            .apply { setMargins(bugMargin, bugMargin, bugMargin, bugMargin) })
        root.addView(msg, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        val badgeMargin = dp(activity, 6)
        root.addView(badge, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.START)
            .apply { setMargins(badgeMargin, badgeMargin, badgeMargin, badgeMargin) })
    }

    var tipNext: Runnable? = null
    var localMode = false                // WebView currently set up for local news
    var lnSlug = ""                      // which local-now slug the page holds
    val rotateRun: Runnable = YtViewTask(1, this)

    fun cycleStation() {
        val ch = channel ?: return
        if (!LocalNews.isLocal(ch)) return
        LocalNews.ensureIdx(activity)
        val size = LocalNews.stations(activity).size
        // Wraps to 0 after the last station. stations must be non-empty, since mod by zero throws.
        LocalNews.idx = (LocalNews.idx + 1).mod(size)
        activity.getSharedPreferences("bookoo", 0).edit()
            .putString("localNewsIdx", LocalNews.idx.toString()).apply()
        // Re-enters the local branch, which may switch in place if the live page supports it.
        play(ch)
    }

    fun destroyWeb() {
        lnLive = false
        val w = web ?: return
        web = null
        runCatching {
            root.removeView(w); w.stopLoading()
            w.loadUrl("about:blank"); w.removeJavascriptInterface("Bk"); w.destroy()
        }
    }
    var embedNext = false
    var embedNow = false
    var embedG = 0; var embedE = 0
    // mute state mirrored into every WebView page
    var muted = false
    var volume = 100
    var startSec = 0
    var ready = false
    // true while the local-news page is live and can switch stations in place
    var lnLive = false
    var playing = false
    var gen = 0
    var failed = false
    var rIdx = -1                  // retro segment now playing
    var rFails = 0                 // consecutive broken items (loop guard)
    // all diagnostics of the CURRENT channel, surfaced with its giveup message
    @Volatile var diag = ""

    // callbacks of a single video started by start()
    var onStarted: (() -> Unit)? = null
    var onFailed: ((Int, String) -> Unit)? = null

    /** Plays one YouTube video (a channel whose stream is a YouTube link) and reports its start or failure. */
    fun start(id: String, name: String, onPlaying: () -> Unit, onError: (Int, String) -> Unit) {
        if (localMode) { destroyWeb(); localMode = false }
        channel = Channel(name, "https://www.youtube.com/watch?v=$id", null, "", null, null); failed = false
        rIdx = -1; badge.visibility = View.GONE
        onStarted = onPlaying; onFailed = onError
        load(YtVideo(id, channelDisplayName(name), 0), 0)
    }

    /** After the WebView's renderer died: drop the WebView and replay the channel in a new one. */
    fun killWebViewForMemory() {
        val c = channel
        destroyWeb()
        if (c != null && onStarted == null && onFailed == null) play(c)
    }

    fun play(c: Channel) {
        channel = c; failed = false; onStarted = null; onFailed = null; diag = ""
        // modes can't share one WebView: switching RECYCLES it (destroy + lazily recreate)
        val local = LocalNews.isLocal(c)
        // Local news needs a different WebView setup (user agent and input handling, fixed at
        // creation), so changing mode destroys it.
        if (local != localMode) { destroyWeb(); localMode = local }
        if (local) {
            videoId = null; rIdx = -1; badge.visibility = View.GONE
            lnSlug = LocalNews.slug(activity)
            // each local play may fall back once (YtViewLoadPageClient.onReceivedHttpError)
            lnFallbackTried = false
            val st = LocalNews.station(activity)
            Log.i(TAG, "local news -> ${st.name} ${st.url} (zip=${Weather.zip(activity)})")
            h.removeCallbacks(rotateRun)
            // Rotates every 15 minutes, and only when there is more than one station to rotate to.
            if (LocalNews.stations(activity).size > 1) h.postDelayed(rotateRun, 900_000L)
            // a live Pittsburgh page can switch stations in place via bkGo
            val path = if (LocalNews.isPittsburgh(activity))
                Uri.parse(LocalNews.station(activity).url).path ?: "" else ""
            if (web != null && lnLive && path.isNotEmpty()) {
                // invalidate the old gen and reset ready before the swap
                gen++; ready = false; playing = false
                root.visibility = View.VISIBLE
                setMsg("Loading ${channelDisplayName(c.name)}…")
                // JSONObject.quote yields quoted, escaped JS string literals. The window.bkGo&&
                // guard makes the call a no-op on a page without bkGo.
                val js = "window.bkGo&&bkGo(${JSONObject.quote(path)}," +
                         "${JSONObject.quote(LocalNews.station(activity).match)})"
                runCatching { web?.evaluateJavascript(js, null) }
                return
            }
            // first play, recycled WebView, or no in-place switch: full load
            lnLive = false
            loadPage("", "localnow $lnSlug", st.url)
            return
        } else if (YtChannels.isLive(c)) {
            rIdx = -1; badge.visibility = View.GONE; videoId = null; startSec = 0
            // A url without the "yt:live:" prefix returns with no message and no load.
            val yurl = c.url?.takeIf { it.startsWith("yt:live:") }?.removePrefix("yt:live:")
                ?: return
            setMsg("Loading ${channelDisplayName(c.name)}…")
            // YtViewLiveStart drops a late resolve (captured gen, channel) and, with no live id found,
            // plays the channel's live_stream embed instead.
            val g = ++gen
            val onLive: (Pair<Long, String?>) -> Unit = { hit ->
                YtViewLiveStart(g, this, c, yurl)(hit.second?.takeIf { it.isNotBlank() }?.let { YtVideo(it, channelDisplayName(c.name), 0, null) })
            }
            // a resolved live id is reused for ten minutes; otherwise resolve off the main thread
            val main = Handler(Looper.getMainLooper())
            // first is the resolve time in ms and second is the video id. A cached hit is still
            // posted, so onLive always runs later on the main thread.
            val hit = YtChannels.liveCache[yurl]
            if (hit != null && System.currentTimeMillis() - hit.first < 600_000L) {
                main.post { onLive(hit) }
                return
            }
            YtChannels.io.execute {
                val fresh = YtChannels.resolveLive(yurl)
                main.post { onLive(fresh) }
            }
            return
        } else if (Retro.isRetro(c)) {
            Retro.init(activity)
            rFails = 0
            val cur = Retro.now(c, System.currentTimeMillis()) ?: run {
                setMsg("Loading ${channelDisplayName(c.name)}…"); return
            }
            val now = System.currentTimeMillis()
            // RETRO EPG: log when commercial break lands next for this channel
            run {
                val lu = Retro.lineup(c) ?: return@run
                val at = Retro.now(c, now) ?: return@run
                val i = at.first
                // Start of the loop that contains now; mod keeps it non-negative. With loopMs
                // 3_600_000 and now − ANCHOR = 7_500_000, the offset is 300_000, so loopStart =
                // now − 300_000.
                val loopStart = now - (now - Retro.ANCHOR).mod(lu.loopMs)
                // A break starts at an ad whose previous segment is not an ad. Steps 1..size also
                // reach segment i itself one full loop later.
                val nextAd = (1..lu.segs.size).firstNotNullOfOrNull { step ->
                    val n = (i + step) % lu.segs.size
                    val seg = lu.segs[n]
                    if (!seg.ad || lu.segs[(n - 1 + lu.segs.size) % lu.segs.size].ad) return@firstNotNullOfOrNull null
                    // A match at or before i wraps into the next loop, so loopMs is added.
                    loopStart + seg.startMs + if (n > i) 0L else lu.loopMs
                }
                if (nextAd != null) {
                    val sdf = SimpleDateFormat("HH:mm:ss", Locale.US)
                    Log.i("BooKooYT", "retro ${channelDisplayName(c.name)}: next commercial break at ${sdf.format(nextAd)}")
                }
            }
            loadSeg(cur.first, cur.second)
            return
        } else {
            rIdx = -1; badge.visibility = View.GONE
            val now = System.currentTimeMillis()
            val cur = YtChannels.source(c)
                ?.let { s -> YtChannels.live[s.key]?.let { it to 0 }
                    ?: YtChannels.videos(s).takeIf(List<YtVideo>::isNotEmpty)?.let { vids ->
                        val cycle = vids.sumOf { (it.durSec.coerceAtLeast(60) * 1000L) }
                        // The list is non-empty and every slot is at least 60 s, so cycle is
                        // positive. mod then gives 0..cycle-1, even for times before ANCHOR.
                        var offsetMs = (now - YtChannels.ANCHOR).mod(cycle)
                        var hit: Pair<YtVideo, Int>? = null
                        for (v in vids) {
                            val dur = v.durSec.coerceAtLeast(60) * 1000L
                            // The join point is capped at durSec − 30, so playback never starts in
                            // the last 30 s. With durSec 40 (a 60 s slot) and offsetMs = 50 s, it
                            // starts at min(50, 10) = 10.
                            if (offsetMs < dur) { hit = v to ((offsetMs / 1000).toInt().coerceAtMost((v.durSec - 30).coerceAtLeast(0))); break }
                            offsetMs -= dur
                        }
                        hit ?: (vids.first() to 0)
                    }
                }
            if (cur == null) { setMsg("Loading ${channelDisplayName(c.name)}…"); return }
            load(cur.first, cur.second)
        }
    }

    fun fail(code: Int) {
        val ch = channel ?: return
        onFailed?.let { onFailed = null; failed = true; it(code, "error $code"); return }
        // LOCAL NEWS: try the next station before surrendering to the browser
        if (LocalNews.isLocal(ch)) {
            // With N stations, up to N−1 others are tried. The counter resets only when all have
            // failed.
            if (++lnSkips < LocalNews.stations(activity).size) {
                Log.w(TAG, "local news: ${LocalNews.station(activity).name} failed " +
                    "($code); trying next")
                cycleStation()
                return
            }
            lnSkips = 0
            failed = true
            setMsg("Local News couldn't load here (error $code)\nOK opens it in a browser")
            return
        }
        // RETRO failures = broken items. Skip to the next segment, but never
        // spin forever on a dead pile.
        if (rIdx >= 0 && Retro.isRetro(ch)) {
            // "video unavailable" codes are permanent: remember the id as bad
            if (code == 100 || code == 101 || code == 150 || code == 153) {
                // Only the current id is recorded. A blank or null id is never stored.
                videoId?.takeIf(String::isNotBlank)?.let { id ->
                    runCatching {
                        val p = Retro.app?.getSharedPreferences("bookoo_retro", Context.MODE_PRIVATE)
                        if (p != null) {
                            // Copied into a new set because the set returned by getStringSet must
                            // not be modified in place.
                            val set = HashSet<String>(p.getStringSet("bad", emptySet()) ?: emptySet())
                            if (set.add(id)) {
                                p.edit().putStringSet("bad", set).apply()
                                Log.i("BooKooRetro", "marked bad $id")
                            }
                        }
                    }
                }
            }
            // rFails is reset by play() and by a segment that plays (YtViewBridge). Eight skips
            // are allowed, and the ninth consecutive failure gives up.
            rFails++
            if (rFails <= 8) {
                Log.w(TAG, "retro skip seg#$rIdx (error $code)")
                retroSkip()
                return
            }
            failed = true
            badge.visibility = View.GONE
            setMsg("${channelDisplayName(ch.name)} can't play here right now (error $code)" +
                   if (diag.isNotEmpty()) "\n[$diag]" else "")
            return
        }
        val ytCh = ch
        if (YtChannels.isLive(ytCh)) {
            failed = true                            // never rotate a live stream
            val u = ytCh.url?.takeIf { it.startsWith("yt:live:") }?.removePrefix("yt:live:")
            setMsg(when {
                code == 2 || code == 5 || code == 100 ->
                    "${channelDisplayName(ytCh.name)} isn't live on YouTube right now (error $code)"
                else -> "YouTube can't play in the preview here\nOK again opens it full screen / in YouTube"
            })
            return
        }
        // A dead video must never strand the channel: skip to the next video
        // in this channel's pool; `failed` caps it to one skip.
        if ((code == 2 || code == 5 || code == 100) && !failed) {
            val next = YtChannels.after(ytCh, videoId)
            // The next pick must differ from the failing id, otherwise the channel gives up
            // instead of reloading the same video.
            if (next != null && next.id != videoId) {
                Log.i("BooKooYT", "skip $videoId (error $code) -> ${next.id}")
                failed = true
                load(next, 0, 0, 0); return
            }
        }
        failed = true
        setMsg("YouTube can't play in the preview here\nOK again opens it full screen / in YouTube")
    }

    var lnSkips = 0
    var lnFallbackTried = false

    /**
     * segEnd 0 disables the page's end polling. segId is echoed back in Bk.endSeg.
     */
    fun load(v: YtVideo, startSecs: Int, segEnd: Int = 0, segId: Int = 0) {
        videoId = v.id
        startSec = startSecs
        loadPage("""
<!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">
<style>html,body{margin:0;padding:0;background:#000;width:100%;height:100%;overflow:hidden;pointer-events:none}#p{position:absolute;left:0;top:0;width:100%;height:100%;pointer-events:none}</style></head>
<body><div id="p"></div><script>
var pl=null,ready=false;
function onYouTubeIframeAPIReady(){
 pl=new YT.Player('p',{width:'100%',height:'100%',videoId:${JSONObject.quote(v.id)},host:'https://www.youtube.com',
  playerVars:{autoplay:1,controls:0,start:$startSecs,cc_load_policy:0,rel:0,playsinline:1,fs:0,iv_load_policy:3,disablekb:1,modestbranding:1,enablejsapi:1,origin:'https://www.player-host.example'},
  events:{
   onReady:function(e){ready=true;try{e.target.unloadModule('captions');e.target.unloadModule('cc');}catch(x){} try{e.target.setVolume(${if (muted) 0 else volume});e.target.unMute();}catch(x){} e.target.playVideo(); Bk.ready(Math.round(e.target.getDuration()||0));},
   onStateChange:function(e){Bk.state(e.data); if(e.data==1){bkNoCc();try{Bk.dur(pl.getVideoData().video_id||'',Math.round(pl.getDuration()||0));}catch(x){}}},
   onError:function(e){Bk.error(e.data);} }});
}
var E=$segEnd,G=$segId,segDone=false;
setInterval(function(){try{if(E>0&&!segDone&&ready&&pl&&pl.getPlayerState()==1&&pl.getCurrentTime()>=E){segDone=true;Bk.endSeg(G);}}catch(x){}},500);
var t=document.createElement('script');t.src='https://www.youtube.com/iframe_api';t.onerror=function(){Bk.error(-4)};document.head.appendChild(t);
var ccOff=0;function bkNoCc(){if(ccOff>2)return;ccOff++;try{pl.setOption('captions','track',{});}catch(x){} try{pl.unloadModule('captions');pl.unloadModule('cc');}catch(x){}}
function bkVol(v){try{if(pl&&ready){if(v<=0){pl.mute();}else{pl.unMute();pl.setVolume(v);}}}catch(x){}}
function bkPause(){try{pl&&pl.pauseVideo()}catch(x){}}
function bkPlay(){try{pl&&pl.playVideo()}catch(x){}}
function bkToggle(){try{if(pl){if(pl.getPlayerState()==1)pl.pauseVideo();else pl.playVideo();}}catch(x){}}
function bkMutedPlay(){try{if(pl){pl.mute();pl.playVideo();setTimeout(function(){try{pl.unMute();pl.setVolume(${if (muted) 0 else volume});}catch(x){}},1500);}}catch(x){}}
</script></body></html>""", v.id, null)
    }

    // HTML5 <video> page with per-segment timing
    fun html5(start: Int, end: Int, segId: Int, directUrl: String, isHls: Boolean): String {
        // For HLS no src attribute is written. hls.js attaches the stream, or v.src is set
        // directly when Hls is unsupported.
        val src = if (isHls) "" else "src=\"${htmlAttr(directUrl)}\""
        val jsUrl = JSONObject.quote(directUrl)
        val hlsLib = if (isHls) """<script src="https://cdn.jsdelivr.net/npm/hls.js@1.5.17/dist/hls.min.js"></script>""" else ""
        return """
<!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">
<style>html,body{margin:0;padding:0;background:#000;width:100%;height:100%;overflow:hidden}video{position:absolute;left:0;top:0;width:100%;height:100%;object-fit:contain;background:#000}</style></head>
<body><video id="v" autoplay playsinline preload="auto" $src></video>$hlsLib<script>
var v=document.getElementById('v'),S=$start,E=$end,G=$segId,done=false,rdy=false;
function bkVol(x){try{v.volume=Math.max(0,Math.min(1,x/100));v.muted=(x<=0);}catch(e){}}
function bkPause(){try{v.pause()}catch(e){}}
function bkPlay(){try{v.play()}catch(e){}}
function bkToggle(){try{if(v.paused)v.play();else v.pause();}catch(e){}}
function bkMutedPlay(){try{v.muted=true;v.play();setTimeout(function(){bkVol(${if (muted) 0 else volume})},1500);}catch(e){}}
bkVol(${if (muted) 0 else volume});
v.addEventListener('loadedmetadata',function(){if(rdy)return;rdy=true;try{if(S>0)v.currentTime=S;}catch(e){} Bk.ready(Math.round(v.duration||0));
 var p=v.play(); if(p&&p.catch)p.catch(function(){bkMutedPlay();});});
v.addEventListener('playing',function(){Bk.state(1)});
v.addEventListener('ended',function(){if(!done){done=true;Bk.endSeg(G);}});
v.addEventListener('error',function(){Bk.error(-5)});
setInterval(function(){try{if(!done&&E>0&&v.currentTime>=E){done=true;Bk.endSeg(G);}}catch(e){}},500);
${if (isHls) "try{if(window.Hls&&Hls.isSupported()){var H=new Hls({maxBufferLength:20});H.on(Hls.Events.ERROR,function(e,d){if(d&&d.fatal){Bk.error(-5);}});H.loadSource($jsUrl);H.attachMedia(v);}else{v.src=$jsUrl;}}catch(e){v.src=$jsUrl;}" else ""}
</script></body></html>"""
    }

    /**
     * & must be replaced first, or the entities added afterwards would be escaped again. a"b<c
     * becomes a&quot;b&lt;c.
     */
    private fun htmlAttr(s: String): String =
        s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")

    fun loadSeg(i: Int, off: Int) {
        val ch = channel ?: return
        val lineup = Retro.lineup(ch) ?: return
        val segs = lineup.segs
        val seg = segs.getOrNull(i) ?: return
        rIdx = i
        // Seconds into the item, counted from the item start rather than the segment start.
        val start = seg.from + off
        startSec = start
        val label = channelDisplayName(ch.name)
        val kind = if (seg.ad) "AD" else "PROG"
        val item = seg.item
        Log.i(TAG, "retro $label seg#$i $kind ${item.kind}:${item.id} ${start}s→${seg.to}s '${item.title.take(60)}'")
        // attribution badge for Blender Foundation films (CC-BY)
        val plugBug = if (item.kind == 'u' || item.kind == 'e' || seg.ad) ""
            else if (item.src?.contains("Blender") == true)
                "🎬 ${item.title} • Blender Foundation | studio.blender.org (CC-BY)"
            else ""
        badge.text = plugBug
        badge.visibility = if (plugBug.isEmpty()) View.GONE else View.VISIBLE
        badge.bringToFront()

        // loadPage increments gen, so this is the gen the new page will own. The tip runnable and
        // the page's Bk.endSeg(G) must match it, or they are ignored as stale.
        val myGen = gen + 1   // the gen loadPage is about to take
        tipNext?.let { h.removeCallbacks(it) }; tipNext = null
        runCatching {
            UserSources
            val prefs = activity.getSharedPreferences("bookoo_free", 0)
            if (!prefs.getBoolean("us_tips", true) || seg.ad) return@runCatching
            // only near the start of a program
            if (off < 5 && seg.from < 5) {
                tip.text = "You're watching ${channelDisplayName(ch.name)}"
                tip.visibility = View.VISIBLE
                tip.bringToFront()
                h.removeCallbacks(tipHide); h.postDelayed(tipHide, 5000)
            }
            // pre-warn ~60s before the program changes; never during a break
            val following = segs.getOrNull(i + 1)
            // This program ends here when this is the last segment or the next one belongs to
            // another program.
            val progEnds = following == null || following.prog != seg.prog
            val nxt = segs.drop(i + 1).firstOrNull { !it.ad && it.prog != seg.prog }
                ?: segs.firstOrNull { !it.ad && it.prog != seg.prog }
            val left = seg.to - start
            // Short remainders get no warning. With left = 300 s the tip fires at 240 s.
            if (!progEnds || nxt == null || left <= 70) return@runCatching
            tipNext = Runnable {
                if (gen == myGen && channel === ch) {
                    tip.text = "Up next: ${channelDisplayName(ch.name)} ${nxt.item.title}"
                    tip.visibility = View.VISIBLE
                    tip.bringToFront()
                    h.removeCallbacks(tipHide); h.postDelayed(tipHide, 5000)
                }
            }.also { h.postDelayed(it, (left - 60) * 1000L) }
        }
        val itemKind = item.kind
        if (itemKind == 'e') {
            videoId = null
            embedG = myGen
            embedE = seg.to - start
            // The flag is consumed by the next loadPage, which copies it into embedNow and clears
            // it, so it marks only this page.
            embedNext = true
            loadPage("", "embed ${item.id}", item.file ?: "")
            // an embed that never reports ready is given up after 25 s
            h.postDelayed(YtViewDelayedTask(0, myGen, this, item.id), 25_000L)
        } else if (itemKind == 'y') {
            load(YtVideo(item.id, item.title, item.durSec, null), start, seg.to, myGen)
        } else {
            val raw = item.mediaUrl
            // No page loads for it, so it counts as a broken item: skipped, within fail's loop guard.
            if (raw == null) { fail(-4); return }
            // local media is served by this process's loopback server
            val url = if (raw.startsWith("{LOCAL}")) raw.replace("{LOCAL}", LocalServer.base(activity)) else raw
            videoId = null
            if (itemKind == 'u' && "{MS}" in url) {
                // media-server stream: the page asks the server for playback
                // info and falls back to the plain URL
                val streamUrl = url.replace("{TICKS}", (start.toLong() * 10_000_000L).toString())
                // The "#pbi=" fragment carries the playback-info URL. It is cut off the stream
                // base and passed separately as P.
                val hash = streamUrl.indexOf("#pbi=")
                val base = if (hash == -1) streamUrl else streamUrl.substring(0, hash)
                val pbi = streamUrl.substringAfter("#pbi=", "")
                val end = seg.to - start
                // The page first DELETEs active encodings, then asks once for playback info (after
                // the DELETE or 2.5 s). It uses TranscodingUrl via hls.js or as a direct src, and
                // falls back to the plain URL after a 10 s ask timeout or an HLS fatal error.
                loadPage("""
<!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">
<style>html,body{margin:0;padding:0;background:#000;width:100%;height:100%;overflow:hidden}video{position:absolute;left:0;top:0;width:100%;height:100%;object-fit:contain;background:#000}</style></head>
<body><video id="v" autoplay playsinline preload="auto"></video><script src="https://cdn.jsdelivr.net/npm/hls.js@1.5.17/dist/hls.min.js"></script><script>
var v=document.getElementById('v'),E=$end,G=$myGen,done=false,rdy=false,U=${JSONObject.quote(base)},P=${JSONObject.quote(pbi)},set=false,BASE=U.split('/Videos/')[0],H=null,how='',info='';
function note(s){try{Bk.note(String(s).slice(0,160));}catch(e){}}
function bkVol(x){try{v.volume=Math.max(0,Math.min(1,x/100));v.muted=(x<=0);}catch(e){}}
function bkPause(){try{v.pause()}catch(e){}}
function bkPlay(){try{v.play()}catch(e){}}
function bkToggle(){try{if(v.paused)v.play();else v.pause();}catch(e){}}
function bkMutedPlay(){try{v.muted=true;v.play();setTimeout(function(){bkVol(${if (muted) 0 else volume})},1500);}catch(e){}}
bkVol(${if (muted) 0 else volume});
var MS=null,PS=null;
function plain(){how='plain';if(H){try{H.destroy()}catch(e){}H=null;}v.src=U.replace('{MS}',(MS?'&MediaSourceId='+encodeURIComponent(MS):'')+(PS?'&PlaySessionId='+encodeURIComponent(PS):''));}
function go(turl){if(set)return;set=true;
 if(turl&&turl.indexOf('.m3u8')>0&&window.Hls&&Hls.isSupported()){how='hls';H=new Hls({maxBufferLength:20,manifestLoadingTimeOut:30000,fragLoadingTimeOut:40000});
  H.on(Hls.Events.ERROR,function(e,d){if(d&&d.fatal){info+=' hls:'+d.details+(d.response?' '+d.response.code:'');plain();}});H.loadSource(BASE+turl);H.attachMedia(v);}
 else if(turl){how='server';v.src=BASE+turl;} else plain();}
v.addEventListener('loadedmetadata',function(){if(rdy)return;rdy=true;Bk.ready(0);var p=v.play();if(p&&p.catch)p.catch(function(){bkMutedPlay();});});
v.addEventListener('playing',function(){Bk.state(1)});
v.addEventListener('ended',function(){if(!done){done=true;Bk.endSeg(G);}});
v.addEventListener('error',function(){if(!set)return;var c=(v.error&&v.error.code)||0;
 if(how=='server'){info+=' server-url media'+c;plain();return;}
 note(how+' media'+c+info);
 try{fetch(v.src,{method:'GET',headers:{Range:'bytes=0-1'}}).then(function(r){note(how+' media'+c+info+' http'+r.status+' '+(r.headers.get('content-type')||''));}).catch(function(x){note(how+' media'+c+info+' fetch-blocked');});}catch(e){}
 Bk.error(-5);});
setInterval(function(){try{if(!done&&E>0&&v.currentTime>=E){done=true;Bk.endSeg(G);}}catch(e){}},500);
setTimeout(function(){if(!set){info+=' ask-timeout';go(null);}},10000);
var PROF={MaxStreamingBitrate:4000000,DirectPlayProfiles:[],TranscodingProfiles:[{Container:'ts',Type:'Video',AudioCodec:'aac',VideoCodec:'h264',Context:'Streaming',Protocol:'hls',MaxAudioChannels:'2',MinSegments:'1',BreakOnNonKeyFrames:true}],SubtitleProfiles:[]};
var DEV=(/[?&]DeviceId=([^&#]+)/.exec(U)||[])[1]||'',KEY=(/[?&]api_key=([^&#]+)/.exec(U)||[])[1]||'';
function ask(){try{fetch(P,{method:'POST',headers:{'Content-Type':'application/json'},body:JSON.stringify({DeviceProfile:PROF,EnableDirectPlay:false,EnableDirectStream:false,MaxStreamingBitrate:4000000})}).then(function(r){info+=' ask'+r.status;return r.json()}).then(function(i){var ms=(i.MediaSources||[])[0];if(i.ErrorCode)info+=' '+i.ErrorCode;if(ms){MS=ms.Id;PS=i.PlaySessionId;}go(ms&&ms.TranscodingUrl);}).catch(function(x){info+=' ask-failed';go(null);});}catch(e){go(null);}}
var asked=false;function once(){if(asked)return;asked=true;ask();}
try{fetch(BASE+'/Videos/ActiveEncodings?DeviceId='+DEV+'&api_key='+KEY,{method:'DELETE'}).then(once).catch(once);setTimeout(once,2500);}catch(e){once();}
</script></body></html>""", "own ${item.id}")
            } else if (itemKind == 'u' && ("{OFF}" in url || "{TICKS}" in url)) {
                // the stream itself starts at the resume offset
                val streamUrl = url.replace("{OFF}", start.toString())
                             .replace("{TICKS}", (start.toLong() * 10_000_000L).toString())
                loadPage(html5(0, seg.to - start, myGen, streamUrl, url.contains(".m3u8")), "own ${item.id}")
            } else {
                // The full file is served here, so the page seeks to start and stops at the
                // absolute seg.to.
                loadPage(html5(start, seg.to, myGen, url, url.contains(".m3u8")), "archive ${item.id}")
            }
        }
        // backstop: if the segment never reports its end, move on
        val g = gen
        h.postDelayed({
            if (gen == g && channel === ch && rIdx == i) segDone(g)
        }, (seg.to - start) * 1000L + 180_000L)
    }

    fun loadPage(html: String, label: String, directUrl: String? = null) {
        val currentChannel = channel ?: return
        // embedNow holds for the lifetime of this page only.
        embedNow = embedNext
        embedNext = false
        root.visibility = View.VISIBLE
        // the channel logo shows as a small corner bug when enabled
        runCatching {
            val logo = currentChannel.logo
            if (activity.getSharedPreferences("bookoo_free", 0)
                    .getBoolean("us_bug", false) && !logo.isNullOrBlank()) {
                if (logo.startsWith("android.resource"))
                    bug.setImageURI(Uri.parse(logo))
                else Coil.imageLoader(activity).enqueue(
                    ImageRequest.Builder(activity)
                        .data(logo).target(bug).build())
                bug.visibility = View.VISIBLE; bug.bringToFront()
            } else bug.visibility = View.GONE
        }.onFailure { bug.visibility = View.GONE }
        // A new gen makes callbacks, stall timers and segment ends from the previous page compare
        // stale.
        ready = false
        playing = false
        val g = ++gen
        setMsg("Loading ${channelDisplayName(currentChannel.name)}…")
        Log.i(TAG, "load $label start=${startSec}s fullscreen=false")

        // The WebView is created lazily and reused. Construction can throw when no WebView
        // provider is available, which reports fail(-3).
        val w = web ?: try {
            WebView(activity).also { nw ->
                // non-focusable so the OS never focuses the player's inner controls
                nw.isFocusable = false
                nw.isFocusableInTouchMode = false
                nw.setBackgroundColor(Color.BLACK)
                // outside local news the page gets no touch, hover or motion input
                if (!localMode) {
                    nw.setOnTouchListener(EmbedTouchListener(this))
                    nw.setOnHoverListener(EmbedHoverListener(this))
                    nw.setOnGenericMotionListener(EmbedMotionListener(this))
                }
                nw.settings.javaScriptEnabled = true
                nw.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                nw.settings.mediaPlaybackRequiresUserGesture = false
                nw.settings.domStorageEnabled = true
                nw.settings.loadWithOverviewMode = true
                nw.settings.useWideViewPort = true
                // Local-now mode presents as desktop Chrome, with cookies accepted.
                if (localMode) {
                    nw.settings.userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
                        "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36"
                    nw.settings.setSupportMultipleWindows(false)
                    CookieManager.getInstance().setAcceptCookie(true)
                }
                nw.webChromeClient = object : WebChromeClient() {
                    // Returning true consumes page console output.
                    override fun onConsoleMessage(cm: ConsoleMessage): Boolean = true
                }
                // navigation rules, the local-news and embed page drivers, renderer-crash recovery
                nw.webViewClient = YtViewLoadPageClient(0, this)
                nw.addJavascriptInterface(Bridge(this@YtView), "Bk")
                web = nw
                // add BELOW the overlays (addView defaults to the top z-slot)
                root.addView(nw, 0, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
        } catch (t: Throwable) {
            Log.w(TAG, "WebView unavailable: $t")
            fail(-3)
            return
        }
        w.onResume()
        if (directUrl != null) w.loadUrl(directUrl)
        else w.loadDataWithBaseURL("https://www.player-host.example/", html, "text/html", "utf-8", null)
        // a page may never report ready: give up after a timeout
        // (longer for direct URLs and own streams)
        h.postDelayed({
            // Timeouts are 45 s for direct URLs, 75 s for own streams ("own " label) and 25 s
            // otherwise. Reaching ready, or any newer load, cancels the give-up.
            if (g != gen || ready) return@postDelayed
            Log.w(TAG, "load stalled $label -> giving up cleanly")
            fail(-4)
        }, if (directUrl != null) 45_000L else if (label.startsWith("own "))
            75_000L else 25_000L)
    }

    // skip past the rest of a broken item (and, from an ad, the rest of the break)
    fun retroSkip() {
        val ch = channel ?: return
        val lineup = Retro.lineup(ch) ?: return
        val segs = lineup.segs
        val cur = segs.getOrNull(rIdx) ?: return
        // At most one full pass. It skips segments of the same item and, when leaving an ad, every
        // following ad.
        var n = (rIdx + 1) % segs.size
        var tries = 0
        while (tries++ < segs.size) {
            val s = segs[n]
            val sameItem = s.item.id == cur.item.id && s.item.file == cur.item.file
            if (!sameItem && !(cur.ad && s.ad)) break
            n = (n + 1) % segs.size
        }
        loadSeg(n, 0)
    }

    fun segDone(g: Int) {
        if (g != gen) return
        val ch = channel ?: return
        val lineup = Retro.lineup(ch) ?: return
        // Only a retro segment advances. The last segment wraps to 0.
        if (rIdx >= 0) loadSeg((rIdx + 1) % lineup.segs.size, 0)
    }

    fun setMsg(m: String) { msg.text = m; msg.bringToFront() }

    fun stop() {
        gen++; h.removeCallbacksAndMessages(null)   // gen first: late seg fires die
        channel = null; videoId = null; rIdx = -1; badge.visibility = View.GONE
        onStarted = null; onFailed = null
        destroyWeb()
        msg.text = ""; root.visibility = View.GONE
    }

    // ── bridge the player pages report back through ("Bk") ──────────────────
    // Tells the preview that playback started or failed; YtViewBridge does the rest of each message's work.
    class Bridge(private val yt: YtView) {
        private val next = YtViewBridge(yt)
        companion object {
            /** A page note delivered on the main thread. */
            @JvmStatic fun onMessage(yt: YtView, m: String) = YtViewBridge(yt).note(m)
        }
        @JavascriptInterface fun note(s: String?) {
            val d = s.orEmpty()
            // Substring check: a note already contained in diag is dropped.
            if (d !in yt.diag) yt.diag = "${yt.diag} $d".trim()
            next.note(d)
        }
        @JavascriptInterface fun dur(vid: String?, sec: Int) {
            if (yt.embedNow || vid.isNullOrEmpty()) return
            Log.i(TAG, "yt id $vid dur=${sec}s")
            yt.h.post(YtViewDelayedTask(yt, vid, sec))
        }
        @JavascriptInterface fun ready(sec: Int) {
            next.ready(sec)
            // JavascriptInterface methods run off the main thread, so view and state changes are
            // posted to the main looper. Playing is marked by state 1 (YtViewBridge).
            yt.h.post {
                yt.ready = true
                yt.setMsg("")
                yt.onStarted?.invoke(); yt.onStarted = null; yt.onFailed = null
                yt.badge.bringToFront()
                if (yt.root.visibility != View.VISIBLE) yt.root.visibility = View.VISIBLE
            }
        }
        @JavascriptInterface fun state(s: Int) {
            next.state(s)
            yt.h.post {
                // only a genuinely PLAYING (1) marks a working video
                if (s == 1 && !yt.ready) {
                    yt.ready = true; yt.playing = true
                    yt.setMsg("")
                    yt.onStarted?.invoke(); yt.onStarted = null; yt.onFailed = null
                }
            }
        }
        @JavascriptInterface fun error(code: Int) {
            yt.h.post {
                // once a segment is playing, an error just ends it
                if (yt.playing) {
                    yt.setMsg(""); yt.segDone(yt.gen); return@post
                }
                // A -4 from an embed page (script load error) is ignored.
                if (yt.embedNow && code == -4) Unit
                else yt.fail(code)
            }
        }
        /**
         * segDone drops ends whose g is not the current gen.
         */
        @JavascriptInterface fun endSeg(g: Int) = next.endSeg(g)
    }

    companion object {
        private const val TAG = "BooKooYT"

        @JvmStatic
        fun dp(context: Context, i: Int): Int = (i * context.resources.displayMetrics.density).toInt()
    }
}
