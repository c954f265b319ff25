package com.renlator.player

import android.app.Activity
import android.content.Context
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.GridView
import android.widget.Toast
import org.json.JSONObject
import java.util.HashSet

// Shared runnable: classId picks the body, f0..f3 hold the values it captured.
class LoaderRunnable(private val f0: Any?, private val f3: Int, private val f1: Any?, private val f2: Any?, private val classId: Int)
    : java.lang.Runnable {

    constructor(context: Context, parsed: FreeLineup.Parsed, set: HashSet<*>, i: Int) : this(context, i, parsed, set, 0)
    constructor(activity: NowGridActivity, verdict: MovieDetect.Verdict, i: Int, view: GridView) : this(activity, i, verdict, view, 1)
    constructor(i: Int, activity: Activity, obj: JSONObject?, o: (Channel) -> Unit) : this(activity, i, obj, o, 3)

    override fun run() { when (classId) { 0 -> {
            val context = f0 as Context
            val parsed = f1 as FreeLineup.Parsed
            val set = f2 as java.util.HashSet<String>
            val i = f3
            // Background priority keeps guide parsing from competing with the UI thread; a refused
            // priority change is ignored.
            try { Process.setThreadPriority(10) } catch (e: Throwable) { }
            val t0 = SystemClock.elapsedRealtime()
            val pub = GuidePub(i, t0)
            try {
                // An exception from the trimmed guide counts as unavailable, so the original feeds
                // are loaded instead.
                val ok = try { GuideData.trimmed(context, parsed.guide, set, pub) } catch (e: Throwable) { Log.w("BooKooFree", "trimmed guide: " + e); false }
                if (!ok) { Log.i("BooKooFree", "trimmed guide unavailable, using the original guide feeds"); GuideData.feeds(context, parsed.epg, set, pub) }
            } catch (e: Throwable) { Log.w("BooKooFree", "guide: " + e) }
            // Only the newest guide load may clear the loading flag and notify.
            if (i == Loader.guideGen.get()) {
                Repo.xmltvLoading = false
                // The listener always runs on the main thread, never on this worker.
                Loader.epgListener?.let { listener -> Loader.main.post { listener() } }
            }
        }
        1 -> {
            val activity = f0 as NowGridActivity
            val v = f1 as MovieDetect.Verdict
            val gv = f2 as GridView
            // A failed trailer lookup gives a null url; the trailer view is still updated on the
            // UI thread.
            val url = runCatching { TrailerFinder.find(activity, v.title, v.year) }.getOrNull()
            activity.runOnUiThread { activity.showTrailerHere(f3, url, v, gv) }
        }
        2 -> {
            val context = f0 as Context?
            val activity = f1 as Activity
            val function = f2 as (Channel) -> Unit
            val poll = runCatching { Remote.poll(context!!) }.getOrNull()
            if (poll != null) Remote.main.post(LoaderRunnable(f3, activity, poll, function))
        }
        3 -> {
            val i = f3
            val activity = f0 as Activity
            val obj = f1 as JSONObject
            val function = f2 as (Channel) -> Unit
            var b: Channel? = null
            // A newer remote generation or a finishing activity drops this command.
            if (Remote.gen != i || activity.isFinishing) b = null
            else {
                val snap = Repo.guideRows
                var match: Channel? = null
                run {
                    if (snap.isEmpty()) return@run
                    // Index of the channel now playing, -1 when none matches.
                    val nowIdx = snap.indexOfFirst { (it.streamId ?: it.url) == Social.nowSid }
                    // floorMod wraps around the list: with 5 rows, "up" from index 4 gives 0 and
                    // "down" from 0 gives 4.
                    match = when (obj.optString("kind")) {
                        "up" -> snap[Math.floorMod(nowIdx + 1, snap.size)]
                        "down" -> snap[Math.floorMod(nowIdx - 1, snap.size)]
                        "tune" -> snap.firstOrNull { (it.streamId ?: it.url) == obj.optString("watching") }
                        else -> null
                    }
                }
                b = match }
            if (b != null) {
                // Duration 0 is Toast.LENGTH_SHORT.
                Toast.makeText(activity, "📱 Remote: " + b.name.channelDisplayName(), 0).show()
                function(b)
            }
        }
        else -> {
            val view = f0 as YtView
            val channel = f1 as Channel
            // Only the view still on the same generation and channel shows the tip; otherwise the
            // result is dropped.
            if (view.gen == f3 && view.channel == channel) {
                val retro = f2 as RetroSeg
                val tip = view.tip
                tip.text = "Up next: " + retro.item.title.take(60)
                tip.visibility = View.VISIBLE
                tip.bringToFront()
                // Removing first leaves a single pending hide, so the tip stays 15 seconds after
                // the latest update.
                view.h.removeCallbacks(view.tipHide)
                view.h.postDelayed(view.tipHide, 15000L)
            }
        }
    } }
}
