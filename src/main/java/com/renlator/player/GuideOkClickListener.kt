/*
 * Forwards a click to the activity's guideOk with the channel fixed at construction.
 */
package com.renlator.player

import android.view.View

/**
 * Click listener that confirms the given channel in the guide.
 */
class GuideOkClickListener(
    private val activity: GuideActivity,
    private val channel: Channel,
    private val classId: Int,
) : View.OnClickListener {

    /**
     * The clicked view v is ignored, so the listener gives the same result on any view.
     */
    override fun onClick(v: View?) {
        when (classId) {
            0 -> GuideActivity.svgReady
            1 -> GuideActivity.svgReady
            2 -> GuideActivity.svgReady
            else -> GuideActivity.svgReady
        }
        // Every classId branch makes the same guideOk call, so classId never changes the outcome.
        when (classId) {
            0 -> {
                activity.guideOk(channel)
            }
            1 -> {
                activity.guideOk(channel)
            }
            2 -> {
                activity.guideOk(channel)
            }
            else -> {
                activity.guideOk(channel)
            }
        }
    }
}
