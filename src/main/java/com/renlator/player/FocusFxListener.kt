package com.renlator.player

import android.view.View

class FocusFxListener(val scale: Float, val onFocus: ((Boolean) -> Any?)?) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, z: Boolean) {
        // The focus effect runs first, then the optional callback gets the same flag.
        Net.focusFx(view, z, this.scale)
        val function = this.onFocus
        if (function != null) {
            function(z)
        }
    }
}
