/*
 * Scrolls the guide's vertical ScrollView back to the top and moves focus into the first channel's
 * row. It holds the shared guide state that GuideActivity.renderRow needs: row views, rendered
 * flags and set, time window, detail-panel views and art refs. With these it can build row 0 on
 * demand before focusAt reaches into it. It has no horizontal scroller, so unlike GuideJumpToNow
 * it does not reset the time axis.
 */
package com.renlator.player

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * rendered is indexed by channel position, so it needs at least chans.size entries. rows[0] must
 * be a FrameLayout once renderRow has run, or the cast in invoke throws.
 */
internal class GuideJumpToTop(private val vs: ScrollView,
                                       private val chans: List<Channel>,
                                       private val rendered: BooleanArray,
                                       private val rows: MutableList<View>,
                                       private val renderedSet: HashSet<Int>,
                                       private val guide: GuideActivity,
                                       private val gridW: Int,
                                       private val rowH: Int,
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
                                       private val artW: Int,
                                       private val artH: Int,
                                       private val pxMin: Float) : Function0<Unit> {

    // Jumps to the top of the guide and focuses the first channel's row.
    public override fun invoke() {
        // scrollTo is absolute, so pressing again lands on the same position rather than moving
        // further.
        vs.scrollTo(0, 0)
        // With no channels it only scrolls, since there is no row to focus.
        if (chans.isNotEmpty()) {
            // The target is fixed at index 0, whereas GuideJumpToNow looks up the focused channel
            // and falls back to 0.
            val first = 0
            // Row 0 may not be built yet if the guide was opened scrolled elsewhere.
            if (!rendered[first]) {
                // The same shared arrays and detail views used for every other row are passed in,
                // with the row index last. The row is therefore built the same way as one scrolled
                // into view.
                GuideActivity.renderRow(rows, rendered, renderedSet, chans, guide, gridW, rowH, start, end, artKey, programmeTitle, programmeTime, pgFill, pgRest, pgText, pgBox, programmeExtra, programmeDesc, programmeRate, metaToken, artUrl, infoArt, infoArtPh, artW, artH, pxMin, first)
            }
            // Offset 0 focuses the row's first cell.
            GuideActivity.focusAt((rows[first] as FrameLayout), 0)
        }
    }
}
