/*
 * Callback that returns the guide grid to its leftmost position and puts focus in the focused
 * channel's row. When that channel is not in the list, it uses the first row instead. It draws the
 * target row first if it has not been drawn, then focuses it at horizontal offset 0.
 */
package com.renlator.player

import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class GuideJumpToNow(private val gridHsv: HorizontalScrollView,
                                       private val headHsv: HorizontalScrollView,
                                       private val chans: List<Channel>,
                                       private val guide: GuideActivity,
                                       private val rendered: BooleanArray,
                                       private val rows: MutableList<View>,
                                       private val renderedSet: HashSet<Int>,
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

    public override fun invoke() {
        // Resets both the grid and the header strip, so they stay lined up. This happens even when
        // there are no channels.
        gridHsv.scrollTo(0, 0)
        headHsv.scrollTo(0, 0)

        if (chans.isEmpty()) return
        // indexOf compares with equals and gives -1 when focusedCh is null or not among chans.
        val focusedIndex = chans.indexOf(guide.focusedCh)

        val target = if (focusedIndex >= 0) focusedIndex else 0

        // A row already drawn is not rebuilt; an undrawn one is drawn before focus is moved into
        // it.
        if (!rendered[target]) {
            GuideActivity.renderRow(rows, rendered, renderedSet, chans, guide, gridW, rowH, start, end, artKey, programmeTitle, programmeTime, pgFill, pgRest, pgText, pgBox, programmeExtra, programmeDesc, programmeRate, metaToken, artUrl, infoArt, infoArtPh, artW, artH, pxMin, target)
        }

        // Requires rows to hold a FrameLayout at the target index, or the lookup or cast throws.
        // Offset 0 matches the scroll position set above.
        GuideActivity.focusAt((rows[target] as FrameLayout), 0)
    }
}
