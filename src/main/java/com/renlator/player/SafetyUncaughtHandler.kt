/*
 * Wraps the previous uncaught-exception handler: it first saves a short crash report to
 * preferences, then always passes the crash on.
 */
package com.renlator.player

import android.app.Application
import android.content.Context
import android.os.Looper
import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter

/** Records the last fatal crash in prefs, then hands it on to the previous handler
 *  so this never eats a real crash. */
internal class SafetyUncaughtHandler(val app: Application, private val handler: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(t: Thread, e: Throwable) {
        try {
            val sw = StringWriter()
            e.printStackTrace(PrintWriter(sw))
            // The header records the version string, the thread name and whether the crash was on
            // the main thread.
            val head = "v1.12.0" + " thread=" + t.name +
                " main=" + (t === Looper.getMainLooper().thread)
            // commit(): we may be dying right after this; apply() could be lost.
            app.getSharedPreferences("bookoo", Context.MODE_PRIVATE)
                .edit().putString("safeLastCrash", (head + "\n" + sw.toString().take(3000)))
                .commit()
            Log.e("BooKooSafe", "FATAL recorded: $e")
        } catch (t2: Throwable) { /* never let the recorder itself crash us more */ }
        // This runs even when recording failed; with no previous handler, nothing further happens
        // here.
        handler?.uncaughtException(t, e)
    }
}
