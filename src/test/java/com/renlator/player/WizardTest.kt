package com.renlator.player

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.StandIn

/** The first-run wizard through its own screens, against the stand-ins (stubs/StandIn.kt and the servers it holds). */
@RunWith(RobolectricTestRunner::class)
class WizardTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read fetches the bookoo_free preferences again and sees what the
     * activities have written since.
     */
    private val sp get() = app.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)

    @Before fun freshProcess() {
        StandIn.install()
        MainActivity.autoDone = false
        // Repo's lineup and guide data are emptied so the guide assertions see only what this test
        // loads.
        Repo.channels = emptyList(); Repo.all = emptyList(); Repo.guideRows = emptyList(); Repo.epg = emptyMap()
    }
    /**
     * Holds the remover that StandIn.route returned; it stays null in tests that add no route.
     */
    private var unpay: (() -> Unit)? = null
    /** Locked again, without the personal sources and the layout the wizard built, as a new process starts. */
    @After fun asAtStart() {
        // The route is removed before Net.refresh, so the refresh finds no active plan again.
        unpay?.invoke(); Net.refresh(app)
        // Waits up to 60 seconds for each bk-userSources thread before UserSources.init runs, so a
        // load still under way cannot write into the next test.
        Thread.getAllStackTraces().keys.filter { it.name == "bk-userSources" }.forEach { it.join(60_000) }
        UserSources.init(app)
        Bkx.app = null; Bkx.active = false; Bkx.keep.clear(); Bkx.drop.clear(); Bkx.dropGroups.clear(); Bkx.grp.clear()
    }

    private inline fun <reified T : View> views(a: Activity): List<T> = com.renlator.player.views(a.window.decorView).filterIsInstance<T>()
    /**
     * Matches by prefix and gives null when no view matches, which lets until-polls wait for a
     * button to appear.
     */
    private fun button(a: Activity, text: String) = views<TextView>(a).firstOrNull { it.text.toString().startsWith(text) }
    /**
     * Idling after the click runs whatever the click posted, such as a started intent or a dialog,
     * before the next lookup.
     */
    private fun press(a: Activity, text: String) { button(a, text)!!.performClick(); shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Finds an input by the start of its hint and throws when none matches.
     */
    private fun field(a: Activity, hint: String) = views<EditText>(a).first { it.hint.toString().startsWith(hint) }
    /** Builds the activity that [a] started last, as Android would. */
    private fun <T : Activity> opened(a: Activity, cls: Class<T>): T {
        var i: Intent? = null
        // Polls until the activity records a started intent, then checks which class it targets.
        assertTrue(until(30) { i = shadowOf(a).nextStartedActivity; i != null })
        assertEquals(cls.name, i!!.component!!.className)
        // setup() takes the activity through create, start and resume with that intent, as the
        // system would.
        return Robolectric.buildActivity(cls, i).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }
    }

    @Test fun firstRunWizardBuildsTheGuideItOpensInItsOrder() {
        // A random name makes each run sign in as a new member.
        ReminderStore.signIn(app, "name-" + java.util.UUID.randomUUID(), "pw", true)
        // Test code only: the plan service answers this member with an active plan, so the personal sources load.
        unpay = StandIn.route("www.wixapis.com/pricing-plans/v2/member/orders") {
            StandIn.Answer(200, JSONObject().put("orders", JSONArray().put(JSONObject().put("status", "ACTIVE"))).toString())
        }
        // Runs after the route is in place, so the refresh sees the active plan.
        Net.refresh(app)
        val file = Uri.parse("content://files.example/mine.m3u")
        // The content URI later returned by the file picker: a two-entry M3U whose channels are
        // both in group "Mine".
        shadowOf(app.contentResolver).registerInputStream(file, ("#EXTM3U\n#EXTINF:-1 group-title=\"Mine\",Film Club\nhttp://films.example/club.m3u8\n" +
            "#EXTINF:-1 group-title=\"Mine\",Film Vault\nhttp://films.example/vault.m3u8\n").byteInputStream())
        val main = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        // Advancing the clock past the intro lets MainActivity start the sources screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.INTRO_MS))
        // 1: tick the plugins
        val pick = opened(main, SourcesActivity::class.java)
        // The row holding each checkbox is clicked, not the box itself. Three picks match the "set
        // up 3 plugins" label.
        for (name in listOf("Playlist (M3U)", "DVR box", "Jellyfin")) (views<CheckBox>(pick).first { it.text.startsWith(name) }.parent as View).performClick()
        press(pick, "Next: set up 3 plugins")
        // 2: their forms; a file picked for the playlist keeps what was typed for the DVR box
        val setup = opened(pick, SetupActivity::class.java)
        repeat(4) { field(setup, "Box type").performClick() }
        field(setup, "Box address").setText("npvr.example"); field(setup, "NextPVR PIN").setText("4321")
        field(setup, "Server address").setText("https://jellyfin.example"); field(setup, "Username").setText("viewer"); field(setup, "Password").setText("letmein")
        press(setup, "Choose file")
        // Feeds the picker's result back with the M3U URI, as Android would on a pick.
        shadowOf(setup).receiveResult(shadowOf(setup).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(file))
        // The choice is stored as a file: URL in pro_pl_url.
        assertTrue(until(10) { sp.getString("pro_pl_url", "")!!.startsWith("file:") })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("NextPVR", "npvr.example", "4321"), listOf("Box type", "Box address", "NextPVR PIN").map { field(setup, it).text.toString() })
        press(setup, "Build my guide")
        // Accept appears once the build has finished.
        assertTrue(until(30) { button(setup, "Accept") != null })
        assertEquals(listOf("7.1 NPVR Seven", "8.1 NPVR Eight"), UserSources.pairs(app, "us_npvr_cache").map { it.first })
        assertTrue(until(30) { UserSources.channels.any { it.group == "My Jellyfin" } })   // the library, loaded after the build
        press(setup, "Accept")
        // 3: groups: a channel removed, one moved to another group
        val groups = opened(setup, GroupsActivity::class.java)
        assertTrue(until(30) { button(groups, "Next: put them in order") != null })
        // A row's title follows two spaces; its parent is the whole clickable row.
        fun row(title: String) = views<TextView>(groups).first { it.text.toString().endsWith("  $title") }.parent as ViewGroup
        for (g in listOf("News", "Radio & Podcasts")) row(g).performClick()
        row("Renla News").performClick()
        (row("Renla Radio").getChildAt(2) as View).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, groups.groupOrder.indexOf("Locals"), 0)
        press(groups, "Next: put them in order")
        // 4: order: the radio channel to the top
        val order = opened(groups, OrderActivity::class.java)
        val lv = views<ListView>(order).single()
        // Selects the row whose layout key is f-nx-renlaradio, before Top moves it.
        lv.performItemClick(null, (0 until lv.count).first { Layout.key(lv.getItemAtPosition(it) as Channel) == "f-nx-renlaradio" }, 0)
        press(order, "Top"); press(order, "Accept this order")
        // Copied now, because the later steps can change Bkx.keep.
        val built = Bkx.keep.toList()
        assertEquals("f-nx-renlaradio", built[0])
        val mine = listOf("My DVR", "My Jellyfin").map { g -> Layout.key(UserSources.channels.first { it.group == g }) }
        // Playlist channels appear in the layout as "n:" plus their name.
        assertTrue("f-renlanews" !in built && (mine + "n:Film Club").all { it in built })   // DVR, library, playlist
        // 5: genres; 6: settings, the playlist plugin turned off
        val vod = opened(order, VodActivity::class.java)
        views<CheckBox>(vod).first { it.text == "Comedy" }.performClick()
        press(vod, "Next: your settings")
        val settings = opened(vod, SettingsSetupActivity::class.java)
        (views<TextView>(settings).first { it.text == "Playlist (M3U)" }.parent.parent as View).performClick()
        press(settings, "Finish: load my TV")
        // The genre ticked on the VOD step is stored in bkx_goff.
        assertEquals(setOf("Comedy"), sp.getStringSet("bkx_goff", null))
        assertEquals(null, sp.getString("pro_pl_url", null))
        // With the playlist off, only the DVR and Jellyfin plugins remain selected and pro_pl_url
        // is removed.
        assertEquals(listOf("dvr", "jelly"), Plugins.selected(app))
        // the guide opens with what the wizard built, in its order, once its guide data is in
        var guide = opened(opened(settings, LoadingActivity::class.java), GuideActivity::class.java)
        // Playlist ("n:") keys are dropped from the expected order because that plugin was turned
        // off.
        val want = built.filter { !it.startsWith("n:") }
        assertTrue(until(30) { Repo.epg.isNotEmpty() && !Repo.xmltvLoading && Repo.guideRows.map { Layout.key(it) } == want })
        // a guide opened before the reload without the playlist reopens itself with the new channels
        while (true) guide = Robolectric.buildActivity(GuideActivity::class.java, shadowOf(guide).nextStartedActivity ?: break).setup().get()
        assertEquals(want, guide.guideRows.map { Layout.key(it) })
        // Renla Radio was moved to Locals and put at the top, so the first row's group is Locals.
        assertEquals("Locals", guide.guideRows[0].group)
    }

    @Test fun liveOnlyFilterDropsOnlyChannelsWhoseScheduleIsJustLive() {
        val now = System.currentTimeMillis()
        val chs = listOf(Channel("Just Live", "https://lineup.example/live/a.m3u8", null, "News", "a.live", "a"),
            Channel("No Guide", "https://lineup.example/live/b.m3u8", null, "News", null, "b"),
            Channel("Shows", "https://lineup.example/live/c.m3u8", null, "News", "c.shows", "c"))
        Repo.all = chs
        // Channel a's only programme is titled "LIVE"; b has no guide id; c has a real show.
        Repo.epg = mapOf("a.live" to listOf(Programme(now - 60_000, now + 3_600_000, "LIVE", null)),
            "c.shows" to listOf(Programme(now - 60_000, now + 3_600_000, "Evening Report", null)))
        // Marks the guide data as loaded before the layout is saved.
        Repo.xmltvLoading = false
        Bkx.init(app); Bkx.keep.clear(); Bkx.keep.addAll(listOf("a", "b", "c"))
        Bkx.save(app)   // as the order step saves the layout, which lays the lineup out
        // Only this test's channel names are kept, so any other rows do not affect the check. Of
        // the three, only "Just Live" is dropped.
        assertEquals(listOf("No Guide", "Shows"), Repo.guideRows.map { it.name }.filter { n -> chs.any { it.name == n } })
    }
}
