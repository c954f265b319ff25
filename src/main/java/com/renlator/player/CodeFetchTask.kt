package com.renlator.player

import android.app.Activity

class CodeFetchTask(
    private val code: String?,
    private val activity: Activity,
    private val classId: Int,
) : Runnable {
    /**
     * This constructor always selects branch 2, the toast step that posts results back on the UI
     * thread.
     */
    constructor(activity: Activity, message: String?) : this(message, activity, 2)

    override fun run() {
        val s = code
        // classId selects which of the merged callbacks this instance runs
        when (classId) {
            0 -> {
                val stored = try {
                    Net.fetch("bk-$s")
                } catch (_: Throwable) {
                    null
                }
                // A failed fetch and a missing backup both give the same message; otherwise
                // restore's result is shown, and a null result shows the default text.
                val msg = if (stored == null) "No backup with that code" else FullBackup.restore(activity, stored.optString("b"))
                activity.runOnUiThread(CodeFetchTask(activity, msg))
            }

            1 -> {
                val shared = try {
                    // Only letters and digits of the code form the key. A null code throws inside
                    // the try, so shared becomes null.
                    Net.fetch("ls-" + s!!.filter { it.isLetterOrDigit() })
                } catch (_: Throwable) {
                    null
                }
                activity.runOnUiThread(IdeasRunnable(shared, 0, activity))
            }

            else -> {
                Ideas.toast(activity, s ?: "Restored. Back to TV to load it.")
            }
        }
    }
}
