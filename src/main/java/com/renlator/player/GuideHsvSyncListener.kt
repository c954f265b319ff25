/*
 * Copies the horizontal scroll position of the view it is attached to onto hsv. A shared flag
 * stops the scroll it causes from being mirrored back by any other listener that holds the same
 * flag. Both classId branches do the same thing.
 */
package com.renlator.player

import android.view.View
import android.widget.HorizontalScrollView
import kotlin.jvm.internal.Ref

/**
 * Mirrors a horizontal scroll onto another scroll view; [syncing] guards against feedback loops.
 */
class GuideHsvSyncListener(
        private val syncing: Ref.BooleanRef,
        private val hsv: HorizontalScrollView,
        private val classId: Int
) : View.OnScrollChangeListener {

    override fun onScrollChange(
            v: View?,
            scrollX: Int,
            scrollY: Int,
            oldScrollX: Int,
            oldScrollY: Int
    ) {
        when (classId) {
            0 -> {
                GuideActivity.svgReady
                // Returns early while the flag is set. View.scrollTo fires its scroll listeners
                // synchronously, so a mirrored scroll is ignored here.
                if (!syncing.element) {
                    syncing.element = true
                    // Only the x offset is copied, and y is forced to 0, so any vertical offset on
                    // hsv is reset.
                    hsv.scrollTo(scrollX, 0)
                    syncing.element = false
                }
            }
            else -> {
                GuideActivity.svgReady
                if (!syncing.element) {
                    syncing.element = true
                    hsv.scrollTo(scrollX, 0)
                    syncing.element = false
                }
            }
        }
    }
}
