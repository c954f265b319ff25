/*
 * Callback that advances the activity's genre filter by one and shows the new name in the filter
 * label. It then marks all rows undrawn, asks GuideActivity.fetchVisible to draw the visible ones
 * again, and confirms with a toast.
 */
package com.renlator.player

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

// Cycles the guide's genre filter and re-renders the visible rows.
class GuideFilterCycle(
    private val activity: GuideActivity,
    private val filterLabel: TextView,
    private val channels: List<Channel>,
    private val rendered: BooleanArray,
    private val scrollView: ScrollView,
    private val rowHeight: Int,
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
) : Function0<Unit> {
    override fun invoke() {
        // Wraps past the end: with four filters, index 3 becomes 0. GuideMenuDialogClicks relies
        // on this single step: it stores the index one before the pick, then invokes
        // guide.filterCycle.
        activity.genreFilter = (activity.genreFilter + 1) % activity.FILTERS.size
        filterLabel.text = "Filter: ${activity.FILTERS[activity.genreFilter]}"
        // Clears every flag, so rows drawn under the old filter count as undrawn again.
        for (i in channels.indices) rendered[i] = false
        GuideActivity.fetchVisible(
            pxMin, rowHeight, gridWidth, artWidth, artHeight, start, end,
            pgFill, pgRest, infoArt, pgBox, col, scrollView, programmeTitle,
            programmeTime, pgText, programmeExtra, programmeDesc, programmeRate,
            infoArtPh, activity, rows, renderedSet, channels, metaToken, artKey,
            artUrl, cellFill, rendered,
        )
        // The toast repeats the filter name the label now shows.
        activity.shortToast("Guide filter: ${activity.FILTERS[activity.genreFilter]}")
    }
}
