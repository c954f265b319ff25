package com.renlator.player

import android.app.Activity

class IdeasExternalSyntheticLambda20(
    private val code: String?,
    private val activity: Activity,
    private val classId: Int,
) : Runnable {
    /**
     * This constructor always selects branch 2, the toast step that posts results back on the UI
     * thread.
     */
    constructor(activity: Activity, code: String?) : this(code, activity, 2)

    override fun run() {
        val s = code
        val activity = activity
        // classId selects which of the merged callbacks this instance runs
        when (classId) {
            0 -> {
                val r = try {
                    Net.fetch("bk-$s")
                } catch (_: Throwable) {
                    null
                }
                // A failed fetch and a missing backup both give the same message; otherwise
                // restore's result is shown, and a null result shows the default text.
                val msg = if (r == null) "No backup with that code" else FullBackup.restore(activity, r.optString("b"))
                activity.runOnUiThread(IdeasExternalSyntheticLambda20(activity, msg))
            }

            1 -> {
                val r = try {
                    // Only letters and digits of the code form the key. A null code throws inside
                    // the try, so r becomes null.
                    Net.fetch("ls-" + s!!.filter { it.isLetterOrDigit() })
                } catch (_: Throwable) {
                    null
                }
                activity.runOnUiThread(IdeasExternalSyntheticLambda25(r, 0, activity))
            }

            else -> {
                Ideas.toast(activity, s ?: "Restored. Back to TV to load it.")
            }
        }
    }
}
