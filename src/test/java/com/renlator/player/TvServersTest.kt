package com.renlator.player

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import stubs.StandIn
import stubs.TvServers

/**
 * The personal sources that talk to the user's own TV servers (stubs/TvServers.kt), grouped by kind of server:
 * each is added through its form in the setup wizard, brings its channels or videos into the guide, and its
 * URLs play from the server. Pro is paid by test code only.
 */
@RunWith(RobolectricTestRunner::class)
class TvServersTest {
    private val c = RuntimeEnvironment.getApplication()
    private var paid: (() -> Unit)? = null

    @Before fun signIn() {
        StandIn.install()
        ReminderStore.signIn(c, "viewer-" + java.util.UUID.randomUUID(), "secret", true)
        Pro.okKey = null
        UserSources.inited = false; UserSources.apply(emptyList())
    }

    @After fun unpay() { paid?.invoke() }

    /** Test code only: the plan service answers this member with an active plan. */
    private fun pay() {
        paid = StandIn.route("www.wixapis.com/pricing-plans/v2/member/orders") {
            StandIn.Answer(200, JSONObject().put("orders", JSONArray().put(JSONObject().put("status", "ACTIVE"))).toString())
        }
        Net.refresh(c)
    }

    /** Adds plug-in [key] in the setup wizard: [typed] into its form's fields in order (a choice is stepped to), then "Build my guide". */
    private fun wizard(key: String, vararg typed: String) {
        Plugins.setSelected(c, listOf(key))
        val a = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        val edits = views(a.window.decorView).filterIsInstance<EditText>()
        Plugins.get(key)!!.fields.zip(typed).forEachIndexed { i, (f, t) ->
            while (f.choices != null && edits[i].text.toString() != t) edits[i].performClick()
            if (f.choices == null) edits[i].setText(t)
        }
        views(a.window.decorView).filterIsInstance<Button>().single { it.text.startsWith("Build my guide") }.performClick()
        var failed: AlertDialog? = null
        assertTrue(until(60) { failed = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
            failed != null || views(a.window.decorView).any { it is TextView && it.text == "Totals" } })
        failed?.let { d -> val msg = shadowOf(d).message.toString(); d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); assertNull(msg, msg) }
        // The personal-source refresh that the build's load started, and what it hands to the main thread.
        Thread.getAllStackTraces().keys.filter { it.name == "bk-userSources" }.forEach { it.join(60_000) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun row(name: String) = Repo.guideRows.single { it.name == name }
    /** What a player gets from [url] ({LOCAL} resolved as the player does; redirects followed). */
    private fun play(url: String) = URL(url.replace("{LOCAL}", LocalServer.base(c))).readText()
    /** The videos of the personal channel [key], as its lineup plays them. */
    private fun items(key: String) = Retro.userLineups[key]!!.programmes

    @Test fun xtreamPanel() {
        pay()
        wizard("xt", "http://panel.example:8080", "viewer", "secret")
        val news = row("Panel News"); val movies = row("Panel Movies")
        assertEquals("Xtream • News", Repo.all.single { it.name == "Panel News" }.group)
        assertTrue(play(news.url).contains("Panel News"))
        // The panel's XMLTV for the channel with an EPG id; its short EPG for the other.
        val now = System.currentTimeMillis()
        assertTrue(until(20) { Repo.programmesFor(news).any { it.start <= now && now < it.stop && it.title == "Early Report" } })
        Repo.ensure(movies) {}
        assertTrue(until(20) { Repo.programmesFor(movies).any { it.start <= now && now < it.stop && it.title == "Matinee Classic" && it.desc == "Matinee Classic on Panel Movies" } })
    }

    @Test fun m3uList() {
        pay()
        wizard("pl", "http://lists.example/family.m3u")
        assertEquals("Playlist • Kids", Repo.all.single { it.name == "Cartoon Corner" }.group)
        assertTrue(play(row("Family Matinee").url).contains("Family Matinee"))
    }

    @Test fun channelServersAndTheirLists() {
        pay()
        wizard("chsrv", "Tunarr", "http://tunarr.example:8000/")
        wizard("chsrv", "Family list", "http://lists.example/family.m3u")
        assertEquals("Tunarr", row("Tunarr Westerns").group)
        assertTrue(play(row("Tunarr Sitcoms").url).contains("Tunarr Sitcoms"))
        assertTrue(play(row("Cartoon Corner").url).contains("Cartoon Corner"))
        assertEquals("Family list", row("Cartoon Corner").group)
    }

    @Test fun dvrBoxes() {
        pay()
        wizard("dvr", "Channels DVR", "channels.example")
        wizard("dvr", "TVHeadend", "tvh.example")
        wizard("dvr", "Tablo", "")                                   // found through the Tablo cloud
        wizard("dvr", "NextPVR", "npvr.example", "4321")
        for ((name, plays) in listOf("Channels News" to "Channels News", "TVH Two" to "TVH Two", "7.1 KTAB" to "KTAB", "8.1 NPVR Eight" to "NPVR Eight")) {
            assertEquals("My DVR", row(name).group)
            assertTrue(name, play(row(name).url).contains(plays))
        }
    }

    @Test fun antennaTuner() {
        pay()
        wizard("tuner", "")                                          // found through the HDHomeRun lookup
        assertEquals(listOf("4.1 WHDR", "4.2 WHDR Weather"), Repo.guideRows.filter { it.group == "My Antenna" }.map { it.name })
        assertTrue(play(row("4.2 WHDR Weather").url).contains("WHDR Weather"))
    }

    @Test fun kodi() {
        pay()
        wizard("kodi", "kodi.example", "kodi", "couch")
        assertEquals("My Kodi", row("Kodi").group)
        val its = items("ukodi")
        assertEquals(setOf("Harbor Lights", "Pilot"), its.map { it.title }.toSet())
        for (it in its) assertTrue(play(it.mediaUrl!!).endsWith(if (it.title == "Pilot") "S01E01.mkv" else "Harbor Lights (2011).mkv"))
    }

    @Test fun dlnaServerFoundOnTheNetwork() {
        pay()
        wizard("dlna")
        val ch = row("Den Media Server")
        assertEquals("Home Media Server", ch.group)
        val its = items(ch.streamId!!.removePrefix("retro-"))
        assertEquals(setOf("Lake Day", "Birthday Party"), its.map { it.title }.toSet())
        assertTrue(play(its.first { it.title == "Lake Day" }.mediaUrl!!).contains("Lake Day"))
    }

    @Test fun networkShare() {
        pay()
        val port = TvServers.smbPort()!!
        // Robolectric's retriever decodes nothing: it is told each file's length, as a device's decoder would read it.
        for (i in 0..1) ShadowMediaMetadataRetriever.addMetadata("${LocalServer.base(c)}/s$i", MediaMetadataRetriever.METADATA_KEY_DURATION, "1500000")
        wizard("smb", "\\\\smb.example:$port\\Videos", "", "")
        assertEquals("My Network", row("My Network").group)
        val its = items("usmb")
        assertEquals(setOf("Harbor Trip", "Ridge Walk"), its.map { it.title }.toSet())
        for (it in its) assertEquals(File("stubs/data/smb.example/Videos", if (it.title == "Ridge Walk") "Trips/Ridge Walk.mkv" else "Harbor Trip.mp4").readText(), play(it.mediaUrl!!))
    }

    @Test fun m3uListLinkWithoutItsExtensionIsSavedRewritten() {
        pay()
        wizard("tvmate", "Family", "http://lists.example/family")
        assertEquals(listOf("Family" to "http://lists.example/family?output=m3u"), UserSources.pairs(c, "us_chsrv"))
        assertEquals("Family", row("Cartoon Corner").group)
        assertTrue(play(row("Family Matinee").url).contains("Family Matinee"))
    }

    @Test fun owncastAddressBecomesAChannelThatPlays() {
        pay()
        decoders()
        wizard("own", "Harbor Live", "https://owncast.example")
        val ch = row("Harbor Live")
        assertEquals("Owncast", ch.group)
        val i = Intent(c, GuideActivity::class.java).putExtra("startupStreamId", ch.streamId).putExtra("idx", Repo.channels.indexOf(ch))
        val guide = Robolectric.buildActivity(GuideActivity::class.java, i).setup()
        try {
            guide.get().tune(ch)
            assertTrue(until(10) { guide.get().preview.sp?.let { it.channel == ch && it.exo.isPlaying } == true })
        } finally { guide.pause().stop().destroy() }
    }
}
