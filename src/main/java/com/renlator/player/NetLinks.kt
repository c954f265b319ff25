package com.renlator.player

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import android.widget.Toast
import com.renlator.bktvxmobile.R
import org.json.JSONObject

/*
 * Net's members that call the account (Pro), the channel remote, the channel store (Repo) and the
 * players. They are extensions of Net, called as Net.x like the others, so that Net.kt builds
 * without these parts.
 */

/** The account line: Pro, a signed-in free account, or a guest. */
fun Net.label(c: Context): String = when {
    Pro.unlocked(c) -> "Pro"
    Pro.signedIn(c) -> "Free plan"
    else -> "Guest"
}

/** The Pro offer: what the app offers for Pro (trial, codes, the account page). It unlocks nothing itself. */
fun Net.offer(a: Activity) {
    val go = listOf<() -> Unit>(
        { PerksOfferAction(a.applicationContext, a).invoke() },
        { PerksOfferAction(a, a.applicationContext).invoke() },
        { a.startActivity(Intent(a, SourcesActivity::class.java).putExtra("open", "pro")) },
    )
    AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
        .setTitle("This needs RenlaTor Pro")
        .setItems(arrayOf("Start the free trial", "Redeem a gift or family code", "Account and Pro options")) { _, i -> go[i]() }
        .setNegativeButton("Not now", null)
        .show()
}

/** The channel remote: drives your other signed-in device (handled by IdeasLambda11). */
fun Net.remoteDialog(a: Activity) {
    AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
        .setTitle("Channel remote")
        .setItems(arrayOf("Send what I'm watching", "Send a channel\u2026", "Channel up", "Channel down",
            if (Remote.listens(a)) "This device obeys the remote: on (turn off)" else "This device obeys the remote: off (turn on)"),
            IdeasLambda11(a, a.applicationContext, a))
        .setNegativeButton("Close", null)
        .show()
}

/** Sends one remote command off the UI thread; the outcome shows as a toast. */
fun Net.remoteDialogGo(a: Activity, c: Context, target: Activity, kind: String, sid: String, name: String) {
    Thread(remoteSendTask(c, kind, sid, name, target, a), "bk-remote").start()
}

// A fresh access token of the signed-in account, or null (guest, or the account can't be reached).
private fun accessToken(c: Context): String? {
    val p = c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
    val rt = p.getString("acct_refresh", null)?.ifBlank { null } ?: return null
    val tk = Pro.token(JSONObject().put("grantType", "refresh_token").put("refreshToken", rt))
    tk.optString("refresh_token").ifEmpty { null }?.let { p.edit().putString("acct_refresh", it).apply() }
    return tk.optString("access_token").ifEmpty { null }
}

/** Reads the account's plan again; true when the account could be reached. */
fun Net.refresh(c: Context): Boolean {
    val at = try { accessToken(c) } catch (e: Exception) { null } ?: return false
    c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).edit().putBoolean("acct_pro", Pro.hasProPlan(at)).apply()
    return true
}

/** This account's own code records (id "<code hash>~<slot>"), or null when it can't be reached. */
fun Net.mine(c: Context): List<JSONObject>? {
    val at = try { accessToken(c) } catch (e: Exception) { null } ?: return null
    val (code, text) = Social.http("https://www.wixapis.com/wix-data/v2/items/query", at,
        JSONObject().put("dataCollectionId", "BktvRedeem").put("query", JSONObject().put("paging", JSONObject().put("limit", 100))))
    return if (code in 200..299) Social.rows(JSONObject(text)) else null
}

/** Offers the shown channels to the home screen and other apps (ChannelsProvider). */
fun Net.publish(c: Context) {
    ChannelsProvider.persist(c)
    c.contentResolver.notifyChange(Uri.parse("content://${ChannelsProvider.AUTHORITY}/channels"), null)
}

/** Plays a library item in the device's video player. */
internal fun Net.play(a: Activity, item: RetroItem) {
    val url = when (item.kind) {
        'y' -> "https://www.youtube.com/watch?v=${item.id}"
        'e' -> item.file
        else -> item.mediaUrl?.replace("{LOCAL}", LocalServer.base(a))?.replace("{OFF}", "0")?.replace("{TICKS}", "0")
            ?.replace("{MS}", "")?.substringBefore("#pbi=")
    }
    if (url == null) { Toast.makeText(a, "This title can't be played here", Toast.LENGTH_SHORT).show(); return }
    try {
        a.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), if (item.kind == 'y' || item.kind == 'e') null else "video/*"))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(a, "No player on this device for \u201c${item.title}\u201d", Toast.LENGTH_SHORT).show()
    }
}

/** The home-screen widget: the last channel and what's on it; a tap opens the app on it. */
fun Net.paint(c: Context, m: AppWidgetManager, ids: IntArray) {
    val sid = c.getSharedPreferences("bookoo", Context.MODE_PRIVATE).getString("lastSid", null)
    val ch = sid?.let { s -> Repo.channels.firstOrNull { it.streamId == s } }
    val now = ch?.let { nowNext(Repo.programmesFor(it)).first }
    val text = when {
        ch == null -> "RenlaTor\nOpen the guide"
        now == null -> "\u25b6 ${channelDisplayName(ch.name)}"
        else -> "\u25b6 ${channelDisplayName(ch.name)}\n${hm.format(now.start)} ${now.title}"
    }
    val open = Intent(c, LoadingActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    if (sid != null) open.putExtra("startupStreamId", sid)
    val pi = PendingIntent.getActivity(c, 0, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    for (id in ids) {
        val v = RemoteViews(c.packageName, R.layout.bk_widget)
        v.setTextViewText(R.id.bk_widget_text, text)
        v.setOnClickPendingIntent(R.id.bk_widget_text, pi)
        m.updateAppWidget(id, v)
    }
}
