/*
 * On every vertical scroll change, hands the listener's captured state unchanged to
 * GuideActivity.fetchVisible. The row and column bounds, the startMs to endMs window, scale and
 * the detail views are fixed when the listener is built. The rows, renderedSet, rendered and
 * cellFill collections and the metaToken, artKey and artUrl holders are passed by reference. Any
 * change fetchVisible makes to them is therefore seen on the next scroll and by any other code
 * holding the same objects.
 */
package com.renlator.player

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Vertical scroll listener on the guide grid: fills in the rows that have become visible.
 */
class GuideRowScrollListener(
        private val scale: Float,
        private val fromRow: Int,
        private val toRow: Int,
        private val fromCol: Int,
        private val toCol: Int,
        private val startMs: Long,
        private val endMs: Long,
        private val pgFill: View,
        private val pgRest: View,
        private val infoArt: ImageView,
        private val pgBox: LinearLayout,
        private val col: LinearLayout,
        private val vs: ScrollView,
        private val programmeTitle: TextView,
        private val programmeTime: TextView,
        private val pgText: TextView,
        private val programmeExtra: TextView,
        private val programmeDesc: TextView,
        private val programmeRate: TextView,
        private val infoArtPh: TextView,
        private val activity: GuideActivity,
        private val rows: ArrayList<View>,
        private val renderedSet: HashSet<Int>,
        private val chans: List<Channel>,
        private val metaToken: Ref.LongRef,
        private val artKey: Ref.ObjectRef<String>,
        private val artUrl: Ref.ObjectRef<String?>,
        private val cellFill: Array<(() -> Unit)?>,
        private val rendered: BooleanArray
) : View.OnScrollChangeListener {

    /**
     * None of the four scroll offsets is passed on; only the fields captured at construction reach
     * fetchVisible.
     */
    override fun onScrollChange(
            v: View?,
            scrollX: Int,
            scrollY: Int,
            oldScrollX: Int,
            oldScrollY: Int
    ) {
        GuideActivity.svgReady
        // The arguments follow the constructor's field order exactly. Adding, removing or
        // reordering a field means editing both lists together, and neighbouring parameters of the
        // same type would still compile if swapped.
        GuideActivity.fetchVisible(
                scale,
                fromRow,
                toRow,
                fromCol,
                toCol,
                startMs,
                endMs,
                pgFill,
                pgRest,
                infoArt,
                pgBox,
                col,
                vs,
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
                chans,
                metaToken,
                artKey,
                artUrl,
                cellFill,
                rendered
        )
    }
}
