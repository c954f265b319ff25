/*
 * Drives the guide, social, settings hub and redeem screens under Robolectric against StandIn. A
 * second device is faked by giving this install a new so_cid and name. Before each test, load sets
 * a free lineup of two channels, each with one programme airing now, and publishes it. done tears
 * down every activity that open built. The waits alternate real sleeps with looper time, because
 * the cloud calls run off the main thread while their results arrive through posted tasks.
 */
package com.renlator.player

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.time.Duration
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StandIn

/**
 * Presence and watch parties (a second device is this install under another id), watch time, the plug-in
 * health banner, categories and codes, through the app's screens.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class SocialTest {
    private val c: Context = RuntimeEnvironment.getApplication()
    private val p get() = c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
    /**
     * Taken once, so both programmes set in load straddle it and count as on air.
     */
    private val now = System.currentTimeMillis()
    private val news = Channel("News One", "https://streams.example/news.m3u8", null, "News", "news.one", "sid-news")
    private val film = Channel("Film Two", "https://streams.example/film.m3u8", null, "Movies", "film.two", "sid-film")
    /**
     * Every activity that open builds is kept here so done can shut it down; runCatching lets the
     * rest close if one fails.
     */
    private val ctls = ArrayList<ActivityController<out Activity>>()

    @Before fun load() {
        StandIn.install()
        c.getSharedPreferences("bookoo", 0).edit().putString("type", "free").putBoolean("autoScroll", false).commit()
        Repo.all = listOf(news, film)
        Layout.reload(c)
        Filters.init(c)
        Loader.freeEpg = mapOf("news.one" to listOf(Programme(now - 600_000L, now + 1_200_000L, "Evening News", null)),
            "film.two" to listOf(Programme(now - 3_000_000L, now + 4_000_000L, "The Big Film", null)))
        // Publishes the guide data under the current guide generation, so the screens see it.
        Loader.publish(Loader.guideGen.get())
    }

    /**
     * Ends each activity after its test, so its player and listeners do not reach the next test.
     */
    @After fun done() { ctls.forEach { runCatching { it.pause().stop().destroy() } } }

    private fun <A : Activity> open(cls: Class<A>, i: Intent = Intent(c, cls)): ActivityController<A> =
        Robolectric.buildActivity(cls, i).setup().also { ctls.add(it); idle() }
    /** Opens the guide as the loading screen does, on the first row. */
    private fun guide() = open(GuideActivity::class.java, Intent(c, GuideActivity::class.java)
        .putExtra("startupStreamId", news.streamId).putExtra("idx", Repo.channels.indexOf(news)))
    /**
     * Each call gives the install a new random cid under the given name, with sharing on, so two
     * calls act as two devices.
     */
    private fun device(name: String) = p.edit().putString("so_cid", "$name-${UUID.randomUUID()}").putString("so_name", name)
        .putBoolean("so_share", true).commit()

    /**
     * Moves the main looper's clock on by ms and runs every task that falls due in that time.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun waitFor(what: String, ok: () -> Boolean) {
        // Up to 80 rounds of 100 ms sleep plus 100 ms of looper time, about 8 s in all, before
        // failing with the label what.
        repeat(80) { if (ok()) return; Thread.sleep(100); idle(100) }
        fail(what)
    }
    /**
     * Searches the whole view tree; null when no TextView's text starts with start.
     */
    private fun text(a: Activity, start: String) = views(a.window.decorView).firstOrNull { it is TextView && it.text.startsWith(start) } as TextView?
    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()
    /**
     * Empty when no dialog or message is showing, so a contains check simply comes out false.
     */
    private fun message() = dialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString().orEmpty()
    private fun list(): ListView? = (dialog() as? androidx.appcompat.app.AlertDialog)?.listView
    private fun pick(label: String) {
        val lv = list()!!
        // Matches by prefix and takes the first hit; throws if no item fits.
        val i = (0 until lv.adapter.count).first { lv.adapter.getItem(it).toString().startsWith(label) }
        lv.performItemClick(lv.adapter.getView(i, null, lv), i, i.toLong()); idle()
    }

    @Test fun whosOnShowsWhatAnotherDeviceWatches() {
        device("Ann")
        guide().get().tune(film)
        val ann = Social.cid(c)
        waitFor("Ann's presence saved") {
            // Polls the presence collection for a row under Ann's cid before Bob's device looks.
            Social.call("items/query", JSONObject().put("dataCollectionId", "BktvPresence")
                .put("query", JSONObject().put("filter", JSONObject().put("cid", ann))))?.let(Social::rows)?.isNotEmpty() == true
        }
        device("Bob")
        val s = open(SocialActivity::class.java).get()
        text(s, "Who's on")!!.performClick()
        waitFor("Who's on lists Ann") { "🟢 Ann — Film Two" in message() }
    }

    @Test fun partyBringEveryoneTunesTheOtherDevice() {
        device("Ann")
        // Film Two is what is set as now watching for Ann's send.
        Social.nowSid = "sid-film"; Social.nowName = "Film Two"
        assertEquals(null, Social.send(c, "party-AB12CD", "", "tune"))   // Ann brings everyone to Film Two
        device("Bob")
        // Paused, so the guide waits in the background while the party screen opens, as on a
        // device.
        val g = guide().pause()
        val s = open(SocialActivity::class.java).get()
        text(s, "Party")!!.performClick(); pick("Join a party with a code")
        (views(dialog()!!.window!!.decorView).first { it is EditText } as EditText).setText(" ab-12 cd")
        (dialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        // The typed " ab-12 cd" loses its space and dash and is upper-cased, which gives room
        // party-AB12CD.
        assertEquals("party-AB12CD", s.room)
        waitFor("the party's tune row") { text(s, "📺  Ann brought everyone to Film Two") != null }
        text(s, "📺  Ann brought everyone to Film Two")!!.performClick()
        assertTrue(s.isFinishing)
        g.resume(); idle()
        // After resuming, the guide's preview is on the channel the party row named.
        assertEquals(film, g.get().preview.target)
    }

    @Test fun lockedGalleryImportIsRefused() {
        ReminderStore.signIn(c, "ann-" + UUID.randomUUID(), "secret", true)
        // Stores a gallery entry under the signed-in account; the test needs data to return
        // non-null.
        assertNotNull(ReminderStore.data(c, "save", JSONObject().put("dataCollectionId", "BktvGallery").put("dataItem",
            JSONObject().put("data", JSONObject().put("title", "Ann's picks").put("by", "Ann").put("code", "BKL1-" + "x".repeat(30)).put("n", 3)))))
        val s = open(SocialActivity::class.java).get()
        text(s, "Gallery")!!.performClick()
        waitFor("the gallery") { list()?.adapter?.count?.let { it > 1 } == true }
        pick("Ann's picks")
        // The account is unpaid, so the import stops at this status text and Pro stays locked.
        assertEquals("Importing a lineup needs RenlaTor Pro.", s.status.text.toString())
        assertFalse(Pro.unlocked(c))
    }

    @Test fun watchStatsCountTheChannelWatchedNotTheSettingsScreens() {
        val g = guide()
        g.get().tune(film)
        // Moving since back 120000 ms stands for two minutes already watched.
        Pro.since -= 120_000                              // two minutes on Film Two
        g.pause()
        val hub = open(SettingsHubActivity::class.java)
        Pro.since -= 600_000                              // ten minutes in the settings
        // The ten minutes in the settings hub must not be added to Film Two.
        hub.pause(); g.resume(); idle()
        g.get().tune(news)                                // the time since the guide came back goes to Film Two
        val st = JSONObject(p.getString(Pro.key(c), "{}")!!).getJSONObject("ch")
        // Stored in seconds under Pro.key(c) in "ch"; 120 to 130 allows for the time the test
        // itself takes.
        assertTrue(st.toString(), st.optLong("Film Two") in 120L..130L)
    }

    @Test fun healthBannerReportsAPluginThatFailsItsCheck() {
        p.edit().putString("bkx_sel", "pl").putString("pro_pl_url", "https://lists.example/gone.m3u").remove("bkx_hc").commit()
        guide()
        // Waits until the failed check stores the plug-in's display name in bkx_health.
        waitFor("the health check") { p.getString("bkx_health", "") == "Playlist (M3U)" }
        assertNotNull(text(open(SettingsHubActivity::class.java).get(), "⚠  Not working at the last check: Playlist (M3U)."))
    }

    @Test fun callLettersAreUpperCaseAndARedeemedCodeSaysProWaits() {
        // Call letters such as KABC are grouped under Locals, while Kids Zone is not.
        assertEquals("Locals", Bkx.groupOf(Channel("KABC 7", "u1", null, "News", null, "s1")))
        assertFalse(Bkx.groupOf(Channel("Kids Zone", "u2", null, "Kids", null, "s2")) == "Locals")
        ReminderStore.signIn(c, "ann-" + UUID.randomUUID(), "secret", true)
        // A random four-character suffix keeps each run's code unused.
        val code = "BKG-AB12-CD34-" + UUID.randomUUID().toString().take(4).uppercase()
        assertNotNull(ReminderStore.data(c, "save", JSONObject().put("dataCollectionId", "BktvRedeem").put("dataItem",
            JSONObject().put("id", Net.sha(Net.sha(code))).put("data", JSONObject().put("uses", 1).put("days", 30)))))
        Perks.redeem(open(SettingsHubActivity::class.java).get(), c, code)
        waitFor("the redeem's message") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Your code is redeemed. Pro opens as soon as your account confirms it.", ShadowToast.getTextOfLatestToast())
        // The redeem only says Pro waits; it stays locked until the account confirms.
        assertFalse(Pro.unlocked(c))
    }
}
