/*
 * Shows a "movie on now" card over the guide and routes its two buttons. The views are built once
 * in init and start hidden; offer() runs MovieDetect.check on the channel's current programme,
 * fills the title, and shows the card with a 12-second auto-dismiss. key() drives the buttons from
 * the D-pad, and dismiss() hides the card from every path. Trailer lookups run on a shared single
 * worker thread and report back to the main thread through the acts callback.
 */
package com.renlator.player

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * "Movie on now" pop-up card offering to watch the movie or its trailer.
 */
class MovieOffer(private val activity: Activity, private val acts: GuideActivity.MovieOfferCallback) {

    val root: LinearLayout
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Both flags are cleared at the start of every key() call, so they only describe the most
     * recent key.
     */
    var backSwallow = false
    var okSwallow = false
    /**
     * Indexes the visible buttons, not both views. When Watch Movie is GONE, index 0 is the
     * trailer button.
     */
    private var selected = 0
    private val btnMovie: TextView
    private val btnTrailer: TextView
    private val title: TextView
    private val showReminder get() = Pro.unlocked(activity)
    /**
     * One instance is kept so that removeCallbacks can cancel exactly what postDelayed scheduled.
     */
    private val timeout = Runnable { dismiss("timeout") }

    /**
     * Converts dp to pixels, truncating. At density 2.0, dp(14) gives 28 px.
     */
    fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()

    /**
     * The selected button gets an accent fill and a white border; the others get a black fill and
     * an accent border.
     */
    fun btnBg(active: Boolean) = GradientDrawable().apply {
        setColor(if (active) Net.ACCENT else 0xFF000000.toInt())
        cornerRadius = 0f
        setStroke(dp(2), if (active) 0xFFFFFFFF.toInt() else Net.ACCENT)
    }

    init {
        val ctx = activity
        val eyebrow = TextView(ctx).apply {
            setTextColor(Net.ACCENT); textSize = 12f
            text = "🎬 Movie on now"
        }
        title = TextView(ctx).apply {
            setTextColor(Color.WHITE); textSize = 15f
            maxLines = 2; ellipsize = TextUtils.TruncateAt.END
        }
        fun button(label: String) = TextView(ctx).apply {
            text = label; setTextColor(Color.WHITE); textSize = 14f
            gravity = Gravity.CENTER
            setPadding(dp(14), dp(8), dp(14), dp(8))
        }
        btnMovie = button("Watch Movie")
        btnTrailer = button("Watch Trailer")
        // "Watch Movie" is only offered when Pro is unlocked.
        btnMovie.visibility = if (showReminder) View.VISIBLE else View.GONE

        // The card starts hidden, and only offer() makes it visible.
        root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE; elevation = 90f
            setPadding(dp(14), dp(10), dp(14), dp(12))
            background = GradientDrawable().apply {
                setColor(0xF0000000.toInt()); cornerRadius = 0f
                setStroke(dp(2), Net.ACCENT)
            }
            // -2 is WRAP_CONTENT.
            addView(eyebrow); addView(title, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(2); bottomMargin = dp(8) })
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(btnMovie)
                addView(btnTrailer, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(10) })
            })
            // Being clickable lets the card consume touches instead of passing them to views
            // beneath it.
            isClickable = true
        }
    }

    /**
     * On a tune: when the channel's programme on now is a movie (MovieDetect), shows the card with its title,
     * once per airing. The trailer is looked up on the worker when asked for.
     */
    fun offer(ch: Channel) {
        val p = Net.nowNext(Repo.programmesFor(ch)).first ?: return
        val v = MovieDetect.check(ch, p)
        // The movie test runs first, so non-movies are never recorded. seen.add returns false for
        // a key already present, so each airing (channel key plus start time) pops up at most once
        // per process.
        if (!v.movie || !seen.add(Layout.key(ch) + "|" + p.start)) return
        title.text = v.title + (v.year?.let { " ($it)" } ?: "")
        btnMovie.setOnClickListener { dismiss("movie"); Log.i("BooKooMovie", "watch movie → keep playing ${channelDisplayName(ch.name)}") }
        btnTrailer.setOnClickListener {
            dismiss("trailer")
            // The lookup may be slow, so it runs off the main thread. The result is posted back,
            // and the callback is skipped if the activity is finishing.
            exec.execute { val url = MovieDetect.trailerUrl(v); handler.post { if (!activity.isFinishing) acts(p, ch, url) } }
        }
        selected = 0; paint()
        root.visibility = View.VISIBLE; root.bringToFront()
        // Removing the pending timeout first means a repeat offer restarts the 12 seconds instead
        // of leaving an earlier dismiss armed.
        handler.removeCallbacks(timeout); handler.postDelayed(timeout, 12_000L)
        Log.i("BooKooMovie", "pop-up '${v.title}' on ${channelDisplayName(ch.name)} (${v.why})")
    }

    /**
     * This list is rebuilt on every read from current visibility.
     */
    private val buttons get() = listOf(btnMovie, btnTrailer).filter { it.visibility == View.VISIBLE }
    private fun paint() = buttons.forEachIndexed { i, b -> b.background = btnBg(i == selected) }

    /**
     * A key pressed down while the card shows: left/right move between its buttons, OK runs the selected one,
     * Back dismisses; the guide then swallows that key's release. Returns whether the card took the key.
     */
    fun key(k: Int): Boolean {
        okSwallow = false; backSwallow = false
        if (root.visibility != View.VISIBLE) return false
        when (k) {
            KeyEvent.KEYCODE_DPAD_LEFT -> selected = maxOf(0, selected - 1)
            // With one visible button, size - 1 is 0, so the selection stays put.
            KeyEvent.KEYCODE_DPAD_RIGHT -> selected = minOf(buttons.size - 1, selected + 1)
            // The click runs the listener set in offer(), which also dismisses the card.
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> { okSwallow = true; buttons[selected].performClick() }
            KeyEvent.KEYCODE_BACK -> { backSwallow = true; dismiss("back") }
            else -> return false
        }
        paint()
        return true
    }

    fun dismiss(why: String) {
        // Calling this on a hidden card is harmless: it logs only if the card was showing.
        handler.removeCallbacks(timeout)
        if (root.visibility != View.GONE) Log.i("BooKooMovie", "pop-up dismissed ($why)")
        root.visibility = View.GONE
    }

    companion object {
        /**
         * The set lives in the companion and is thread-safe, so it is shared by all instances.
         */
        private val seen: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
        private val threadCount = AtomicInteger(0)
        /**
         * One thread runs trailer lookups in submission order. It is a daemon thread, so it does
         * not keep the process alive.
         */
        private val exec = Executors.newSingleThreadExecutor { r ->
            Thread(r, "movie-offer-${threadCount.incrementAndGet()}").apply { isDaemon = true }
        }

        /** Logs how many of the guide's programmes on now MovieDetect takes for movies, and why. */
        fun movieFaithAudit() {
            val now = System.currentTimeMillis()
            // Unlike offer(), this picks the programme whose [start, stop) range contains now.
            // Channels without one are dropped.
            val verdicts = Repo.guideRows.mapNotNull { ch ->
                Repo.programmesFor(ch).firstOrNull { it.start <= now && now < it.stop }?.let { MovieDetect.check(ch, it) }
            }
            val movies = verdicts.filter { it.movie }
            // Only the first five movie verdicts are listed.
            Log.i("BooKooMovie", "audit: ${movies.size} of ${verdicts.size} programmes on now look like movies" +
                movies.take(5).joinToString("") { "\n  ${it.title} (${it.why})" })
        }
    }
}
