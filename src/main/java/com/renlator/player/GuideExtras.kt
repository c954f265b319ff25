/*
 * Shows a scrolling info bar along the bottom of the activity's content view and builds its text
 * from news headlines and a weather snapshot. attach resets the shared fields, pads the content
 * view's first child to make room for the bar, adds the bar, and posts the shared tick runnable
 * after 1.5 s. That tick later calls setCrawlText and moveClock and creates the saver overlay, so
 * the fields here are state shared between this object and the tick.
 */
package com.renlator.player

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// an info crawl at the bottom of the screen and a screensaver that shows a clock
// after 10 min untouched
object GuideExtras {
    /**
     * Held weakly so this object keeps no activity alive; the tick stops rescheduling once the
     * reference is cleared or the activity is finishing.
     */
    var act: WeakReference<Activity>? = null
    var step = 0
    /**
     * Volatile so that a list assigned on another thread is seen by the main-thread reads below.
     */
    @Volatile var news = emptyList<String>()

    val main = Handler(Looper.getMainLooper())
    /**
     * Wall-clock ms; the tick shows the saver once more than 10 min have passed since this value.
     */
    var lastTouch = 0L
    var saver: FrameLayout? = null
    var clock: TextView? = null
    var crawl: TextView? = null
    /**
     * Reset to 0 in attach so the first tick refreshes weather right away; after that it refreshes
     * only when more than 10 min have passed.
     */
    var lastWx = 0L
    var snap: Weather.Snapshot? = null

    // keeps the last snapshot that had data; an empty one does not replace it
    fun setCrawlText(snap: Weather.Snapshot?) {
        // No crawl view exists when the gx_crawl preference is off, and then nothing is built.
        val tv = crawl ?: return
        if (snap != null && (snap.tempF != null || snap.days.isNotEmpty()))
            GuideExtras.snap = snap
        val parts = ArrayList<String>()
        // Reads the stored snapshot, which is the earlier one when the argument was null or had no
        // data.
        val snap = this.snap
        if (snap == null) {
            if (news.isNotEmpty()) {
                val joined = news.map { n: String -> "\uD83D\uDCF0 " + n }.joinToString("     \u2022     ")
                // With no snapshot at all, only headlines are shown: news ["A","B"] gives "📰 A • 📰
                // B • 📰 A • 📰 B".
                tv.text = joined + "     \u2022     " + joined
                tv.isSelected = true
            }
        } else {
            // Order: the first four headlines, current conditions, today's high and low, up to
            // five day forecasts, then the remaining headlines.
            for (n: String in news.take(4)) parts.add("\uD83D\uDCF0 " + n)
            val place = snap.place
            val tempF = snap.tempF
            // tempF 71.6 with conditions "Sunny" gives "☁ place: 71°F Sunny", because toInt
            // truncates.
            parts.add("\u2601 " + place + ": " + listOfNotNull(tempF?.let { it.toInt().toString() + "\u00B0F" } , snap.conditions).joinToString(" "))
            val highF = snap.highF
            if (highF != null || snap.lowF != null) {
                val highText = highF?.toInt()?.let { "high " + it + "\u00B0"}
                val lowText = snap.lowF?.toInt()?.let { "low " + it + "\u00B0" }
                parts.add("Today: " + listOfNotNull(highText, lowText).joinToString(", "))
            }
            for (d in snap.days.take(5)) {
                val high = d.highF?.toInt()?.let { "${it}\u00B0"}
                val low = d.lowF?.toInt()?.let { "${it}\u00B0"}
                // A forecast of "Rain" with a high of 60.0 and no low gives "Mon: Rain 60°";
                // takeIf drops the blank temperature part when both are null.
                parts.add(d.dayName + ": " + listOfNotNull(d.shortForecast,listOfNotNull(high, low).joinToString("/").takeIf { n -> n.isNotBlank()}).joinToString(" "))
            }
            for (n in news.drop(4)) parts.add("\uD83D\uDCF0 " + n)
            val joined = parts.joinToString("     \u2022     ")
            tv.text = joined + "     \u2022     " + joined + "     \u2022     " + joined
            tv.isSelected = true
        }
    }

    // refreshes the clock text and shifts it on the saver
    fun moveClock() {
        val s = saver ?: return
        val tv = clock ?: return
        tv.text = SimpleDateFormat("h:mm a\nEEE, MMM d", Locale.US).format(Date()) + "\nRenlaTor  \u2022  press any button"
        // post runs after layout, so width and height are measured; the saver moves by a random 0
        // to 60% of the clock text's size.
        tv.post{ s.translationX = (Math.random() * 0.6).toFloat() * tv.width
            s.translationY = (Math.random() * 0.6).toFloat() * tv.height }
    }

    fun attach(a: Activity) {
        act = WeakReference(a)
        lastTouch = System.currentTimeMillis()
        lastWx = 0L
        saver = null; clock = null; crawl = null
        // The fields are already reset, so without a content view no bar is added and no tick is
        // posted.
        val root = a.findViewById<FrameLayout>(android.R.id.content) ?: return
        val barH = Net.dp(a,30)
        val grid = root.getChildAt(0)
        // Extra bottom padding equal to the bar height keeps the bar from covering the end of that
        // view.
        if (grid != null) grid.setPadding(grid.paddingLeft,grid.paddingTop, grid.paddingRight, grid.paddingBottom + barH)
        val bar = LinearLayout(a)
        bar.gravity = Gravity.CENTER_VERTICAL
        bar.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Theme.tint(0xff12304f.toInt()),Theme.tint(0xff07111d.toInt())))

        bar.setPadding(0,0,0,0)
        if (crawlOn(a)) {
            val tv = TextView(a).apply {
                setTextColor(Color.WHITE)
                textSize = 12f
                isSingleLine = true
                ellipsize = TextUtils.TruncateAt.MARQUEE
                // -1 repeats the marquee without end; the marquee scrolls only while the view is
                // selected.
                marqueeRepeatLimit = -1
                setHorizontallyScrolling(true)
                isSelected = true
                gravity = Gravity.CENTER_VERTICAL
                setPadding(
                    Net.dp(a,10), 0,
                    Net.dp(a,10), 0
                )
                setBackgroundColor(Color.argb(0, 0, 0, 0))
                setTextColor(-0x1c0d03)
                text = "BKTV!"
            }
            crawl = tv
            bar.addView(tv, LinearLayout.LayoutParams(0, -1, 1f))
        }
        root.addView(bar, FrameLayout.LayoutParams(-1, barH, Gravity.BOTTOM))
        // Removing the runnable first keeps repeated attach calls from starting a second 15 s
        // chain.
        main.removeCallbacks(tick); main.postDelayed(tick, 1500)
    }

    // runs every 15 s while the activity lives: weather and news refresh, and the screensaver
    val tick = TickTask()

    /**
     * Both settings default to on.
     */
    fun saverOn(c:Context) = c.getSharedPreferences("bookoo_free", 0).getBoolean("gx_saver", true)
    fun crawlOn(c:Context) = c.getSharedPreferences("bookoo_free", 0).getBoolean("gx_crawl", true)
}
