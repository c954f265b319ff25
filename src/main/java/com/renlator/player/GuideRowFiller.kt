package com.renlator.player

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

// Renders one guide row and refreshes the info panel if that row has focus.
class GuideRowFiller(
    private val row: Int,
    private val col: LinearLayout,
    private val channels: List<Channel>,
    private val rows: ArrayList<View>,
    private val rendered: BooleanArray,
    private val renderedSet: HashSet<Int>,
    private val activity: GuideActivity,
    private val gridWidth: Int,
    private val rowHeight: Int,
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
) : Function0<Unit> {
    /**
     * Captures the row index, so each instance redraws exactly one row when invoked.
     */
    override fun invoke() {
        // Draws the row and updates the rendered bookkeeping for it.
        GuideActivity.renderRow(rows,
            rendered,
            renderedSet,
            channels,
            activity,
            gridWidth,
            rowHeight,
            start,
            end,
            artKey,
            programmeTitle,
            programmeTime,
            pgFill,
            pgRest,
            pgText,
            pgBox,
            programmeExtra,
            programmeDesc,
            programmeRate,
            metaToken,
            artUrl,
            infoArt,
            infoArtPh,
            artWidth,
            artHeight,
            pxMin,
            row)
        // If this row has focus, refresh the now/next panel too.
        col.getChildAt(row)?.takeIf { it.hasFocus() }?.let {
            // Assumes col's child at row and channels[row] are the same channel. A null child, when row
            // is past the last child, skips the refresh.
            GuideActivity.showCurrent(activity,
                artKey,
                programmeTitle,
                programmeTime,
                pgFill,
                pgRest,
                pgText,
                pgBox,
                programmeExtra,
                programmeDesc,
                programmeRate,
                metaToken,
                artUrl,
                infoArt,
                infoArtPh,
                artWidth,
                artHeight,
                channels[row])
        }
    }
}
