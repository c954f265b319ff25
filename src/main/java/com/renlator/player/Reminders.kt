package com.renlator.player

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.core.app.AlarmManagerCompat
import org.json.JSONArray
import org.json.JSONObject

/** The callers' other names for the one reminder store. */
typealias Reminders = ReminderStore
typealias Remind = ReminderStore

/**
 * Program reminders: kept in the "bookoo" preferences ("reminders"), each armed as an alarm whose
 * PendingIntent fires [ReminderAlarm]. Under this name the callers also reach the account's cloud calls
 * and the profile's watch stats (data, signIn, push, flush, clearCurrent).
 */
object ReminderStore {

    /**
     * As a data class, two reminders with equal fields compare equal.
     */
    data class Rem(val id: Int, val sid: String?, val chName: String,
                   val title: String, val start: Long, val stop: Long, val speak: Boolean = false)

    private fun prefs(c: Context) = c.getSharedPreferences("bookoo", Context.MODE_PRIVATE)

    fun idFor(title: String, start: Long): Int = (title.trim() + "|" + start).hashCode()

    fun isSet(c: Context, title: String, start: Long): Boolean = idFor(title, start).let { id -> all(c).any { it.id == id } }

    @Synchronized fun all(c: Context): List<Rem> = try {
        val arr = JSONArray(prefs(c).getString("reminders", "[]") ?: "[]")
        (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            Rem(it.getInt("id"), it.optString("sid").ifEmpty { null }, it.optString("ch"), it.getString("t"),
                it.getLong("s"), it.getLong("e"), it.optBoolean("speak"))
        }
    } catch (_: Throwable) { emptyList() }

    @Synchronized fun save(c: Context, list: List<Rem>) {
        val arr = JSONArray()
        for (r in list) arr.put(JSONObject().put("id", r.id).put("sid", r.sid ?: "").put("ch", r.chName).put("t", r.title)
            .put("s", r.start).put("e", r.stop).put("speak", r.speak))
        prefs(c).edit().putString("reminders", arr.toString()).apply()
    }

    /** The alarm's PendingIntent for reminder [id]; without [create], null when none is armed. */
    fun pi(c: Context, id: Int, create: Boolean): PendingIntent? = PendingIntent.getBroadcast(c.applicationContext, id,
        Intent(c.applicationContext, ReminderAlarm::class.java).putExtra("id", id),
        (if (create) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_NO_CREATE) or PendingIntent.FLAG_IMMUTABLE)

    /** Arms the alarm at the programme's start (at once when it has started). */
    private fun arm(c: Context, r: Rem) {
        val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = pi(c, r.id, true) ?: return
        if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) AlarmManagerCompat.setAndAllowWhileIdle(am, AlarmManager.RTC_WAKEUP, r.start, pi)
        else AlarmManagerCompat.setExactAndAllowWhileIdle(am, AlarmManager.RTC_WAKEUP, r.start, pi)
    }

    /** Saves and arms a reminder; false when it is set already or the programme has started. */
    @Synchronized fun add(c: Context, sid: String?, chName: String, title: String, start: Long, stop: Long, speak: Boolean): Boolean {
        val started = start <= System.currentTimeMillis()
        if (started || isSet(c, title, start)) {
            if (started && c is Activity) Toast.makeText(c, "That has already started.", Toast.LENGTH_SHORT).show()
            return false
        }
        val r = Rem(idFor(title, start), sid, chName, title, start, stop, speak)
        save(c, all(c) + r)
        arm(c, r)
        Log.i("BooKooRemind", "added id=" + r.id)
        if (c is Activity) {
            // The reminder shows as a notification, which Android 13 and later ask the user for.
            if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                c.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7)
            Toast.makeText(c, "\u23F0 Reminder set: " + title.trim(), Toast.LENGTH_SHORT).show()
        }
        return true
    }

    /** Re-arms the saved reminders (after a boot, an update or at start) and drops those that are over. */
    @Synchronized fun restore(c: Context) {
        val now = System.currentTimeMillis()
        val keep = all(c).filter { it.stop > now }
        save(c, keep)
        for (r in keep) arm(c, r)
        Log.i("BooKooRemind", "restored " + keep.size)
    }

    // ---- the account (cloud data, sign-in) and the profile's watch stats ----
    private const val API = "https://www.wixapis.com"

    /** A data-items call ("save", "query", an item id…) made as the signed-in member; null when signed out or refused. */
    fun data(c: Context, op: String, body: JSONObject): JSONObject? = try {
        Pro.access(c)?.let { token ->
            val (code, text) = Social.http("$API/wix-data/v2/items/$op", token, body)
            if (code in 200..299) JSONObject(text) else null
        }
    } catch (_: Exception) { null }

    /** Signs in to the account (or creates it, [create]) and keeps its refresh token; returns the message to show. */
    fun signIn(c: Context, raw: String, pass: String, create: Boolean): String {
        val user = raw.trim()
        val tk = try {
            Pro.token(JSONObject().put("grantType", "password").put("username", user).put("password", pass).put("create", create))
        } catch (_: Exception) {
            return if (create) "That account couldn't be created. Try another username." else "Sign-in failed. Check your username and password."
        }
        val refresh = tk.optString("refresh_token").ifEmpty { return "Sign-in failed. Try again." }
        val pro = runCatching { Pro.hasProPlan(tk.optString("access_token")) }.getOrDefault(false)
        c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).edit().putString("acct_mode", "account")
            .putString("acct_name", user).putString("acct_refresh", refresh).putBoolean("acct_pro", pro).apply()
        Pro.itemId = null
        return "Signed in as $user."
    }

    /** Saves this device's watch stats and channel to the account; returns the message to show. */
    fun push(c: Context): String = Pro.push(c)

    /** Counts the running watch time into the current profile (before a profile switch). */
    fun flush(c: Context) = Pro.flush(c)

    /** Clears the current profile's watch stats, the running stretch included. */
    fun clearCurrent(c: Context) {
        Pro.flush(c)
        c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).edit().remove(Pro.key(c)).apply()
    }
}
