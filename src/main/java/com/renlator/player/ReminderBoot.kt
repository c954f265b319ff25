package com.renlator.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Restores the reminders after a reboot or an app update. */
class ReminderBoot : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        // Any other action is ignored.
        if (i.action == Intent.ACTION_BOOT_COMPLETED ||
            i.action == Intent.ACTION_MY_PACKAGE_REPLACED
        ) {
            // A failing restore is swallowed so the receiver itself never crashes.
            try { ReminderStore.restore(c) } catch (e: Exception) {}
        }
    }
}
