package com.renlator.player

import android.app.Activity
import androidx.activity.OnBackPressedCallback

/**
 * Back handler of a page with nothing to go back to. Kind 3 is the
 * loading screen: back closes it, and a load that ends later then opens no guide (IdeasPostedJobs
 * kind 3 checks isFinishing).
 */
class FinishOnBack(private val activity: Activity, private val kind: Int) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        activity.finish()
    }
}
