/*
 * Runs as a self-reposting tick on the guide's ScrollView every 45 ms while autoOn is set, moving
 * the grid down one dp per tick once no key has come for 15 s. At the bottom it holds, jumps back
 * to the top and holds again, using autoWait as a tick countdown shared with
 * GuideAutoScrollToggle. At the top, and every few steps, it passes the guide's views and shared
 * state to GuideActivity.fetchVisible.
 */
package com.renlator.player

import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

// Auto-scrolls the guide while the user is idle.
class GuideAutoScroller(
    private val autoOn: Ref.BooleanRef,
    private val activity: GuideActivity,
    private val autoWait: Ref.IntRef,
    private val scrollView: ScrollView,
    private val channels: List<Channel>,
    private val rowHeight: Int,
    private val rendered: BooleanArray,
    private val renderedSet: HashSet<Int>,
    private val cellFill: Array<Function0<Unit>?>,
    private val rows: ArrayList<View>,
    private val gridWidth: Int,
    private val start: Long,
    private val end: Long,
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
    private val artWidth: Int,
    private val artHeight: Int,
    private val pxMin: Float,
    private val col: LinearLayout,
) : Runnable {
    override fun run() {
        // Returning without reposting ends the loop once auto-scroll is off; the toggle posts a
        // fresh tick to start it again.
        if (!autoOn.element) return
        val idle = SystemClock.uptimeMillis() - activity.lastKeyAt > 15000
        if (idle) {
            // autoWait counts ticks rather than ms: 60 × 45 ms is about 2.7 s at the top, and 80
            // ticks is about 3.6 s at the bottom.
            if (autoWait.element > 0) {
                autoWait.element--
            } else {
                // Re-measure the content each frame.
                val max = scrollView.getChildAt(0).height - scrollView.height
                // max is the content height minus the viewport height, for example 3000 − 1000 =
                // 2000 px. Content shorter than the view gives a negative max, which
                // coerceAtLeast(0) turns into 0, so the top counts as the end.
                if (scrollView.scrollY >= max.coerceAtLeast(0)) {
                    scrollView.scrollTo(0, 0)
                    autoWait.element = 60 // ~3s pause at the start, then repeat
                    GuideActivity.fetchVisible(
                        pxMin,
                        rowHeight,
                        gridWidth,
                        artWidth,
                        artHeight,
                        start,
                        end,
                        pgFill,
                        pgRest,
                        infoArt,
                        pgBox,
                        col,
                        scrollView,
                        programmeTitle,
                        programmeTime,
                        pgText,
                        programmeExtra,
                        programmeDesc,
                        programmeRate,
                        infoArtPh,
                        activity,
                        rows,
                        renderedSet,
                        channels,
                        metaToken,
                        artKey,
                        artUrl,
                        cellFill,
                        rendered,
                    )
                } else {
                    scrollView.scrollBy(0, activity.dp(1))
                    // Reaching the end on this step sets the 80-tick hold, so the last rows stay
                    // on screen before the next jump to the top.
                    if (scrollView.scrollY >= max.coerceAtLeast(0)) autoWait.element = 80
                    // Only re-scan programmes periodically, not every frame.
                    if (scrollView.scrollY % activity.dp(24) == 0) {
                        // With dp(1) = 2 px, a scrollY counted from 0 hits a multiple of dp(24) =
                        // 48 once every 24 ticks, about 1.1 s. So fetchVisible runs that often
                        // instead of on every tick.
                        GuideActivity.fetchVisible(
                            pxMin,
                            rowHeight,
                            gridWidth,
                            artWidth,
                            artHeight,
                            start,
                            end,
                            pgFill,
                            pgRest,
                            infoArt,
                            pgBox,
                            col,
                            scrollView,
                            programmeTitle,
                            programmeTime,
                            pgText,
                            programmeExtra,
                            programmeDesc,
                            programmeRate,
                            infoArtPh,
                            activity,
                            rows,
                            renderedSet,
                            channels,
                            metaToken,
                            artKey,
                            artUrl,
                            cellFill,
                            rendered,
                        )
                    }
                }
            }
        }
        // The repost comes after every branch, so paused and holding ticks keep the loop alive.
        scrollView.postDelayed(this, 45)
    }
}
