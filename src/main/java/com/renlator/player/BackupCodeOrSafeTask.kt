/*
 * Runs one of two callbacks chosen by classId. Kind 0 treats target as an Activity and shows text
 * in a backup-code dialog, or shows a toast when flag is false. Any other kind treats target as a
 * Runnable and runs it, lowering the thread to background priority when flag is set. It logs any
 * throwable the Runnable throws instead of letting it escape the thread.
 */
package com.renlator.player

import android.app.Activity
import android.util.Log

class BackupCodeOrSafeTask(
    private val classId: Int,
    private val target: Any?,
    private val text: String,
    private val flag: Boolean,
) : Runnable {
    override fun run() {
        val enabled = flag
        val value = text
        val payload = target
        // classId selects which of the merged callbacks this instance runs
        when (classId) {
            0 -> {
                val activity = payload as Activity
                if (enabled) Ideas.dlg(activity).setTitle("Your backup code")
                    .setMessage("$value\n\nWrite it down. On any BKTV! open Settings › Backup to a code › Restore.")
                    .setPositiveButton("OK", null).show()
                else Ideas.toast(activity, "Couldn't reach cloud.example. Try again.")
            }
            else -> {
                val runnable = payload as Runnable
                if (enabled) {
                    try {
                        // If the priority change fails, the failure is ignored and the task still
                        // runs at its current priority.
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
                    } catch (_: Throwable) {
                    }
                }
                try {
                    runnable.run()
                } catch (t: Throwable) {
                    Log.e("BooKooSafe", "background '$value' task failed (contained): $t", t)
                }
            }
        }
    }
}
