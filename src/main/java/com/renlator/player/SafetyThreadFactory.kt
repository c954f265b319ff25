/*
 * Builds threads with unique names from a shared counter and lowers the priority of daemon-tagged
 * ones.
 */
package com.renlator.player

import android.os.Process
import android.util.Log
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/** Every thread is named "bk-<tag>-N". */
internal class SafetyThreadFactory(val tag: String, private val counter: AtomicInteger, val daemon: Boolean) : ThreadFactory {
    override fun newThread(r: Runnable) = Thread({
        if (daemon) {
            // A failure here is only logged, and the runnable still runs at normal priority.
            try { Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND) }
            catch (t: Throwable) { Log.w("BooKooSafe", "thread priority not set on " + tag + ": " + t) }
        }
        r.run()
    }, "bk-$tag-${counter.incrementAndGet()}")
}
