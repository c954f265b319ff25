/*
 * Runs on the main handler about every 15 s while the attached activity is alive and not
 * finishing. Each run sends a presence heartbeat, refreshes weather and cloud data at most every
 * 10 min when a crawl view exists, and shows the screensaver after 10 min without a touch while
 * the window has focus. Once the activity is gone, it stops posting itself.
 */
package com.renlator.player

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

class TickTask : Runnable{
    override fun run() {
        val a = GuideExtras.act?.get()
        if (a != null && !a.isFinishing && !a.isDestroyed) {
            val now = System.currentTimeMillis()
            Social.beat(a, false)   // presence heartbeat, at most one per two minutes
            // lastWx is set before loading, so a failed load is not retried for another 10 min.
            if (GuideExtras.crawl != null && now - GuideExtras.lastWx > 10_000L * 60) {
                GuideExtras.lastWx = now
                try {
                    val cached = Weather.cached(a)
                    if (cached != null) GuideExtras.setCrawlText(cached)
                    // The cached snapshot shows at once; load's callback replaces it only with a
                    // non-null result.
                    Weather.load(a, done = { snap -> if (snap != null) GuideExtras.setCrawlText(snap) })
                } catch (t: Throwable) {}
                Thread(CloudTask(a.applicationContext, 1)).start()
            }
            if (GuideExtras.saverOn(a) && a.hasWindowFocus() && now - GuideExtras.lastTouch > 10_000L * 60) run show@{
                var s = GuideExtras.saver
                if (s == null) {
                    // return@show leaves only the saver block; the tick still reposts itself.
                    var root = a.findViewById<FrameLayout>(android.R.id.content) ?: return@show
                    val tv = TextView(a)
                    tv.setTextColor(-0x1c0d03)
                    tv.textSize = 40f
                    tv.gravity = Gravity.CENTER
                    tv.setShadowLayer(8f, 0f, 0f, Color.BLACK)
                    GuideExtras.clock = tv
                    s = FrameLayout(a).apply {
                        setBackgroundColor(0xf0000000.toInt())
                        isClickable = true
                        setOnClickListener( SaverClickListener(1))
                        addView(tv, FrameLayout.LayoutParams(-2, -2))
                    }
                    GuideExtras.saver = s
                    root.addView(s, FrameLayout.LayoutParams(-1, -1))
                }
                if (s.visibility != View.VISIBLE) {
                    GuideExtras.saver?.visibility = View.VISIBLE; GuideExtras.saver?.bringToFront()
                    GuideExtras.moveClock()
                }
            }
            // Moving the clock on every tick shifts it every 15 s while the saver is shown.
            if (GuideExtras.saver?.visibility == View.VISIBLE) GuideExtras.moveClock()
            // Posted only inside the live-activity branch, which ends the chain.
            GuideExtras.main.postDelayed(this, 15_000L)
        }
    }
}
