/*
 * One runnable class whose kind picks the job: loading the guide in the background, looking up a
 * trailer, polling the remote, applying a remote command, or showing an "Up next" tip. The
 * secondary constructors place their arguments into first, number, second and third in the order
 * each body casts them back. Kind 2 posts a kind 3 runnable to the main handler with the polled
 * command. Most kinds carry a generation number and drop their result when the matching global or
 * view generation has moved on.
 */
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

// Shared runnable: kind picks the body, first, number, second and third hold the values it captured.
class LoaderRunnable(private val first: Any?, private val number: Int, private val second: Any?, private val third: Any?, private val kind: Int)
    : java.lang.Runnable {

    /**
     * number holds the guide generation, second the parsed lineup and third the id set.
     */
    constructor(context: Context, parsed: FreeLineup.Parsed, set: HashSet<*>, gen: Int) : this(context, gen, parsed, set, 0)
    constructor(activity: NowGridActivity, verdict: MovieDetect.Verdict, pos: Int, view: GridView) : this(activity, pos, verdict, view, 1)
    constructor(gen: Int, activity: Activity, command: JSONObject?, tune: (Channel) -> Unit) : this(activity, gen, command, tune, 3)

    override fun run() { when (kind) { 0 -> {
            val context = first as Context
            val parsed = second as FreeLineup.Parsed
            val set = third as java.util.HashSet<String>
            val gen = number
            // Guide parsing runs at background priority, and a failure to lower it is ignored.
            try { Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND) } catch (e: Throwable) { }
            val t0 = SystemClock.elapsedRealtime()
            val pub = GuidePub(gen, t0)
            try {
                // An exception from the trimmed guide counts as unavailable, so the feeds path
                // below runs instead.
                val ok = try { GuideData.trimmed(context, parsed.guide, set, pub) } catch (e: Throwable) { Log.w("BooKooFree", "trimmed guide: " + e); false }
                if (!ok) { Log.i("BooKooFree", "trimmed guide unavailable, using the original guide feeds"); GuideData.feeds(context, parsed.epg, set, pub) }
            } catch (e: Throwable) { Log.w("BooKooFree", "guide: " + e) }
            // Only the newest guide load may clear the loading flag and notify.
            if (gen == Loader.guideGen.get()) {
                Repo.xmltvLoading = false
                // The listener runs on the main thread through Loader.main.
                Loader.epgListener?.let { listener -> Loader.main.post { listener() } }
            }
        }
        1 -> {
            val activity = first as NowGridActivity
            val verdict = second as MovieDetect.Verdict
            val grid = third as GridView
            // A failed lookup yields a null url, which is still handed to the grid so it can
            // respond.
            val url = runCatching { TrailerFinder.find(activity, verdict.title, verdict.year) }.getOrNull()
            activity.runOnUiThread { activity.showTrailerHere(number, url, verdict, grid) }
        }
        2 -> {
            val context = first as Context?
            val activity = second as Activity
            val function = third as (Channel) -> Unit
            // Any failure, including a null context, yields null and nothing is posted.
            val poll = runCatching { Remote.poll(context!!) }.getOrNull()
            if (poll != null) Remote.main.post(LoaderRunnable(number, activity, poll, function))
        }
        3 -> {
            val gen = number
            val activity = first as Activity
            val command = second as JSONObject
            val function = third as (Channel) -> Unit
            var target: Channel? = null
            // A newer remote generation or a finishing activity discards the command.
            if (Remote.gen != gen || activity.isFinishing) target = null
            else {
                val snap = Repo.guideRows
                var match: Channel? = null
                run {
                    if (snap.isEmpty()) return@run
                    // Index of the channel now playing, -1 when none matches.
                    val nowIdx = snap.indexOfFirst { (it.streamId ?: it.url) == Social.nowSid }
                    // floorMod wraps around the list: with 5 rows and index 4 playing, "up" gives
                    // 0; with nothing playing (-1), "up" gives 0 and "down" gives floorMod(-2, 5)
                    // = 3.
                    match = when (command.optString("kind")) {
                        "up" -> snap[Math.floorMod(nowIdx + 1, snap.size)]
                        "down" -> snap[Math.floorMod(nowIdx - 1, snap.size)]
                        "tune" -> snap.firstOrNull { (it.streamId ?: it.url) == command.optString("watching") }
                        else -> null
                    }
                }
                target = match }
            if (target != null) {
                Toast.makeText(activity, "📱 Remote: " + target.name.channelDisplayName(), Toast.LENGTH_SHORT).show()
                function(target)
            }
        }
        else -> {
            val view = first as YtView
            val channel = second as Channel
            // The tip is shown only while the view still shows the same generation and channel.
            if (view.gen == number && view.channel == channel) {
                val retro = third as RetroSeg
                val tip = view.tip
                tip.text = "Up next: " + retro.item.title.take(60)
                tip.visibility = View.VISIBLE
                tip.bringToFront()
                // Removing the pending hide first keeps the tip visible for 15 seconds from the
                // latest update.
                view.h.removeCallbacks(view.tipHide)
                view.h.postDelayed(view.tipHide, 15000L)
            }
        }
    } }
}
