package com.renlator.player

import android.view.View

/** Click on the guide's screensaver (kind 1): hides it and counts as a touch, so it stays away another 10 min. */
class SaverClickListener(private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        GuideExtras.lastTouch = System.currentTimeMillis()
        GuideExtras.saver?.visibility = View.GONE
    }
}
