package com.renlator.player

import android.app.Activity
import android.content.DialogInterface

// Dialog button that shows the next guide tip.
class GuideNextTipListener(private val index: Int, private val activity: Activity, private val tips: List<String>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // index + 1 makes each click show the tip after the one this dialog showed.
        Net.showTip(index + 1, activity, tips)
    }
}
