package com.renlator.player

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.MediaServers
import stubs.StandIn

/**
 * Personal sources that talk to media servers, one case a kind of server: each is saved through its plug-in
 * form's save (Plugin.activate, as "Build my guide" does; Plex and Twitch sign in by code on the setup screen),
 * loaded by the refresh each load runs, shown in the guide, and the guide's pop-up plays the item URL its loader made, which the server serves.
 * The servers are the stand-ins in stubs/MediaServers.kt; their one account is viewer / letmein.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class MediaSourcesTest {
    private val c: Context = RuntimeEnvironment.getApplication()
    private var unpay: (() -> Unit)? = null

    @Before fun member() {
        StandIn.install()
        ReminderStore.signIn(c, "viewer-" + java.util.UUID.randomUUID(), "secret", true)
        Pro.okKey = null
        Retro.app = c
        UserSources.apply(emptyList())
    }

    @After fun unpaid() { unpay?.invoke() }

    /** Test code only: the plan service answers this member with an active plan. */
    private fun pay() {
        unpay = StandIn.route("www.wixapis.com/pricing-plans/v2/member/orders") {
            StandIn.Answer(200, JSONObject().put("orders", JSONArray().put(JSONObject().put("status", "ACTIVE"))).toString())
        }
        Net.refresh(c)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun until(what: String, ok: () -> Boolean) { repeat(150) { if (ok()) return; Thread.sleep(100); idle() }; fail(what) }
    private fun save(key: String, vararg form: Pair<String, String>) = Plugins.get(key)!!.activate(c, mapOf(*form), false)
    /** Refreshes the personal sources as each load does, and runs what the refresh hands to the guide. */
    private fun load() { UserSources.refresh(c); Thread.getAllStackTraces().keys.filter { it.name == "bk-userSources" }.forEach { it.join(60_000) }; idle() }
    private fun rows(group: String) = Repo.guideRows.filter { it.group == group }.map { it.name }

    /** Setup screen with only [key] picked: types [typed] into its form, presses Get code; the status line once it shows the code. */
    private fun code(key: String, vararg typed: String): TextView {
        Plugins.setSelected(c, listOf(key))
        val root = Robolectric.buildActivity(SetupActivity::class.java).setup().get().window.decorView
        views(root).filterIsInstance<EditText>().zip(typed).forEach { (e, t) -> e.setText(t) }
        (views(root).first { it is TextView && it.text.toString() == "Get code" }).performClick()
        val status = views(root).first { it is TextView && it.text.toString() == "Starting sign-in…" } as TextView
        until("a code") { status.text.startsWith("Go to ") }
        return status
    }

    /** The guide's pop-up on row [name] of [group] plays what is on now: the URL it plays, which its server serves. */
    private fun plays(name: String, group: String): String {
        val ch = Repo.guideRows.first { it.name == name && it.group == group }
        val i = Intent(c, GuideActivity::class.java).putExtra("startupStreamId", ch.streamId).putExtra("idx", Repo.channels.indexOf(ch))
        val ctl = Robolectric.buildActivity(GuideActivity::class.java, i).setup()
        idle()
        ctl.get().chPopup(ch, null); idle()
        val lv = (ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView
        val at = (0 until lv.adapter.count).first { lv.adapter.getItem(it).toString().startsWith("▶ Play") }
        lv.performItemClick(lv.adapter.getView(at, null, lv), at, at.toLong()); idle()
        val url = shadowOf(ctl.get()).nextStartedActivity.dataString!!
        ctl.pause().stop().destroy()
        assertEquals(url, 200, (URL(url).openConnection() as HttpURLConnection).responseCode)
        return url
    }

    @Test fun plexSignsInByCodeAndBringsItsServerAndTheFreeTvAndMovies() {
        pay()
        val status = code("plex")
        assertEquals("Plex isn't linked. Press Get code and enter it at plex.tv/link.", save("plex"))
        assertTrue(MediaServers.plexLink(status.text.toString().substringAfterLast(' '), "viewer", "letmein"))
        until("signed in") { status.text == "✓  Signed in" }
        assertNull(save("plex"))
        load()
        assertEquals(listOf("Plex News Now", "Cartoon Vault"), rows("Plex Live TV"))   // not the DRM or Spanish ones
        assertEquals(listOf("Plex Free • Classic Movies"), rows("Plex Free Movies"))
        assertTrue(plays("Home Server", "My Plex").startsWith("https://plex-home.example/video/:/transcode/universal/start.m3u8?path=%2Flibrary%2Fmetadata%2F"))
        assertTrue(plays("Plex Free • Classic Movies", "Plex Free Movies").startsWith("https://vod.provider.plex.tv/library/parts/"))
    }

    @Test fun embyThroughEmbyConnectAndJellyfinByAddressBringTheirLibraries() {
        pay()
        assertEquals("Emby Connect didn't accept that email or password", save("emby", "user" to "viewer", "pass" to "nope"))
        assertNull(save("emby", "user" to "viewer", "pass" to "letmein"))
        assertNull(save("jelly", "addr" to "https://jellyfin.example", "user" to "viewer", "pass" to "letmein"))
        load()
        assertEquals(4, UserSources.cached.first { it.key == "uemby" }.items.size)   // the 20 s ident is left out
        assertTrue(plays("Emby", "My Emby").startsWith("https://emby-home.example/emby/Videos/"))
        assertTrue(plays("Jellyfin", "My Jellyfin").startsWith("https://jellyfin.example/Videos/"))
    }

    @Test fun navidromeSignsInWithASaltedTokenAndPlaysItsSongs() {
        pay()
        assertEquals("Couldn't sign in. Check the address, username and password.", save("navi", "addr" to "https://navidrome.example", "user" to "viewer", "pass" to "nope"))
        assertNull(save("navi", "addr" to "https://navidrome.example", "user" to "viewer", "pass" to "letmein"))
        load()
        assertEquals(3, UserSources.cached.first { it.key == "unavi" }.items.size)   // the 12 s jingle is left out
        assertTrue(plays("viewer @ navidrome.example", "Navidrome Music").startsWith("https://navidrome.example/rest/stream?id="))
    }

    @Test fun funkwhalePlaysItsPlayableTracks() {
        pay()
        assertNull(save("funk", "name" to "Quiet Pines", "link" to "https://funkwhale.example"))
        load()
        assertEquals(listOf("Causeway", "Morning Fog"), UserSources.cached.first { it.group == "Funkwhale" }.items.map { it.title })
        assertTrue(plays("Quiet Pines", "Funkwhale").startsWith("https://funkwhale.example/api/v1/listen/trk-"))
    }

    @Test fun internetArchiveCollectionBecomesAChannelOfItsItemsAndAnItemOfItsVideos() {
        pay()
        assertEquals("That link answered with error 404", save("ia", "name" to "Nothing", "link" to "https://archive.org/details/no_such_item"))
        assertNull(save("ia", "name" to "Classic TV", "link" to "https://archive.org/details/classic_tv"))
        assertNull(save("ia", "name" to "Night Patrol", "link" to "https://archive.org/details/night_patrol_1955"))
        load()
        // A collection: an item per identifier, most downloaded first; an item that is no collection: its videos.
        assertEquals(listOf("The Harbor Job", "Harbor Lights"), UserSources.cached.first { it.key == "uia-classic_tv" }.items.map { it.title })
        assertEquals(listOf("The Harbor Job", "Fog Over Pier 9"), UserSources.cached.first { it.key == "uia-night_patrol_1955" }.items.map { it.title })
        assertTrue(plays("Classic TV", "My Archive").startsWith("https://archive.org/download/"))
    }

    @Test fun networkChannelRunsItsBingeSeriesOnSaturdayMorningsOnly() {
        fun item(id: String, show: String?) = RetroItem('a', id, "$id.mp4", id, show, null, 1800, null, null)
        val serial = (1..12).map { Ideas.Cand(item("ep$it", "Serial"), false, listOf("Drama")) }
        val kids = (1..30).map { Ideas.Cand(item("kid$it", null), false, listOf("Family")) }
        // The day as UserSources.smartChannels seeds it; what the 10 AM slot plays.
        fun tenAm(y: Int, m: Int, d: Int) = Calendar.getInstance().apply { set(y, m, d) }.let { day ->
            Ideas.networkDay(day.get(Calendar.YEAR) * 400L + day.get(Calendar.DAY_OF_YEAR), ArrayList(serial + kids))!!
                .let { (items, offs) -> items[offs.indexOf(36_000)] }
        }
        assertEquals(serial[0].item, tenAm(2026, Calendar.DECEMBER, 19))   // a Saturday
        assertNull(tenAm(2026, Calendar.DECEMBER, 18).show)                 // a Friday: the morning's family pick
    }

    @Test fun twitchSignsInByCodeAndItsFollowedLiveChannelsPlay() {
        pay()
        val status = code("twitch", "renlator-viewer-app")
        assertTrue(MediaServers.twitchActivate(status.text.toString().substringAfterLast(' '), "viewer", "letmein"))
        until("signed in") { status.text == "✓  Signed in" }
        assertNull(save("twitch"))
        load()
        assertEquals(listOf("LakesideGames", "QuietCoder"), rows("My Twitch"))   // followed and live
        assertEquals("https://player.twitch.tv/?channel=quiet_coder&parent=www.player-host.example", plays("QuietCoder", "My Twitch"))
    }
}
