/*
 * Finishes the guide's first layout pass. It restores focus to the remembered row, fills the info
 * strip for that row's channel, and scrolls the grid so the focused row and the current time are
 * in view. It then paints the visible cells, consumes a one-shot search query from the launch
 * intent, and schedules follow-up work at staggered delays. Most constructor fields are views and
 * Ref holders passed straight through to GuideActivity.showCurrent and fetchVisible; the Ref
 * holders carry mutable focus, art and token state that those calls can update.
 */
package com.renlator.player

import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

class GuideRenderTask(private val col: LinearLayout,
    private val focusRow: Ref.IntRef,
    private val chans: List<Channel>,
    private val vs: ScrollView,
    private val rowH: Int,
    private val headH: Int,
    private val info: LinearLayout,
    private val bar: LinearLayout,
    private val activity: GuideActivity,
    private val startMs: Long,
    private val gridHsv: HorizontalScrollView,
    private val headHsv: HorizontalScrollView,
    private val root: LinearLayout,
    private val artKey: Ref.ObjectRef<String>,
    private val programmeTitle: TextView,
    private val programmeTime: TextView,
    private val pgFill: View,
    private val pgRest: View,
    private val pgText: TextView,
    private val pgBox: LinearLayout,
    private val programmeExtra: TextView,
    private val programmeDesc: TextView,
    private val programmeRate: TextView,
    private val metaToken: Ref.LongRef,
    private val artUrl: Ref.ObjectRef<String?>,
    private val infoArt: ImageView,
    private val infoArtPh: TextView,
    private val cellW: Int,
    private val cellH: Int,
    private val nowMs: Long,
    private val millis: Float,
    private val rendered: BooleanArray,
    private val renderedSet: HashSet<Int>,
    private val cellFill: Array<(() -> Unit)?>,
    private val rows: ArrayList<View>,
    private val gridW: Int,
    private val end: Long
) : Runnable {
    override fun run() {
        // focusRow.element indexes both col's row views and chans. An out-of-range index yields
        // null from getChildAt and getOrNull, so nothing is focused or shown.
        col.getChildAt(focusRow.element)?.requestFocus()
        chans.getOrNull(focusRow.element)?.let { GuideActivity.showCurrent(activity, artKey, programmeTitle, programmeTime, pgFill, pgRest, pgText, pgBox, programmeExtra, programmeDesc, programmeRate, metaToken, artUrl, infoArt, infoArtPh, cellW, cellH, it) }
        val ty = activity.resources.displayMetrics.heightPixels
        // Puts the focused row one row below the top. For example, row 5 with rowH 90 gives
        // 5*90-90 = 360, while row 0 clamps to 0.
        vs.scrollTo(0, maxOf(0, (focusRow.element * rowH) - rowH))
        // The rowH check avoids dividing by zero; visRows feeds only the diagnostic log.
        val visRows = if (rowH > 0) (vs.height / rowH) else 0
        Log.i("BooKooGuide", "guide visibleRows≈" + visRows + " vsH=" + vs.height + "px rowH=" + rowH + "px headH=" + headH + "px descStripH=" + info.height + "px barH=" + bar.height + "px screenH=" + ty)
        // Places the current time 120 dp in from the left edge, clamped to 0 when now is near the
        // guide start. Header and grid get the same x so their columns stay aligned.
        val nowX = (GuideActivity.timeToX(millis, nowMs, startMs) - Net.dp(activity, 120)).coerceAtLeast(0)
        gridHsv.scrollTo(nowX, 0); headHsv.scrollTo(nowX, 0)
        fun paintVis() { GuideActivity.fetchVisible(millis, rowH, gridW, cellW, cellH, startMs, end, pgFill, pgRest, infoArt, pgBox, col, vs, programmeTitle, programmeTime, pgText, programmeExtra, programmeDesc, programmeRate, infoArtPh, activity, rows, renderedSet, chans, metaToken, artKey, artUrl, cellFill, rendered) }
        paintVis()
        val launchQ = activity.intent.getStringExtra("query")?.takeIf { it.isNotBlank() }
        if (launchQ != null) {
            // The extra is removed before posting, so this intent's query triggers a search only
            // once, not again on a later render.
            activity.intent.removeExtra("query")
            root.postDelayed({ activity.bkxSearchAsk(launchQ) }, 600L)
        }
        // The audit runs on its own named thread, off the UI thread.
        Thread(Runnable { MovieOffer.movieFaithAudit() }, "bk-movie-audit").start()
        Log.i("BooKooGuide", "guide_ready_ms=" + (SystemClock.elapsedRealtime() - activity.guideCreateUptime))
        // Follow-up jobs share this one anchor point and are ordered only by their delays: kind 2
        // at 300 ms, kind 3 at 1.5 s, kind 4 at 2.5 s, kind 1 at 10 s, and updTick at 12 s.
        root.postDelayed(GuideActivityTask(activity, 1), 10000L)
        root.postDelayed(GuideActivityTask(activity, 2), 300L)
        root.postDelayed(GuideActivityTask(activity, 3), 1500L)
        activity.updHandler.postDelayed(activity.updTick, 12_000)
        activity.updHandler.postDelayed(GuideActivityTask(activity, 4), 2500L)
    }
}
