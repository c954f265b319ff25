/*
 * Applies Net.focusFx with the given scale on every focus change of the view, then passes hasFocus
 * to the optional onFocus callback.
 */
package com.renlator.player

import android.view.View

class FocusFxListener(val scale: Float, val onFocus: ((Boolean) -> Any?)?) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        Net.focusFx(view, hasFocus, this.scale)
        val callback = this.onFocus
        if (callback != null) {
            callback(hasFocus)
        }
    }
}
