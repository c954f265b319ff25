package com.renlator.player

import android.content.Context

/** Background task of the account sync menu (kind 4): restore this device from the copy saved in the account. */
class LoaderDoLoad3(private val c: Context, private val kind: Int) : () -> Unit {
    override fun invoke() {
        Cloud.pull(c)
    }
}
