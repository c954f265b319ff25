/*
 * Runs one of several deferred guide-screen jobs, chosen by kind, so one Runnable class can be
 * posted with different delays. GuideRenderTask posts kind 1 after 10 s to clear the safe-startup
 * breaker, kind 2 after 300 ms to start background warm-up, kind 3 after 1.5 s to report a
 * previous crash, and kind 4 after 2.5 s. Kind 4 falls to the else branch, which runs the guide
 * tick.
 */
package com.renlator.player

class GuideActivityTask(private val activity: GuideActivity,
    private val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
0 -> {
    val appContext = activity.applicationContext
    // A throwing publish is caught and only logged, so it never propagates out of the posted
    // callback.
    try { Net.publish(appContext) } catch (e: Throwable) { android.util.Log.i("BooKooHome", "rows: " + e) }
}
1 -> {
    if (!activity.isFinishing) {
        val sp = activity.getSharedPreferences("bookoo", 0)
        // Resets when the armed flag is set or the stored fail count parses to non-zero. A missing
        // or non-numeric count reads as 0, so "3" triggers a reset and "x" alone does not.
        if (sp.getBoolean("safeStartupArmed", false) ||
            (sp.getString("safeStartupFails", "")?.toIntOrNull() ?: 0) != 0) {
            sp.edit().putBoolean("safeStartupArmed", false)
                .putString("safeStartupFails", "0").apply()
            android.util.Log.i("BooKooSafe", "startup completed OK — breaker cleared")
        }
    }
}
2 -> {
    val appContext = activity.applicationContext
    if (Retro.app == null) Retro.app = appContext.applicationContext
    // warmAsked is set before queuing, so warm-up is queued at most once even if this kind is
    // posted again.
    if (!Retro.warmAsked) { Retro.warmAsked = true; Retro.io.execute { Retro.warmBackground(appContext) } }
}
3 -> {
    if (!activity.isFinishing) {
        try {
            val last = activity.getSharedPreferences("bookoo", 0).getString("safeLastCrash", "") ?: ""
            if (last.isNotBlank()) {
                // The stored crash is cleared before the dialog is built, so it is reported once
                // even if showing the dialog fails.
                activity.getSharedPreferences("bookoo", 0).edit().putString("safeLastCrash", "").apply()
                // Only the first 14 lines go into the dialog; the full text goes to the log.
                val brief = last.lineSequence().take(14).joinToString("\n")
                android.util.Log.w("BooKooSafe", "previous crash:\n" + last)
                androidx.appcompat.app.AlertDialog.Builder(activity)
                    .setTitle("RenlaTor recovered from a crash")
                    .setMessage("The app closed unexpectedly last time and restarted safely.\n\nIf this keeps happening, take a photo of this screen and send it to support.\n\n" + brief)
                    .setPositiveButton("OK", null)
                    .show()
            }
        } catch (e: Exception) { android.util.Log.w("BooKooSafe", "crash dialog failed: " + e) }
    }
}
else -> {
    try { if (!activity.isFinishing) Net.bkxGuideTick(activity) } catch (ignored: Throwable) {}
}
        }
    }
}
