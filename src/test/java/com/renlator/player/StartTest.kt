package com.renlator.player

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandIn

/** The start (launcher → sign-in and plugin pick, or loading screen → guide) and the lineup and guide data it loads, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("bookoo", Context.MODE_PRIVATE)
    private val free = listOf("Renla News", "Renla Movies", "Renla Kids", "Renla Local 4")

    @Before fun freshProcess() {
        StandIn.install()
        // The statics a new process starts with (Robolectric keeps them between tests).
        MainActivity.autoDone = false
        Repo.channels = emptyList(); Repo.all = emptyList(); Repo.guideRows = emptyList(); Repo.epg = emptyMap()
    }

    private fun next(a: Activity): Intent? = shadowOf(a).nextStartedActivity

    @Test fun launcherSendsAFirstRunToSetupAndThenLoadsIntoTheGuideOnTheLastChannel() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val first = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.INTRO_MS))
        assertEquals(SourcesActivity::class.java.name, next(first)!!.component!!.className)

        // As after the wizard: the lineup type Loader records, and the channel watched last.
        MainActivity.autoDone = false
        prefs.edit().putString("type", "free").putString("lastSid", "f-renlanews").commit()
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.INTRO_MS))
        val toLoading = next(main)!!
        assertEquals(LoadingActivity::class.java.name, toLoading.component!!.className)
        val loading = Robolectric.buildActivity(LoadingActivity::class.java, toLoading).setup().get()
        var toGuide: Intent? = null
        assertTrue(until(20) { toGuide = next(loading); toGuide != null })
        assertEquals(GuideActivity::class.java.name, toGuide!!.component!!.className)
        val ctl = Robolectric.buildActivity(GuideActivity::class.java, toGuide).setup()
        val guide = ctl.get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(free.sorted(), guide.guideRows.map { it.name }.filter { it in free }.sorted())
        assertEquals("Renla News", guide.focusedCh?.name)
        ctl.pause().stop().destroy()   // its player and listeners end here, not in later test classes
    }

    @Test fun lineupLoadKeepsTheFreeChannelsAndTheirGuideReachesEachOne() {
        Loader.load(app, false)
        shadowOf(Looper.getMainLooper()).idle()   // the posted Repo.applyLayout
        for (list in listOf(Repo.all, Repo.channels, Repo.guideRows)) assertTrue(list.map { it.name }.containsAll(free))
        assertEquals("Renla Local 4", Repo.guideRows.first().name)   // Locals first
        // The stand-in's XMLTV guide, through the fill thread, GuideData and Loader.publish.
        val chans = Repo.guideRows.filter { it.name in free }
        assertTrue(until(20) { chans.all { Repo.programmesFor(it).isNotEmpty() } })
        val now = System.currentTimeMillis()
        for (ch in chans) assertTrue(ch.name, Repo.programmesFor(ch).any { it.start <= now && now < it.stop })
    }
}
