/*
 * Swallows hover events unless the player's embedNow flag is set.
 */
package com.renlator.player

import android.view.MotionEvent
import android.view.View

internal class EmbedHoverListener(private val ytView: YtView) : View.OnHoverListener {
    override fun onHover(view: View, event: MotionEvent): Boolean = !ytView.embedNow
}
