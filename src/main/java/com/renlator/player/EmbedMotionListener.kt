/*
 * Consumes generic motion events, letting them through only while ytView.embedNow is true.
 */
package com.renlator.player

import android.view.MotionEvent
import android.view.View

internal class EmbedMotionListener(private val ytView: YtView) : View.OnGenericMotionListener {
    override fun onGenericMotion(view: View, event: MotionEvent): Boolean = !ytView.embedNow
}
