package com.renlator.player

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.core.app.NotificationCompat

/**
 * Fires a reminder's alarm ([ReminderStore.pi]): takes it off the store, shows it as a notification that
 * opens the guide on its channel, and speaks it where the reminder asks for that.
 */
class ReminderAlarm : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        val id = i.getIntExtra("id", 0)
        val r = ReminderStore.all(c).firstOrNull { it.id == id } ?: return
        ReminderStore.save(c, ReminderStore.all(c).filter { it.id != id })
        val text = "${r.title.trim()} " + (if (r.start < System.currentTimeMillis() - 120_000L) "is on now" else "starts now") + " on ${r.chName}"
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(NotificationChannel("reminders", "Reminders", NotificationManager.IMPORTANCE_HIGH))
        // Opens the loading screen on the reminder's channel, as the home-screen widget does.
        val open = Intent(c, LoadingActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("startupStreamId", r.sid)
        nm.notify(id, NotificationCompat.Builder(c, "reminders").setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle("\u23F0 " + r.title.trim()).setContentText(text).setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setContentIntent(PendingIntent.getActivity(c, id, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .build())
        if (r.speak) speak(c.applicationContext, text)
    }

    /** Speaks [text] once the engine is up, keeping the broadcast alive until it is done. */
    private fun speak(c: Context, text: String) {
        val done = goAsync()
        var tts: TextToSpeech? = null
        val end = { tts?.shutdown(); done?.finish() }
        tts = TextToSpeech(c) { status ->
            val t = tts
            if (status != TextToSpeech.SUCCESS || t == null) { end(); return@TextToSpeech }
            t.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(u: String?) {}
                override fun onDone(u: String?) { end() }
                @Deprecated("Deprecated in Java") override fun onError(u: String?) { end() }
            })
            if (t.speak(text, TextToSpeech.QUEUE_FLUSH, null, "reminder") != TextToSpeech.SUCCESS) end()
        }
    }
}
