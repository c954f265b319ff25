/*
 * Saves personal sources through Plugins.get(key).activate, as the setup wizard does, against
 * routes installed by StandIn, and checks the channel each one makes. watch runs the common path:
 * load the guide, save the form, refresh and join the bk-userSources thread, then find the row. It
 * then resets UserSources as a new process would, rereads what the refresh saved, plays the row
 * through YtView and requests the URL it loaded. Other tests cover mixes, the kids profile,
 * turning a plug-in off in settings, and a member without a plan.
 */
package com.renlator.player

import android.app.Activity
import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.util.UUID
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import stubs.StandIn

/**
 * Personal sources added through their plug-in forms (as the setup wizard saves them, then loads), against the
 * stand-ins of their servers (stubs/PersonalServers.kt): in the guide at once, again after a restart, and played.
 */
@RunWith(RobolectricTestRunner::class)
class PersonalSourcesTest {
    private lateinit var c: Context
    /**
     * Removes the plan route. It starts as a no-op and is replaced in paidMember.
     */
    private var unpay: () -> Unit = {}

    @Before fun paidMember() {
        StandIn.install()
        c = RuntimeEnvironment.getApplication()
        ReminderStore.signIn(c, "viewer-" + UUID.randomUUID(), "secret", true)
        // Test code only: the plan service answers this member with an active plan.
        unpay = StandIn.route("www.wixapis.com/pricing-plans/v2/member/orders") {
            StandIn.Answer(200, JSONObject().put("orders", JSONArray().put(JSONObject().put("status", "ACTIVE"))).toString())
        }
        // Rereads the plan once the route is installed.
        Net.refresh(c)
        // Clears the personal sources and marks them not inited, so each test starts with none.
        UserSources.inited = false; UserSources.apply(emptyList())
    }

    @After fun unpaid() = unpay()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /** Waits for the personal-source refresh the load started, then runs what it handed to the main thread. */
    private fun settle() { Thread.getAllStackTraces().keys.filter { it.name == "bk-userSources" }.forEach { it.join(60_000) }; idle() }
    /**
     * Up to 300 rounds of 100 ms, about 30 s; if done is still false after that, the assertion
     * fails.
     */
    private fun until(done: () -> Boolean) { repeat(300) { if (done()) return; Thread.sleep(100); idle() }; assertTrue(done()) }
    /**
     * activate returns null on success and an error message otherwise, so any message fails here.
     */
    private fun add(plugin: String, vararg form: Pair<String, String>) = assertNull(Plugins.get(plugin)!!.activate(c, mapOf(*form), false))
    private fun row(name: String) = Repo.guideRows.firstOrNull { it.name == name }

    /** With the guide loaded, saves [plugin]'s form and refreshes as the load does; [channel] is in the guide, again
     *  after a restart, and plays one of its items' URLs. */
    private fun watch(plugin: String, channel: String, vararg form: Pair<String, String>): List<RetroItem> {
        // The guide is loaded before the save, so the new channel has to reach a guide that is
        // already loaded.
        Loader.load(c, false); settle()
        add(plugin, *form)
        UserSources.refresh(c); settle()
        val ch = row(channel)!!
        // A source's guide row has the stream id retro- plus the source key, and exactly one
        // source must match it.
        val items = UserSources.cached.single { "retro-" + it.key == ch.streamId }.items
        assertTrue(items.isNotEmpty())
        // A restart: the new process's first load reads what the last refresh saved.
        UserSources.inited = false; UserSources.apply(emptyList()); Repo.applyLayout()
        // With the in-memory sources cleared the row is gone, so its return below can only come
        // from what the refresh saved.
        assertNull(row(channel))
        UserSources.init(c); Repo.applyLayout()
        assertEquals(items, UserSources.cached.single { "retro-" + it.key == ch.streamId }.items)
        // Played from the guide: the player page loads an item's URL (embeds) or plays it (files); the server serves it.
        val yt = YtView(Robolectric.buildActivity(Activity::class.java).setup().get())
        yt.play(row(channel)!!); idle()
        val w = shadowOf(yt.web)
        // The page either loads the item URL directly or embeds it in HTML with & written as
        // &amp;; either way, exactly one item must match.
        val url = items.map { it.file!! }.single { it == w.lastLoadedUrl || w.lastLoadDataWithBaseURL?.data?.contains(it.replace("&", "&amp;")) == true }
        assertEquals(200, UserSources.req("GET", url).code)
        return items
    }

    @Test fun audiobookshelf() {
        val items = watch("abs", "Audiobooks", "addr" to "https://abs.example", "user" to "reader", "pass" to "pages")
        assertEquals(listOf("Moby Dick" to 1520, "Moby Dick" to 1710, "The Time Machine" to 2300), items.map { it.title to it.durSec })
    }

    @Test fun peertube() {
        val items = watch("peer", "Nature", "name" to "Nature", "link" to "https://peertube.example/c/nature")
        assertEquals(listOf("River Otters", "Spring Meadow"), items.map { it.title })
    }

    @Test fun odysee() {
        val items = watch("ody", "Space", "name" to "Space", "link" to "https://odysee.com/@SpaceClips")
        assertEquals(listOf("Mars Rover Tour" to 905, "Apollo 11 Landing" to 1245), items.map { it.title to it.durSec })
    }

    @Test fun mixcloud() {
        val items = watch("mix", "Harbour", "name" to "Harbour", "link" to "https://www.mixcloud.com/HarbourRadio/")
        assertEquals(listOf("Late Night Jazz", "Sunday Deep House Session"), items.map { it.title })
    }

    @Test fun podcast() {
        val items = watch("pod", "Garden", "name" to "Garden", "link" to "https://podcasts.example/garden/feed.xml")
        assertEquals(listOf("Growing Tomatoes" to 1810, "Compost Basics" to 1475), items.map { it.title to it.durSec })
    }

    @Test fun cloudLink() {
        // What Android's media reader finds in the shared file: 754 s.
        ShadowMediaMetadataRetriever.addMetadata("https://www.dropbox.com/s/k3j2h1g0/holiday-2023.mp4?dl=1", MediaMetadataRetriever.METADATA_KEY_DURATION, "754000")
        // The form gets the link ending dl=0, but the duration is registered for the dl=1 form, so
        // 754 s appears only if that form is the one read.
        val items = watch("link", "My Cloud Links", "name" to "Holiday", "link" to "https://www.dropbox.com/s/k3j2h1g0/holiday-2023.mp4?dl=0")
        assertEquals(listOf("Holiday" to 754), items.map { it.title to it.durSec })
    }

    @Test fun videoSite() {
        val items = watch("site", "Peaks", "name" to "Peaks", "link" to "https://vimeo.com/76979871")
        assertEquals(listOf("Mountain Timelapse" to 312), items.map { it.title to it.durSec })
    }

    @Test fun myChannelsMixReachesTheGuideWhenSavedAndDeleted() {
        add("pod", "name" to "Garden", "link" to "https://podcasts.example/garden/feed.xml")
        Loader.load(c, false); settle()
        val a = Robolectric.buildActivity(SourcesActivity::class.java).setup().get()
        val dlg = AlertDialog.Builder(a).create()
        val src = UserSources.cached.single { it.name == "Garden" }.key
        // Saves mix m1, named Weekend Mix, with the Garden source as its only source; the
        // remaining arguments play no part in what is checked.
        SourcesActivityMixSaveListener(a, "m1", "Weekend Mix", arrayListOf(src), emptyList(), emptyList(), arrayOf("order"), Ref.IntRef(), EditText(a), EditText(a)).onClick(dlg, 0)
        until { row("Weekend Mix") != null }
        // Deletes the one mix that UserSources.mixes now holds.
        DeleteChannelListener(a, 10, UserSources.mixes(c).single()).onClick(dlg, 0)
        until { row("Weekend Mix") == null }
        // Deleting the mix leaves the Garden source's own channel in the guide.
        assertTrue(row("Garden") != null)
    }

    @Test fun kidsProfileKeepsOnlyKidsUserChannels() {
        add("pod", "name" to "Garden", "link" to "https://podcasts.example/garden/feed.xml")
        add("site", "name" to "Cartoon Peaks", "link" to "https://vimeo.com/76979871")
        Loader.load(c, false); settle()
        // Adds a kid profile and switches to it; the reload is expected to keep the video-site
        // channel and drop the podcast.
        Profiles.add(c, "Kids", true)
        Profiles.switchTo(c, Profiles.all(c).single { it.kid }.id)
        Loader.load(c, false); settle()
        assertTrue(row("Cartoon Peaks") != null)
        assertNull(row("Garden"))
    }

    @Test fun firstCataloguePluginTurnedOffInSettingsTakesWhatItAddedOutOfTheGuide() {
        add("kiosk", "label" to "Harbor Cam", "url" to "https://cams.example/harbor")
        Plugins.setSelected(c, listOf("kiosk"))
        Loader.load(c, false); settle()
        assertEquals("My Streams & Cameras", row("Harbor Cam")!!.group)
        val s = Robolectric.buildActivity(SettingsSetupActivity::class.java).setup().get()
        fun text(t: String) = s.window.decorView.let { d -> views(d).first { it is TextView && it.text.toString().startsWith(t) } }
        (text("Weather & camera pages").parent.parent as View).performClick()
        text("Finish: load my TV").performClick()
        until { row("Harbor Cam") == null }
        // Both the camera pairs the plug-in saved and the plug-in selection are emptied.
        assertTrue(UserSources.pairs(c, "us_cam").isEmpty())
        assertTrue(Plugins.selected(c).isEmpty())
    }

    @Test fun lockedNothingLoads() {
        // Removes the plan route and rereads the plan, so from here on the member has no active
        // plan.
        unpay(); Net.refresh(c)
        add("pod", "name" to "Garden", "link" to "https://podcasts.example/garden/feed.xml")
        Loader.load(c, false); settle()
        UserSources.rebuild(c); idle()
        assertTrue(UserSources.channels.isEmpty())
        assertNull(row("Garden"))
        // Nothing was written to user_sources.json either.
        assertFalse(File(c.filesDir, "user_sources.json").exists())
        assertFalse(Pro.unlocked(c))
    }
}
