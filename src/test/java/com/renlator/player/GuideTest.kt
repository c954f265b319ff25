/*
 * open builds the lineup from the free assets plus eight extra channels and one YouTube channel
 * with no epg id, then applies the layout. Each channel with an epg id gets two half-hour-aligned
 * programmes, one on now and one next, passed to GuideFillCallback. GuideActivity then starts at
 * idx 0 with window focus. After that, every focus change is copied into the shadow so
 * g.currentFocus reports real focus. Helpers reach the vertical ScrollView, the channel column
 * inside it and the programme rows of the last HorizontalScrollView by child position. key sends a
 * down and up event and runs 10 ms of looper time.
 */
package com.renlator.player

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The guide's core jobs: the free lineup from the assets (plus a few channels so the grid scrolls) and a
 * guide for each channel published through GuideFillCallback/Loader.publish, as the load does; then
 * GuideActivity opened as LoadingActivity opens it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class GuideTest {
    private val app = RuntimeEnvironment.getApplication()
    private val slot = 1_800_000L
    /**
     * Now rounded down to a 30-minute boundary. Example: now = 1 000 000 000 000 gives 555 555
     * whole slots, so t0 = 999 999 000 000, 1 000 000 ms earlier.
     */
    private val t0 = System.currentTimeMillis() / slot * slot
    private lateinit var g: GuideActivity
    private lateinit var rows: List<Channel>

    @Before fun open() {
        stubs.StandIn.install()
        Layout.init(app)
        Repo.all = FreeLineup.forZip(app, FreeLineup.current(app)) +
            (1..8).map { Channel("Extra $it", "https://lineup.example/live/x$it.m3u8", null, "Extras", "x$it", "x$it") } +
            Channel("Tube", "https://www.youtube.com/watch?v=abcdefghijk", null, "Extras", null, "tube")
        Repo.applyLayout()
        rows = Repo.guideRows
        // Each programme on now spans t0 − slot to t0 + slot, so it covers now wherever now falls
        // in its slot. renla.news is tagged News and every other channel Film. The next programme
        // has no description.
        val epg = Repo.all.mapNotNull { it.epgId }.associateWith { id ->
            listOf(Programme(t0 - slot, t0 + slot, "$id now", "On $id.", categories = listOf(if (id == "renla.news") "News" else "Film")),
                Programme(t0 + slot, t0 + 3 * slot, "$id next", null))
        }
        GuideFillCallback(Loader.guideGen.get(), 0L)(epg, "test")
        g = Robolectric.buildActivity(GuideActivity::class.java, Intent(app, GuideActivity::class.java).putExtra("idx", 0)).setup().windowFocusChanged(true).get()
        idle(100)
        // Robolectric's Activity.getCurrentFocus answers only what its shadow was told: tell it as the window does.
        shadowOf(g).setCurrentFocus(g.window.decorView.findFocus())
        g.window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener { _, now -> shadowOf(g).setCurrentFocus(now) }
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Up to 60 tries, each a 100 ms sleep plus 100 ms of looper time, then a final assert.
     */
    private fun until(ok: () -> Boolean) { repeat(60) { if (ok()) return; Thread.sleep(100); idle(100) }; assertTrue(ok()) }
    private fun key(code: Int) { g.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); g.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)); idle(10) }
    private inline fun <reified T : View> views(from: View = g.window.decorView): List<T> = com.renlator.player.views(from).filterIsInstance<T>()
    private val vs get() = views<ScrollView>().first()
    private val col get() = (vs.getChildAt(0) as LinearLayout).getChildAt(0) as LinearLayout
    /**
     * Row r is the r-th FrameLayout inside the last HorizontalScrollView. Its children are that
     * channel's programme cells, in order.
     */
    private fun row(r: Int) = views<HorizontalScrollView>().last().let { ((it.getChildAt(0) as LinearLayout).getChildAt(r) as FrameLayout) }
    private fun cells(r: Int) = (0 until row(r).childCount).map { row(r).getChildAt(it) as TextView }
    /**
     * Finds the row whose channel cell or programme row holds focus. single fails when none does.
     */
    private fun focusedRow() = rows.indices.single { GuideActivity.viewInside(g.currentFocus!!, col.getChildAt(it)) || GuideActivity.viewInside(g.currentFocus!!, row(it)) }

    @Test fun focusedCellKeepsItsFocusAcrossTheMinuteRefresh() {
        val r = rows.indexOfFirst { it.epgId == "renla.movies" }
        g.tune(rows[r]); idle(10)
        val cell = (g.currentFocus as TextView).text.toString()
        // 61 s of looper time takes the guide through its minute refresh. Focus must stay on the
        // same row and the same cell text.
        idle(61_000)
        assertEquals(r, focusedRow())
        assertEquals(cell, (g.currentFocus as TextView).text.toString())
    }

    @Test fun gridShowsEachChannelsProgrammesFromTheGuide() {
        assertEquals(rows.size, col.childCount)
        val news = rows.indexOfFirst { it.epgId == "renla.news" }
        assertEquals(listOf("renla.news now", "renla.news next"), cells(news).map { it.text.lines()[0] })
        // A programme's cell starts at its time: the first one at the grid's start (an hour before now's slot).
        assertEquals(GuideActivity.timeToX(g.dp(6).toFloat(), t0 - slot, t0 - 2 * slot), (cells(news)[0].layoutParams as FrameLayout.LayoutParams).leftMargin)
        assertEquals(GuideActivity.timeToX(g.dp(6).toFloat(), t0 + slot, t0 - 2 * slot), (cells(news)[1].layoutParams as FrameLayout.LayoutParams).leftMargin)
        // The programme on now begins left of the opening scroll position; its title still starts in view.
        assertTrue(cells(news)[0].let { it.left + it.paddingLeft } >= views<HorizontalScrollView>().last().scrollX)
        val tube = rows.indexOfFirst { it.streamId == "tube" }
        // PAGE_UP goes to the top, then one DOWN per row reaches Tube's row before its cells are
        // read.
        key(KeyEvent.KEYCODE_PAGE_UP); repeat(tube) { key(KeyEvent.KEYCODE_DPAD_DOWN) }
        // A channel with no epg id gets one cell with its name and "No guide info".
        assertEquals(listOf("Tube • No guide info"), cells(tube).map { it.text.toString() })
    }

    @Test fun focusingAChannelFillsTheInfoStrip() {
        val movies = rows.indexOfFirst { it.epgId == "renla.movies" }
        col.getChildAt(movies).requestFocus()
        // Focusing a channel's cell makes it focusedCh and fills the strip with its now programme.
        assertSame(rows[movies], g.focusedCh)
        val strip = views<TextView>((g.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)).map { it.text.toString() }
        // Whole minutes left in the now programme. Either left or left + 1 is accepted: with 29.5
        // minutes left, left is 29 and the strip may show 30.
        val left = (t0 + slot - System.currentTimeMillis()) / 60_000L
        assertTrue(strip.containsAll(listOf("renla.movies now", "${Net.hm.format(t0 - slot)} – ${Net.hm.format(t0 + slot)}  •  Renla Movies", "On renla.movies.")))
        assertTrue(strip.any { it == "$left min left" || it == "${left + 1} min left" })
    }

    @Test fun upAndDownMoveARowAndWrapAtTheEnds() {
        assertEquals(0, focusedRow())
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(1, focusedRow())
        key(KeyEvent.KEYCODE_DPAD_UP); key(KeyEvent.KEYCODE_DPAD_UP)
        // Two UPs from row 0 wrap to the last row and scroll down.
        assertEquals(rows.size - 1, focusedRow())
        assertTrue(vs.scrollY > 0)
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(0, focusedRow())
        // DOWN on the last row wraps back to row 0 and the scroll returns to the top.
        assertEquals(0, vs.scrollY)
    }

    @Test fun jumpKeysGoToTheGridStartAndTheTop() {
        repeat(5) { key(KeyEvent.KEYCODE_DPAD_DOWN) }
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        // HOME keeps the row but focuses its first cell and scrolls the grid back to x 0.
        key(KeyEvent.KEYCODE_MOVE_HOME)
        assertEquals(5, focusedRow())
        assertSame(row(5).getChildAt(0), g.currentFocus)
        assertEquals(0, views<HorizontalScrollView>().last().scrollX)
        // PAGE_UP moves focus to the first cell of row 0 and scrolls to the top.
        key(KeyEvent.KEYCODE_PAGE_UP)
        assertSame(row(0).getChildAt(0), g.currentFocus)
        assertEquals(0, vs.scrollY)
        // A guide whose channels are all hidden has no row to focus: both keys only scroll.
        Layout.hiddenCh += rows.map { Layout.key(it) }
        try {
            Repo.applyLayout()
            g = Robolectric.buildActivity(GuideActivity::class.java, Intent(app, GuideActivity::class.java)).setup().get()
            idle(100)
            assertEquals(0, col.childCount)
            key(KeyEvent.KEYCODE_MOVE_HOME); key(KeyEvent.KEYCODE_PAGE_UP)
            assertEquals(0, vs.scrollY)
        } finally { Layout.reload(app) }
    }

    @Test fun digitsTuneThatChannelOrSayThereIsNone() {
        key(KeyEvent.KEYCODE_2)
        assertEquals("2", g.numberBadge.text.toString())
        assertEquals(View.VISIBLE, g.numberBadge.visibility)
        // After 1.6 s the badge hides and the number tunes: channel 2 is rows[1], saved as
        // lastSid.
        idle(1600)
        assertEquals(View.GONE, g.numberBadge.visibility)
        assertEquals(rows[1].streamId, app.getSharedPreferences("bookoo", 0).getString("lastSid", null))
        key(KeyEvent.KEYCODE_9); key(KeyEvent.KEYCODE_9)
        idle(1600)
        // A number that matches no row shows a toast instead of tuning.
        assertEquals("No channel 99", ShadowToast.getTextOfLatestToast())
    }

    @Test fun autoScrollMovesAfterTheIdleTime() {
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        // After a key press nothing scrolls for 14 s, yet the grid has scrolled by 17 s, so the
        // idle wait ends between the two.
        idle(14_000)
        assertEquals(0, vs.scrollY)
        idle(3_000)
        assertTrue(vs.scrollY > 0)
    }

    @Test fun filterCyclesAndDimsWhatDoesNotMatch() {
        val label = views<TextView>().single { it.text == "Filter: All" }
        val news = rows.indexOfFirst { it.epgId == "renla.news" }
        val movies = rows.indexOfFirst { it.epgId == "renla.movies" }
        label.performClick()
        // The first click moves to Movies. Cells whose programme doesn't match the filter drop to
        // alpha 0.35; matching ones stay at 1.
        assertEquals("Filter: Movies", label.text.toString())
        assertEquals(1f, cells(movies)[0].alpha)
        assertEquals(0.35f, cells(news)[0].alpha)
        repeat(2) { label.performClick() }
        // Two more clicks reach News, so News sits two entries after Movies in FILTERS.
        assertEquals("Filter: News", label.text.toString())
        assertEquals(1f, cells(news)[0].alpha)
        assertEquals(0.35f, cells(movies)[0].alpha)
        // Movies is one click from All and News three, so FILTERS.size − 3 more clicks wrap back
        // to All, where nothing is dimmed.
        repeat(g.FILTERS.size - 3) { label.performClick() }
        assertEquals("Filter: All", label.text.toString())
        assertEquals(1f, cells(movies)[0].alpha)
    }

    @Test fun tuningPlaysTheChannelInThePreview() {
        decoders()
        val news = rows.indexOfFirst { it.epgId == "renla.news" }
        cells(news)[0].performClick()
        idle(100)
        // Clicking the now cell tunes the channel: it is saved as lastSid and becomes the
        // preview's target.
        assertEquals(rows[news].streamId, app.getSharedPreferences("bookoo", 0).getString("lastSid", null))
        assertSame(rows[news], g.preview.target)
        // The preview's now line shows the programme's times and title.
        assertEquals("Now: ${Net.hm.format(t0 - slot)}–${Net.hm.format(t0 + slot)} renla.news now", g.preview.now.text.toString())
        assertSame(rows[news], g.preview.sp!!.channel)
        // The preview's player view shows the same player that plays the channel.
        assertSame(g.preview.sp!!.exo, g.preview.pv.player)
        // The stand-in's stream of the free channel plays on.
        until { g.preview.sp!!.exo.isPlaying }
        until { g.preview.sp!!.exo.currentPosition >= 1000 }
        // Once playback passes one second, the status line is empty.
        assertEquals("", g.preview.status.text.toString())
        // OK on a channel cell tunes it too; a YouTube stream goes to the YouTube view instead.
        val tube = rows.indexOfFirst { it.streamId == "tube" }
        col.getChildAt(tube).requestFocus()
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        idle(100)
        assertEquals("tube", app.getSharedPreferences("bookoo", 0).getString("lastSid", null))
        // The YouTube view takes the 11-character id from the watch url, and the regular player
        // view is no longer visible.
        assertEquals("abcdefghijk", g.preview.yt.videoId)
        assertNotEquals(View.VISIBLE, g.preview.pv.visibility)
    }
}
