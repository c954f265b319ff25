package com.renlator.player

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import stubs.StandIn
import stubs.YouTube

/**
 * YouTube and local news in the preview (YtView), loaded as the loading screen loads, against the stand-in's
 * www.youtube.com (stubs/YouTube.kt). Robolectric's WebView runs no JS, so the page's messages go in as the page
 * sends them: through the app's own bridge object ("Bk").
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class YouTubeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val kitchen = YouTube.CHANNELS[0]

    @Before fun freshProcess() {
        StandIn.install()
        // The statics a new process starts with (Robolectric keeps them between tests).
        Repo.channels = emptyList(); Repo.all = emptyList(); Repo.guideRows = emptyList(); Repo.epg = emptyMap()
        YtChannels.app = null; YtChannels.lastRefresh = 0L
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    private fun until(done: () -> Boolean): Boolean {
        repeat(200) { if (done()) return true; Thread.sleep(100); idle() }
        return done()
    }

    /** The loading screen loads the lineup on its own thread, then opens the guide. */
    private fun guide(): GuideActivity {
        val loading: LoadingActivity
        // As on a device, the main thread runs the layout the load queues before the load thread goes on
        // (here it waits at the guide lock).
        synchronized(Loader.epgLock) {
            loading = Robolectric.buildActivity(LoadingActivity::class.java).setup().get()
            assertTrue(until { Repo.guideRows.isNotEmpty() })
        }
        var next: Intent? = null
        assertTrue(until { next = shadowOf(loading).nextStartedActivity; next != null })
        return Robolectric.buildActivity(GuideActivity::class.java, next).setup().get()
    }

    /** The user's channel, added as the YouTube plug-in saves it, shown in the guide after the load and tuned. */
    private fun playUsers(): Pair<YtView, YtView.Bridge> {
        assertNull(Plugins.saveYoutubeChannel(app, mapOf("link" to "https://www.youtube.com/channel/${kitchen.id}", "name" to kitchen.name)))
        val g = guide()
        val ch = g.guideRows.single { it.url == "yt:uyt${kitchen.id}" }
        assertTrue(until { YtChannels.lists.containsKey("uyt${kitchen.id}") })
        g.tune(ch); idle()
        return g.preview.yt to shadowOf(g.preview.yt.web).getJavascriptInterface("Bk") as YtView.Bridge
    }

    @Test fun usersOwnChannelShowsAfterTheLoadAndPlays() {
        val yt = playUsers().first
        assertEquals(kitchen.name, yt.channel!!.name)
        assertTrue(yt.videoId in kitchen.videos.map { it.id })
        assertTrue(shadowOf(yt.web).lastLoadDataWithBaseURL.data.contains("videoId:\"${yt.videoId}\""))
    }

    @Test fun deadVideoIsSkippedOnceThenTheChannelGivesUp() {
        val (yt, bk) = playUsers()
        val next = YtChannels.after(yt.channel!!, yt.videoId)!!.id
        bk.error(100); idle()
        assertEquals(next, yt.videoId)
        bk.error(100); idle()
        assertEquals(next, yt.videoId)
        assertEquals("YouTube can't play in the preview here\nOK again opens it full screen / in YouTube", yt.msg.text.toString())
    }

    @Test fun lengthIsReportedAndTheEndGoesOnToTheNextVideo() {
        val (yt, bk) = playUsers()
        val id = yt.videoId!!
        bk.ready(0); bk.state(1); bk.dur(id, 1234); idle()
        assertEquals(1234, YtChannels.videos(YtChannels.source(yt.channel)!!).single { it.id == id }.durSec)
        bk.state(0); idle()
        assertEquals(YtChannels.after(yt.channel!!, id)!!.id, yt.videoId)
    }

    @Test fun localNewsPlaysTheMarketOfTheZipSetInSettings() {
        val settings = Robolectric.buildActivity(SettingsSetupActivity::class.java).setup().get()
        fun setZip(z: String) {
            views(settings.window.decorView).filterIsInstance<Button>().single { it.text.startsWith("ZIP code") }.performClick()
            val d = ShadowAlertDialog.getLatestAlertDialog()
            (shadowOf(d).view as EditText).setText(z)
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        }
        setZip("6060")
        assertNull(app.getSharedPreferences("bookoo", 0).getString("weatherZip", null))
        setZip("60601")
        assertEquals("60601", Weather.zip(app))
        val g = guide()
        g.tune(g.guideRows.single { LocalNews.isLocal(it) }); idle()
        val web = g.preview.yt.web!!
        assertEquals("https://localnow.com/channels/epg-local-now-chicago", shadowOf(web).lastLoadedUrl)
        // Once the page has loaded, the client puts in the page driver, which can switch stations in place.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        assertTrue(g.preview.yt.lnLive && shadowOf(web).lastEvaluatedJavascript.contains("window.__bkLN"))
    }
}
