package com.renlator.player

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Reminders through the store the chPopup actions call (ChPopupAction needs GuideActivity, which doesn't
 * compile yet), the alarm receiver and the boot receiver from the manifest.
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

    @Test fun reminderOnAProgrammeIsSavedAndItsAlarmScheduled() {
        assertTrue(remind())
        assertTrue(Reminders.isSet(c, "Evening News", start))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(start, alarm.triggerAtMs)
        assertEquals(Reminders.pi(c, Reminders.idFor("Evening News", start), false), alarm.operation)
        // Set once only, and never for a programme that has started.
        assertFalse(remind())
        assertFalse(ReminderStore.add(c, null, "News Five", "Noon News", start - 7_200_000L, start, false))
        assertEquals(1, Reminders.all(c).size)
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
