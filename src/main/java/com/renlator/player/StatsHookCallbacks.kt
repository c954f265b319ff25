package com.renlator.player

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

/**
 * Counts started activities. When the app goes fully to the background the running time is
 * flushed and the channel on screen is remembered, so attribution resumes when the app
 * comes back. The stats are also pushed to the cloud, at most once every 5 minutes.
 */
class StatsHookCallbacks(private val app: Application) : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(a: Activity, b: Bundle?) {}
    override fun onActivityStarted(a: Activity) {
        Pro.started++
        // Foreground again → resume attributing to the remembered channel.
        Pro.resume?.let { if (Pro.cur == null) { Pro.cur = it; Pro.since = System.currentTimeMillis() } }
        Pro.resume = null
    }
    override fun onActivityResumed(a: Activity) {}
    override fun onActivityPaused(a: Activity) {}
    override fun onActivityStopped(a: Activity) {
        // Clamped at zero so a stop without a matching start cannot push the count negative and
        // keep the zero check below from ever firing.
        Pro.started = (Pro.started - 1).coerceAtLeast(0)
        if (Pro.started == 0) {
            // App fully backgrounded: save the live counter and remember the channel
            // so resume re-targets attribution.
            val live = Pro.cur
            Pro.flush(app)
            Pro.resume = live
            // Cloud push when enabled and signed in, throttled to once every 5 minutes.
            val ctx: Context = app
            if (ctx.getSharedPreferences("bookoo_free", 0).getBoolean("cl_on", true) &&
                Pro.signedIn(ctx) &&
                System.currentTimeMillis() - Pro.lastPush >= 5 * 60_000
            ) {
                // Stamped before the thread starts, so another full stop within 5 minutes skips
                // the push even while this one still runs.
                Pro.lastPush = System.currentTimeMillis()
                Thread { Cloud.push(ctx) }.start()
            }
        }
    }
    override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
    override fun onActivityDestroyed(a: Activity) {}
}
