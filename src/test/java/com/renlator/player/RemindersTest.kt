package com.renlator.player

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.StandIn

/**
 * Reminders set from the guide's channel pop-up and by smart rules, the alarm receiver and the boot receiver
 * from the manifest.
 */
@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private val c: Context = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(c.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val start = System.currentTimeMillis() + 3_600_000L

    /** Hands [i] to the receivers the manifest declares for it (Robolectric doesn't register them itself). */
    private fun deliver(i: Intent) = c.packageManager.queryBroadcastReceivers(i, 0).single().activityInfo.name
        .let { (Class.forName(it).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(c, i) }

    private fun remind(speak: Boolean = true) =
        ReminderStore.add(c, "sid-5", "News Five", "Evening News", start, start + 1_800_000L, speak)

    private val h = 3_600_000L
    private val drama = Channel("Drama One", "http://127.0.0.1/d1", null, "TV", "drama1", "sid-d1")

    /** Repo as a lineup load leaves it: the one channel and its guide. */
    private fun guideData(vararg ps: Programme) {
        StandIn.install()
        Repo.channels = listOf(drama); Repo.guideRows = listOf(drama); Repo.matchAll = emptyList()
        Repo.epg = mapOf("drama1" to ps.toList()); Repo.gen.incrementAndGet()
    }

    private fun until(done: () -> Boolean) { repeat(100) { if (done()) return; Thread.sleep(100) }; assertTrue(done()) }

    /** Picks [label] in the latest list dialog (the pop-up and the "more games" offer). */
    private fun pick(label: String) = ShadowDialog.getLatestDialog().let { (it as? AlertDialog)?.listView ?: (it as android.app.AlertDialog).listView }.let { lv ->
        val i = (0 until lv.adapter.count).first { lv.adapter.getItem(it).toString() == label }
        lv.performItemClick(null, i, i.toLong()); shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun reminderFromTheChannelPopupIsSavedAndScheduledAndEveryEpisodeFollows() {
        val t = System.currentTimeMillis() / h * h + h
        val ep = Programme(t, t + h, "Harbor Docs S01E02", null)
        guideData(ep, Programme(t + h, t + 2 * h, "Cooking Hour", null), Programme(t + 2 * h, t + 3 * h, "New: Harbor Docs (HD)", null))
        val guide = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        guide.chPopup(drama, ep); pick("⏰ Remind me")
        assertTrue(Reminders.isSet(c, ep.title, t))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(t, alarm.triggerAtMs)
        assertEquals(Reminders.pi(c, Reminders.idFor(ep.title, t), false), alarm.operation)
        // The offer that follows: every episode, from the guide data.
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        until { Reminders.all(c).size == 2 }
        assertEquals("New: Harbor Docs (HD)", Reminders.all(c).single { it.start == t + 2 * h }.title)
        // The pop-up again: the reminder and its alarm go; never one for a programme that has started.
        guide.chPopup(drama, ep); pick("🔕 Remove reminder")
        assertFalse(Reminders.isSet(c, ep.title, t))
        assertEquals(listOf(t + 2 * h), alarms.scheduledAlarms.map { it.triggerAtMs })
        assertFalse(ReminderStore.add(c, null, "News Five", "Noon News", t - 2 * h, t, false))
    }

    @Test fun everyGameOfATeamAddsTheScoreboardsGamesOnTheChannelAiringThem() {
        val day = 86_400_000L
        val kickoff = System.currentTimeMillis() / day * day + 2 * day + 19 * h   // the stand-in's second NFL game
        val game = Programme(kickoff - h, kickoff + 2 * h, "Ridge Bears at Lake Comets", null)
        guideData(game)
        val guide = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        guide.chPopup(drama, game); pick("⏰ Remind me"); pick("\uD83D\uDD14 Every Lake Comets game")
        // The NBA game no channel airs goes under its league; the NFL game is the one the pop-up set.
        until { Reminders.all(c).size == 2 }
        Thread.sleep(500)
        assertEquals(setOf("Ridge Bears at Lake Comets|Drama One|${kickoff - h}", "Metro Kings vs Lake Comets|NBA|${kickoff - day}"),
            Reminders.all(c).map { "${it.title}|${it.chName}|${it.start}" }.toSet())
        assertEquals(listOf(SmartRemind.Rule("team", "lake comets", "Lake Comets", null, null)), SmartRemind.rules(c))
    }

    @Test fun firingTheAlarmShowsAndSpeaksTheReminder() {
        remind()
        deliver(shadowOf(alarms.scheduledAlarms.single().operation).savedIntent)
        val shown = shadowOf(c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals("Evening News starts now on News Five", shadowOf(shown).contentText)
        assertTrue(Reminders.all(c).isEmpty())                 // done once it has fired
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("Evening News starts now on News Five", tts.lastSpokenText)
    }

    @Test fun bootRestoresTheSavedReminders() {
        remind(false)
        ReminderStore.save(c, Reminders.all(c) + ReminderStore.Rem(1, null, "Old", "Over", start - 9e6.toLong(), start - 8e6.toLong()))
        val id = Reminders.idFor("Evening News", start)
        Reminders.pi(c, id, false)!!.also { (c.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(it); it.cancel() }
        assertTrue(alarms.scheduledAlarms.isEmpty())
        deliver(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(c.packageName))
        assertEquals(start, alarms.scheduledAlarms.single().triggerAtMs)
        assertNotNull(Reminders.pi(c, id, false))
        assertEquals(listOf(id), Reminders.all(c).map { it.id })  // the one that is over is dropped
    }
}
