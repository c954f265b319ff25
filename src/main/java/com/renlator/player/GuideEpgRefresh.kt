/*
 * Callback that refreshes the guide grid in place. It marks every drawn row as undrawn, passes the
 * screen's shared views, sizes, time window and bookkeeping to GuideActivity.fetchVisible, then
 * re-applies smart reminders. Its constructor captures everything fetchVisible needs, so it can be
 * invoked later with no arguments.
 */
package com.renlator.player

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

// Re-renders every loaded row and refreshes reminders.
class GuideEpgRefresh(
    private val pxMin: Float,
    private val rowHeight: Int,
    private val gridWidth: Int,
    private val artWidth: Int,
    private val artHeight: Int,
    private val start: Long,
    private val end: Long,
    private val pgFill: View,
    private val pgRest: View,
    private val infoArt: ImageView,
    private val pgBox: LinearLayout,
    private val col: LinearLayout,
    private val scrollView: ScrollView,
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
    private val channels: List<Channel>,
    private val metaToken: Ref.LongRef,
    private val artKey: Ref.ObjectRef<String>,
    private val artUrl: Ref.ObjectRef<String?>,
    private val cellFill: Array<Function0<Unit>?>,
    private val rendered: BooleanArray,
) : Function0<Unit> {
    override fun invoke() {
        // Stops early once the activity is finishing or destroyed, so a late call neither touches
        // its views nor re-applies reminders.
        if (activity.isFinishing || activity.isDestroyed) return
        // Force a one-time re-render of the rows that were already rendered.
        for (i in channels.indices) if (rendered[i]) rendered[i] = false
        // Runs after the flags are cleared, so the rows fetchVisible handles count as not drawn
        // yet. The Ref arguments are mutable holders, so values written into them here are seen by
        // every other holder of the same Ref.
        GuideActivity.fetchVisible(pxMin,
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
            rendered)
        // Uses the application context, which stays valid beyond this activity.
        SmartRemind.apply(activity.applicationContext, false)
    }
}
