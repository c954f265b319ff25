package com.renlator.player

import android.view.View

// classId picks which of the shared click handlers runs; all of them just invoke the action.
class ClickInvoker(val action: () -> Any?, val classId: Int) : View.OnClickListener {
    /**
     * Every branch runs the same action; classId only decides whether GuideActivity is touched
     * first.
     */
    override fun onClick(view: View) {
        when (this.classId) {
            0 -> {
                action()
                return
            }

            1 -> {
                val svgReady = GuideActivity.svgReady
                action()
                return
            }

            else -> {
                action()
                return
            }
        }
    }
}
