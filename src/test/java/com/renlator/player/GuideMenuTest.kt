/*
 * load builds each test's state the same way: the free type with auto-scroll off in the bookoo
 * prefs, three channels in Repo.all, layout and filters reloaded, a programme list per epg id in
 * Loader.freeEpg, then Loader.publish with guideGen's current value. guide() opens GuideActivity
 * through an ActivityController kept in ctl. Helpers find views by leading text, pick list-dialog
 * items by label prefix and press dialog buttons, each followed by a looper run. done first runs
 * the cleanups that tests register in undo, then tears the activity down if one was built.
 */
package com.renlator.player

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StandIn

/**
 * The guide's menus and extras: the channel pop-up, the guide menu, search, the crawl and screensaver,
 * tips and the Channel Remote's receiving side, each driven through the guide's own views, dialogs and keys;
 * and what plays from them: free channels, retro lineups and library titles, on the stand-in's media.
 * The lineup and guide data go in as the load leaves them (Repo.all + applyLayout, then Loader.publish).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class GuideMenuTest {
    private val c: Context = RuntimeEnvironment.getApplication()
    /**
     * Read once per test instance, so every programme time below is relative to the same instant.
     */
    private val now = System.currentTimeMillis()
    private val news = Channel("News One", "https://streams.example/news.m3u8", null, "News", "news.one", "sid-news")
    private val film = Channel("Film Two", "https://streams.example/film.m3u8", null, "Movies", "film.two", "sid-film")
    private val kids = Channel("Kids Three", "https://streams.example/kids.m3u8", null, "Kids", "kids.three", "sid-kids")
    /**
     * live runs from 10 minutes ago to 20 minutes ahead, so it is on now. later starts where live
     * ends, so it is upcoming; the reminder and search tests depend on that split.
     */
    private val live = Programme(now - 600_000L, now + 1_200_000L, "Evening News", "Today's stories")
    private val later = Programme(now + 1_200_000L, now + 3_000_000L, "Late News", "The night's stories")
    /**
     * Cleanups registered by tests (removing routes, closing extra activities, restoring global
     * state), run in done.
     */
    private val undo = ArrayList<() -> Unit>()
    private lateinit var ctl: ActivityController<GuideActivity>

    @Before fun load() {
        StandIn.install()
        // commit writes synchronously, so these values are stored before anything below or the
        // guide reads them.
        c.getSharedPreferences("bookoo", 0).edit().putString("type", "free").putBoolean("autoScroll", false).commit()
        Repo.all = listOf(news, film, kids)
        Layout.reload(c)
        Filters.init(c)
        Loader.freeEpg = mapOf("news.one" to listOf(live, later),
            "film.two" to listOf(Programme(now - 3_000_000L, now + 4_000_000L, "The Big Film", null, categories = listOf("Movie"))),
            "kids.three" to listOf(Programme(now - 900_000L, now + 900_000L, "Cartoon Time", null)))
        Loader.publish(Loader.guideGen.get())
    }

    /**
     * The undo callbacks run before teardown. The isInitialized check covers any test that never
     * opens the guide.
     */
    @After fun done() { undo.forEach { it() }; if (::ctl.isInitialized) ctl.pause().stop().destroy() }

    /** Opens the guide as the loading screen does (IdeasPostedJobs kind 3): on the first row. */
    private fun guide(): GuideActivity {
        val first = Repo.guideRows.first()
        // idx is the row's index in Repo.channels, not in Repo.guideRows. The hide test reads
        // focusIdx back through Repo.channels in the same way.
        val i = Intent(c, GuideActivity::class.java).putExtra("startupStreamId", first.streamId).putExtra("idx", Repo.channels.indexOf(first))
        ctl = Robolectric.buildActivity(GuideActivity::class.java, i).setup()
        idle()
        return ctl.get()
    }

    /**
     * Runs the main-looper tasks due within ms of simulated time. The default of 0 runs only those
     * already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Polls ok up to 60 times. Each round sleeps a fixed 100 ms of real time and then advances the
     * looper by stepMs. If ok never holds, it fails with what.
     */
    private fun waitFor(what: String, stepMs: Long = 100, ok: () -> Boolean) {
        repeat(60) { if (ok()) return; Thread.sleep(100); idle(stepMs) }
        fail(what)
    }

    /**
     * Programme cells hold the title followed by a line break, so a prefix such as "Late News\n"
     * matches the grid cell and not other views that only contain the title.
     */
    private fun text(root: View, start: String) = views(root).first { it is TextView && it.text.startsWith(start) } as TextView
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    /**
     * Dialogs here may be platform or androidx AlertDialogs. The platform cast is tried first, and
     * the androidx cast throws if the latest dialog is neither.
     */
    private fun items(d: Dialog = dialog()): ListView = (d as? android.app.AlertDialog)?.listView ?: (d as androidx.appcompat.app.AlertDialog).listView

    /** Clicks the item of the latest list dialog whose label starts with [label]. */
    private fun pick(label: String) {
        val lv = items()
        // Matches on the adapter item's toString prefix. If nothing matches, the failure lists
        // every label shown.
        val i = (0 until lv.adapter.count).firstOrNull { lv.adapter.getItem(it).toString().startsWith(label) }
            ?: return fail("no '$label' in " + (0 until lv.adapter.count).map { lv.adapter.getItem(it) })
        // Passes the item's own view from getView, so the click reaches the dialog's item listener
        // as a real tap would.
        lv.performItemClick(lv.adapter.getView(i, null, lv), i, i.toLong())
        idle()
    }
    private fun labels() = items().let { lv -> (0 until lv.adapter.count).map { lv.adapter.getItem(it).toString() } }
    /**
     * Tries the platform dialog's button first and falls back to the androidx one.
     */
    private fun button(which: Int) { (dialog() as? android.app.AlertDialog)?.getButton(which)?.performClick()
        ?: (dialog() as androidx.appcompat.app.AlertDialog).getButton(which).performClick(); idle() }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Actions that change the lineup relaunch the guide. This returns the new intent and checks
     * that the old guide is finishing.
     */
    private fun restarted(a: GuideActivity) = shadowOf(a).nextStartedActivity.also { assertTrue(a.isFinishing) }

    @Test fun programmePopUpSetsAndRemovesRemindersVotesAndFollows() {
        val a = guide()
        // A long press on a programme cell opens its pop-up: Watch first, then Remind me.
        val cell = text(a.window.decorView, "Late News\n")
        cell.performLongClick(); idle()
        assertEquals(listOf("▶ Watch News One", "⏰ Remind me"), labels().take(2))
        pick("⏰ Remind me")
        // A reminder is identified by the title together with the programme's start time.
        assertTrue(Reminders.isSet(a, "Late News", later.start))
        // Adding offers a series rule for the title.
        button(DialogInterface.BUTTON_POSITIVE)
        assertTrue(SmartRemind.rules(a).any { it.kind == "series" && it.key == SmartRemind.seriesKey("Late News") })
        cell.performLongClick(); idle()
        // Once a reminder is set, the same pop-up offers removal in place of Remind me.
        pick("🔕 Remove reminder")
        assertFalse(Reminders.isSet(a, "Late News", later.start))
        cell.performLongClick(); idle(); pick("👍 More like")
        assertTrue(toast().startsWith("👍 Thanks!"))
        // A second More like vote on the same title takes the first vote back.
        cell.performLongClick(); idle(); pick("👍 More like")
        assertEquals("Vote removed.", toast())
        cell.performLongClick(); idle(); pick("☆ Follow")
        assertTrue(Ideas.isFollowed(a, "Late News"))
        // Followed again by name in the Follow dialog, it stays followed.
        Ideas.addFollow(a); idle()
        (views(dialog().window!!.decorView).first { it is EditText } as EditText).setText("Late News")
        button(DialogInterface.BUTTON_POSITIVE)
        assertTrue(Ideas.isFollowed(a, "Late News"))
    }

    @Test fun channelPopUpWatchesAndHidesChannelOrGroup() {
        val a = guide()
        // A long press on another channel's cell, then Watch, moves the preview to that channel.
        text(a.window.decorView, "Cartoon Time\n").performLongClick(); idle()
        pick("▶ Watch Kids Three")
        assertEquals(kids, a.preview.target)
        text(a.window.decorView, "Evening News\n").performLongClick(); idle()
        pick("🚫 Hide News One")
        // Hiding stores the channel's stream id in Layout.hiddenCh, and the row leaves
        // Repo.guideRows straight away.
        assertTrue("sid-news" in Layout.hiddenCh)
        assertFalse(news in Repo.guideRows)
        val again = restarted(a)
        assertEquals(GuideActivity::class.java.name, again.component!!.className)
        // The restart focuses the row that took the hidden channel's place and keeps the preview.
        assertEquals(Repo.guideRows.first(), Repo.channels[again.getIntExtra("focusIdx", -1)])
        // The preview was on Kids Three from the Watch above, so the restart carries sid-kids.
        assertEquals("sid-kids", again.getStringExtra("startupStreamId"))
        text(a.window.decorView, "The Big Film\n").performLongClick(); idle()
        pick("🚫 Hide group Movies")
        // Hiding a group stores its group name and drops every channel in it, here Film Two.
        assertTrue("Movies" in Layout.hiddenGroups)
        assertFalse(film in Repo.guideRows)
    }

    /**
     * Channel cells are the long-clickable LinearLayouts, in guideRows order, so the row index
     * picks this channel's cell.
     */
    private fun chCell(a: GuideActivity, ch: Channel) = views(a.window.decorView).filter { it is LinearLayout && it.isLongClickable }[Repo.guideRows.indexOf(ch)]
    /**
     * Retro rows are found by their url, yt:retro- followed by the lineup key.
     */
    private fun row(key: String) = Repo.guideRows.first { it.url == "yt:retro-$key" }

    @Test fun titlePlayedFromThePopUpOpensTheOnDemandPlayerThenTheNext() {
        decoders()
        Retro.app = c
        val a = guide()
        val ch = row("sit")
        chCell(a, ch).performLongClick(); idle()
        val eps = Retro.lineup(ch)!!.programmes
        // Retro.now's first value is the index of the segment on now; ep is that segment's item.
        val ep = Retro.lineup(ch)!!.segs[Retro.now(ch)!!.first].item
        pick("▶ Play “${ep.title}”")
        val i = shadowOf(a).nextStartedActivity
        assertEquals(VodPlayerActivity::class.java.name, i.component!!.className)
        // The player is opened with the item's media url as the intent data.
        assertEquals(ep.mediaUrl, i.dataString)
        val vc = Robolectric.buildActivity(VodPlayerActivity::class.java, i).setup()
        undo += { vc.pause().stop().destroy() }
        val vod = vc.get()
        // After ep the player moves to the lineup's next programme, wrapping to the first after
        // the last (index + 1 mod size). The activity finishes after that title.
        waitFor("the next title") { vod.sp.exo.currentMediaItem?.localConfiguration?.uri.toString() == eps[(eps.indexOf(ep) + 1) % eps.size].mediaUrl }
        waitFor("closes after it") { vod.isFinishing }
    }

    @Test fun everyBuiltInRetroChannelShowsItsProgrammesAndPlaysTheItemOnNowInTheChosenOrder() {
        Retro.app = c
        val a = guide()
        val sit = row("sit")
        val built = Retro.lineup(sit)!!.programmes
        chCell(a, sit).performLongClick(); idle()
        // Newest first reverses the built order. It is taken asynchronously, hence the wait; the
        // undo clears the orders and reloads the local retro data.
        pick("🔀 Episode order"); pick("Newest first")
        undo += { Ideas.orders = emptyMap(); Retro.loadLocal() }
        waitFor("the order taken") { Retro.lineup(sit)!!.programmes == built.reversed() }
        val retro = Repo.guideRows.filter { ch -> Retro.channels.any { it.url == ch.url } }
        // The built-in retro lineups account for 37 rows of the guide.
        assertEquals(37, retro.size)
        for (ch in retro) {
            val lu = Retro.lineup(ch)!!
            val titles = lu.programmes.map { it.title }
            val shown = Repo.programmesFor(ch).map { it.title }
            assertTrue(ch.name, shown.isNotEmpty() && shown.all { it in titles })
            // Neighbouring titles in the guide follow the lineup cyclically: with titles [A, B,
            // C], C is followed by A.
            shown.zipWithNext().forEach { (x, y) -> assertEquals(ch.name, titles[(titles.indexOf(x) + 1) % titles.size], y) }
            // What the schedule puts on now: the segment at the loop's position, and how far into its item.
            fun at(t: Long) = Math.floorMod(t - Retro.ANCHOR, lu.loopMs).let { p ->
                val i = lu.segs.indexOfLast { it.startMs <= p }; i to lu.segs[i].from + ((p - lu.segs[i].startMs) / 1000).toInt() }
            // The position is computed both before and after the click, and either is accepted,
            // since the clock may cross into a new second in between. Example of at: loopMs 3 600
            // 000 and t − ANCHOR = 7 500 000 give p = 300 000; with segments starting at 0 and 240
            // 000, i = 1 and the start is that segment's from + 60.
            val t1 = System.currentTimeMillis()
            chCell(a, ch).performClick(); idle(100)
            val yt = a.preview.yt
            assertTrue(ch.name, (yt.rIdx to yt.startSec) in setOf(at(t1), at(System.currentTimeMillis())))
            val page = shadowOf(yt.web!!).lastLoadDataWithBaseURL.data
            // The loaded page carries the segment item's media url as its src and the start second
            // in "S=…,".
            assertTrue(ch.name, "src=\"${lu.segs[yt.rIdx].item.mediaUrl}\"" in page && "S=${yt.startSec}," in page)
        }
        // An item with no media link is skipped: the lineup goes on to the next one.
        val ok = built[0]
        val bare = ok.copy(id = "bare", file = null)
        val was = Retro.userLineups
        Retro.userLineups = mapOf("bare" to RetroLineup("bare", "Bare", null, listOf(bare, ok),
            listOf(RetroSeg(bare, 0, 60, false, 0, 0L), RetroSeg(ok, 0, 60, false, 1, 60_000L))))
        // Restores the lineups that were there before this test replaced them.
        undo += { Retro.userLineups = was }
        val yt = a.preview.yt
        yt.play(Channel("Bare", "yt:retro-bare", null, "Retro", null, "retro-bare")); yt.loadSeg(0, 0)
        // Asking for segment 0 ends on segment 1, the first one whose item has a link.
        assertEquals(1, yt.rIdx)
        assertTrue("src=\"${ok.mediaUrl}\"" in shadowOf(yt.web!!).lastLoadDataWithBaseURL.data)
    }

    @Test fun episodeAddedToANewListFromThePopUpBecomesItsChannel() {
        Retro.app = c
        val a = guide()
        val ch = row("sit")
        chCell(a, ch).performLongClick(); idle()
        val ep = Retro.lineup(ch)!!.segs[Retro.now(ch)!!.first].item
        pick("➕ Add “${ep.title}”"); pick("➕ New list…")
        // The undo clears the saved lists so the new list row does not carry into other tests.
        undo += { Ideas.saveLists(c, emptyMap()); idle() }
        (views(dialog().window!!.decorView).first { it is EditText } as EditText).setText("Faves")
        button(DialogInterface.BUTTON_POSITIVE)
        // The new list shows up as exactly one guide row, named with the 📋 prefix, whose only
        // programme is the added episode.
        val list = Repo.guideRows.single { it.name == "📋 Faves" }
        assertEquals(listOf(ep), Retro.lineup(list)!!.programmes)
    }

    @Test fun guideMenuActions() {
        val a = guide()
        val root = a.window.decorView
        fun menu(item: String) { text(root, "☰ Menu").performClick(); idle(); pick(item) }
        menu("🎨 Show only…"); pick("●  Sports")
        // Show only… sets genreFilter to the chosen entry's index in FILTERS, and the filter label
        // follows it.
        assertEquals("Sports", a.FILTERS[a.genreFilter])
        text(root, "Filter: Sports")

        Filters.keywords["News"] = "bulletin"; Filters.hiddenTypes.add("Sports")
        menu("Reset filters")
        // Reset filters leaves only Adult/XXX hidden, empties the keywords and relaunches the
        // guide with a row to focus.
        assertEquals(setOf("Adult/XXX"), Filters.hiddenTypes)
        assertTrue(Filters.keywords.isEmpty())
        assertTrue(restarted(a).hasExtra("focusIdx"))

        // bookoo_dead holds a failure count per stream id. With 3 for sid-kids and 2 for sid-film,
        // only sid-kids is hidden, and every count is cleared afterwards.
        c.getSharedPreferences("bookoo_dead", 0).edit().putInt("sid-kids", 3).putInt("sid-film", 2).commit()
        menu("Hide channels that keep failing")
        assertEquals(setOf("sid-kids"), Layout.hiddenCh)
        assertTrue(c.getSharedPreferences("bookoo_dead", 0).all.isEmpty())

        Ideas.smartAdd(a, "series", SmartRemind.seriesKey("Late News"), "Late News", "sid-news", "News One")
        // Picking the rule's entry in Smart reminders deletes it, so no rules remain.
        menu("🔔 Smart reminders"); pick("📺 Every")
        assertTrue(SmartRemind.rules(a).isEmpty())

        menu("Back up layout to a file")
        // The toast gives the backup's path after the "Saved: " prefix, and the file holds the
        // hidden stream id.
        val saved = File(toast().removePrefix("Saved: "))
        assertTrue(saved.readText().contains("sid-kids"))
        menu("Reset layout…"); button(DialogInterface.BUTTON_POSITIVE)
        assertTrue(Layout.hiddenCh.isEmpty())
        menu("Restore layout from the file")
        assertEquals("Restored — restarting guide", toast())
        // Restoring brings back the hidden set that the reset cleared.
        assertEquals(setOf("sid-kids"), Layout.hiddenCh)

        a.getSharedPreferences("bookoo", 0).edit().putString("recents", "sid-news").commit()
        Net.load(a).add("sid-news")
        menu("Clear recently watched")
        // Clearing recents empties the list that Net.load returns.
        assertTrue(Net.load(a).isEmpty())

        assertTrue(GuideExtras.crawl != null)
        menu("Bottom crawl on/off")
        // The crawl exists once the guide is open, and the menu item turns it off.
        assertFalse(GuideExtras.crawlOn(a))
    }

    @Test fun searchFindsChannelsAndLiveAndUpcomingProgrammesAndTunes() {
        val a = guide()
        text(a.window.decorView, "🔍 Search").performClick(); idle()
        val box = dialog().window!!.decorView
        val field = views(box).first { it is EditText } as EditText
        field.setText("n")
        // A single letter only asks for more; no search runs.
        assertEquals("Type 2+ letters…", text(box, "Type").text)
        field.setText("news")
        // "news" matches the channel's name and both of its programme titles, giving 3 results.
        assertEquals("3 results", text(box, "3 result").text)
        val hits = views(box).filterIsInstance<android.widget.Button>().map { it.text.toString() }
        // Ranked: the channel, the programme on now, the one coming up.
        assertEquals("News One  ·  News", hits[0])
        assertTrue(hits[1].startsWith("News One  ·  Evening News") && hits[1].endsWith("NOW"))
        assertTrue(hits[2].startsWith("News One  ·  Late News") && !hits[2].endsWith("NOW"))
        // A live hit closes the search and tunes the channel.
        field.setText("cartoon"); text(box, "Kids Three  ·  Cartoon Time").performClick(); idle()
        assertFalse(dialog().isShowing)
        assertEquals(kids, a.preview.target)
        // An upcoming one offers a reminder.
        text(a.window.decorView, "🔍 Search").performClick(); idle()
        val box2 = dialog().window!!.decorView
        (views(box2).first { it is EditText } as EditText).setText("late news")
        text(box2, "News One  ·  Late News").performClick(); idle()
        // An upcoming hit opens a list whose Set reminder stores the same reminder as the grid
        // pop-up.
        pick("⏰ Set reminder")
        assertTrue(Reminders.isSet(a, "Late News", later.start))
    }

    @Test fun crawlShowsHeadlinesAndSaverComesAfterIdleAndGoesOnAKey() {
        // Adds one news source to bookoo_free as JSON with a name and a url. The route answers
        // that url with RSS holding one headline, and the route's remover goes into undo.
        c.getSharedPreferences("bookoo_free", 0).edit().putString("us_news", "[{\"n\":\"Local\",\"u\":\"https://news.example/rss\"}]").commit()
        undo += StandIn.route("news.example/rss") {
            StandIn.Answer(200, "<rss><channel><item><title>Bridge reopens</title></item></channel></rss>", "application/rss+xml")
        }
        val a = guide()
        ctl.windowFocusChanged(true)
        val crawl = GuideExtras.crawl!!
        // The headline arrives through a network fetch, so the wait advances 500 ms per step, and
        // the crawl shows it prefixed with the source's name.
        waitFor("crawl headline", 500) { crawl.text.contains("📰 Local: Bridge reopens") }
        assertNull(GuideExtras.saver)
        // Moving lastTouch 11 minutes back makes the guide count as idle. The next 15 s of looper
        // time let the saver appear with its clock line.
        GuideExtras.lastTouch = System.currentTimeMillis() - 11 * 60_000L
        idle(15_000)
        val saver = GuideExtras.saver!!
        assertEquals(View.VISIBLE, saver.visibility)
        assertTrue(GuideExtras.clock!!.text.contains("press any button"))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        // Any key press hides the saver again.
        assertEquals(View.GONE, saver.visibility)
    }

    @Test fun tipsShowAndNextAdvances() {
        guide()
        // The first tip opens on its own after 3 s of looper time.
        idle(3_000)
        val tip = shadowOf(dialog() as android.app.AlertDialog)
        assertEquals("Tip 1 of 5", tip.title)
        button(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Tip 2 of 5", shadowOf(dialog() as android.app.AlertDialog).title)
        // After Next, bkx_tip in bookoo_free holds 2.
        assertEquals(2, c.getSharedPreferences("bookoo_free", 0).getInt("bkx_tip", 0))
    }

    @Test fun remoteCommandFromAnotherDeviceTunesTheGuide() {
        val p = c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
        ReminderStore.signIn(c, "viewer-" + java.util.UUID.randomUUID(), "secret", true)
        p.edit().putBoolean("rc_on", true).commit()
        // mine is this device's id, restored after each send so that this device reads the
        // command.
        val mine = Social.cid(c)
        Remote.poll(c)                                   // this device's baseline
        val a = guide()
        fun send(kind: String, sid: String) {
            // The command is sent under the id "phone", so it comes from a device other than this
            // one. The test requires send to return null.
            p.edit().putString("so_cid", "phone").commit()
            assertNull(Remote.send(c, kind, sid, ""))
            p.edit().putString("so_cid", mine).commit()
        }
        send("tune", "sid-film")
        waitFor("tuned by the remote", 1_000) { a.preview.target == film }
        // A tune command moves the preview to the named stream's channel and shows a toast naming
        // it.
        assertEquals("📱 Remote: Film Two", toast())
        // "up" goes to the next row, wrapping from the last to the first.
        a.guideOk(Repo.guideRows.last())
        send("up", "")
        waitFor("remote up", 1_000) { a.preview.target == Repo.guideRows.first() }
    }
}
