package com.renlator.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/** Background task of the account sync menu (kind 4): restore this device from the copy saved in the account. */
class AccountRestoreTask(private val context: Context, private val kind: Int) : () -> Unit {
    override fun invoke() {
        // Cloud.pull's message (nothing saved, or why the restore failed) is shown; null means it worked.
        val msg = Cloud.pull(context) ?: "Restored. Back to TV to load it."
        Handler(Looper.getMainLooper()).post { Toast.makeText(context, msg, Toast.LENGTH_LONG).show() }
    }
}
