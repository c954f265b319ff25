/*
 * Blocks touches from reaching the view whenever ytView.embedNow is false.
 */
package com.renlator.player

import android.view.MotionEvent
import android.view.View

internal class EmbedTouchListener(private val ytView: YtView) : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean = !ytView.embedNow
}
