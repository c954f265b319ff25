/*
 * Drives GuideActivity under Robolectric with a four-channel lineup in which every channel has a
 * programme on now, and checks what the look-up services installed by StandIn put on screen.
 * load() runs in a fixed order: preferences, lineup, layout and filters, then guide data, and only
 * then the activity. Tests move the main looper themselves: idle runs tasks that are due, and
 * waitFor covers work that finishes later.
 */
package com.renlator.player

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.StandIn

/**
 * The movie-on-now offer, the crawl's weather and the info strip's rating and summary, through the guide with the
 * look-up services of the stand-in (stubs/Lookups.kt). Lineup and guide data go in as the load leaves them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class LookupsTest {
    private val c: Context = RuntimeEnvironment.getApplication()
    /**
     * Read once, so every programme below is timed against the same instant.
     */
    private val now = System.currentTimeMillis()
    private val films = listOf("f1", "f2", "f3").map { Channel("Film $it", "https://streams.example/$it.m3u8", null, "Movies", it, "sid-$it") }
    private val kids = Channel("Kids Four", "https://streams.example/kids.m3u8", null, "Kids", "kids", "sid-kids")
    private lateinit var ctl: ActivityController<GuideActivity>

    @Before fun load() {
        StandIn.install()
        // Sets the free plan, turns off auto scrolling, and stores the ZIP whose weather
        // crawlShowsTheWeatherOfTheStoredZip expects.
        c.getSharedPreferences("bookoo", 0).edit().putString("type", "free").putBoolean("autoScroll", false).putString("weatherZip", "15222").commit()
        Repo.all = films + kids
        Layout.reload(c)
        Filters.init(c)
        // Each film airs a programme tagged Movie that began 50 minutes ago and ends in about 67
        // minutes; the kids channel has one untagged show running 15 minutes either side of now.
        Loader.freeEpg = films.zip(listOf("Classic Feature", "Late Movie", "Matinee")).associate { (f, t) ->
            f.epgId!! to listOf(Programme(now - 3_000_000L, now + 4_000_000L, t, null, categories = listOf("Movie")))
        } + ("kids" to listOf(Programme(now - 900_000L, now + 900_000L, "Cartoon Club", null)))
        Loader.publish(Loader.guideGen.get())
        ctl = Robolectric.buildActivity(GuideActivity::class.java, Intent(c, GuideActivity::class.java)).setup()
        idle()
    }

    @After fun done() = ctl.pause().stop().destroy().let { }

    private val g get() = ctl.get()
    /**
     * With 0 ms only tasks already due run; a larger value also moves the looper clock on, so
     * delayed posts fire.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Each of up to 60 rounds sleeps 100 ms of real time and advances 100 ms of looper time, about
     * 6 s in all, then fails with [what].
     */
    private fun waitFor(what: String, ok: () -> Boolean) {
        repeat(60) { if (ok()) return; Thread.sleep(100); idle(100) }
        fail(what)
    }
    private fun key(k: Int) { g.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, k)); g.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, k)); idle() }
    private fun texts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    @Test fun movieOfferShowsOncePerAiringOpensItsTrailerAndGoesOnBackOrTimeout() {
        val card = g.movieOffer!!.root
        g.guideOk(films[0])
        assertEquals(View.VISIBLE, card.visibility)
        assertTrue("Classic Feature" in texts(card))
        // Center on the visible card accepts the offer: the card hides and the trailer starts, and
        // the preview stays blocked until Back.
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(View.GONE, card.visibility)
        waitFor("trailer") { g.trailer?.showing == true }
        assertTrue(g.preview.blocked)
        key(KeyEvent.KEYCODE_BACK)
        assertFalse(g.trailer!!.showing)
        assertFalse(g.preview.blocked)
        assertSame(films[0], g.preview.target)
        // Back dismisses the card and stays in the guide; the card goes by itself after a while.
        g.guideOk(films[1])
        assertEquals(View.VISIBLE, card.visibility)
        key(KeyEvent.KEYCODE_BACK)
        assertEquals(View.GONE, card.visibility)
        assertFalse(g.isFinishing)
        g.guideOk(films[2])
        // Twelve seconds of looper time pass with no key pressed, so the card's own timeout hides
        // it.
        idle(12_000)
        assertEquals(View.GONE, card.visibility)
        // Once per airing.
        films.forEach { g.guideOk(it); assertEquals(View.GONE, card.visibility) }
    }

    @Test fun crawlShowsTheWeatherOfTheStoredZip() {
        ctl.windowFocusChanged(true)
        waitFor("weather") { GuideExtras.crawl!!.text.contains("☁ Pittsburgh, PA: 66°F Mostly Cloudy") }
        assertTrue(GuideExtras.crawl!!.text.contains("Today: high "))
    }

    @Test fun infoStripShowsARatingAndASummary() {
        // Tuning the kids channel fills the info strip, but the rating line and summary arrive
        // later, hence waitFor.
        g.tune(kids)
        waitFor("rating and summary") {
            texts(g.window.decorView).containsAll(listOf("TV-Y  •  IMDb 7.4  •  TMDB 7.1  •  TVmaze 7.8",
                "Four friends draw cartoons in a treehouse, and the drawings come to life."))
        }
    }
}
