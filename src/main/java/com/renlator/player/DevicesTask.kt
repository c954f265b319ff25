/*
 * Builds Runnables for the setup screens: remoteSendTask and signInTask do blocking work off the
 * UI thread and post their results back with runOnUiThread, while pluginFailedTask and totalsTask
 * touch views and dialogs directly, so they must run on the UI thread. pluginFailedTask passes its
 * answer out through shared Ref holders and releases a CountDownLatch on dismiss, so a waiting
 * thread should read choice only after the latch opens. signInTask starts a device-code pin with
 * one service, then sleeps and polls until it gets a result, runs out of tries, or the activity is
 * destroyed, and ends by setting the status text and calling paint.
 */
package com.renlator.player

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.util.Log
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** Sends a remote command off the UI thread and reports the outcome back on [host]. */
fun remoteSendTask(context: Context?, kind: String, sid: String, name: String, host: Activity, a: Activity): Runnable = Runnable {
    val result = try {
        // A null context fails here with an exception, which the catch below turns into toast text
        // like any other failure.
        Remote.send(context!!, kind, sid, name)
    } catch (e: Throwable) {
        // A throwable with no message still produces text, so the toast never falls back to "Sent"
        // after a failure.
        e.message ?: "error"
    }
    // The UI thread comes from host but the toast uses a; a null result from the send reads as
    // success.
    host.runOnUiThread { Toast.makeText(a, result ?: "Sent", Toast.LENGTH_SHORT).show() }
}

/** Asks what to do with a plugin that failed to load; the answer lands in [choice]
 *  (0 = retry, 1 = take it out, 2 = edit) and [latch] is released once the dialog closes. */
fun pluginFailedTask(
    activity: SetupActivity,
    p: Plugins.Plugin,
    message: String,
    tries: Ref.IntRef,
    choice: Ref.IntRef,
    latch: CountDownLatch
): Runnable = Runnable {
    val builder = AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
        .setTitle(p.name + " didn't load")
    val n = tries.element
    // tries counts earlier attempts, so the note adds one: with n = 2 it reads "(tried 3 times)",
    // and there is no note on the first failure.
    val triedNote = if (n > 0) "\n\n(tried ${n + 1} times)" else ""
    val dialog = builder.setMessage(message + triedNote)
        .setPositiveButton("Retry") { _, _ -> choice.element = 0 }
        .setNegativeButton("Take it out") { _, _ -> choice.element = 1 }
    // Edit is hidden only for a "fields" plugin that has no fields.
    if (p.fields.isNotEmpty() || p.kind != "fields") {
        dialog.setNeutralButton("Edit") { _, _ -> choice.element = 2 }
    }
    // Because the dialog can't be cancelled, it closes only through a button, and each button sets
    // choice before the dismiss listener releases the latch.
    dialog.setCancelable(false).show()
        .setOnDismissListener { latch.countDown() }
}

/** Shows the guide build result and a summary box with per-group channel counts. */
fun totalsTask(
    statusLine: TextView,
    guideError: String?,
    epgError: String?,
    activity: SetupActivity,
    ok: List<*>,
    out: List<*>
): Runnable = Runnable {
    // The build counts as clean only when both errors are null; otherwise every present message is
    // joined with "; ".
    statusLine.text = if (guideError == null && epgError == null) "\u2713  Guide built"
        else "\u26a0  Guide built with problems: " + listOfNotNull(guideError, epgError).joinToString("; ")
    statusLine.setTextColor(if (guideError == null && epgError == null) -8271996 else -13184)
    val channels = Repo.channels
    // Negating the count sorts groups largest first, so take(12) below shows the twelve biggest
    // groups.
    val perGroup = channels.groupBy { it.group }.mapValues { it.value.size }.entries.sortedBy { -it.value }
    val box = Net.vbox(activity)
    box.setPadding(Net.dp(activity, 16), Net.dp(activity, 14), Net.dp(activity, 16), Net.dp(activity, 14))
    box.background = Net.round(activity, -15459804, Net.ACCENT, 14, 1)
    Net.add(activity.root, box, 14)
    Net.add(box, Net.label(activity, "Totals", 20.0f, -1), 0)
    Net.add(
        box,
        Net.label(
            activity,
            "Plugins loaded: " + ok.size +
                (if (out.isNotEmpty()) "     Taken out: " + out.size + " (" + out.joinToString() + ")" else ""),
            15.0f,
            -1
        ),
        6
    )
    Net.add(box, Net.label(activity, "Channels in your guide: " + channels.size, 15.0f, -1), 4)
    if (perGroup.isNotEmpty()) {
        Net.add(
            box,
            Net.label(activity, perGroup.take(12).joinToString("   ") { "${it.key} ${it.value}" }, 13.0f, -7102029),
            4
        )
    }
    val row = LinearLayout(activity)
    Net.add(activity.root, row, 14)
    // Redo recreates the activity so setup runs again; Accept moves on to GroupsActivity.
    val redo = Net.button(activity, "Redo") { activity.recreate() }
    row.addView(redo, LinearLayout.LayoutParams(0, -2, 1.0f).apply { marginEnd = Net.dp(activity, 8) })
    val accept = Net.button(activity, "Accept  \u25b8") { activity.next(GroupsActivity::class.java) }
    row.addView(accept, LinearLayout.LayoutParams(0, -2, 1.0f).apply { marginEnd = Net.dp(activity, 8) })
    // Posting the focus request waits until the button is attached and laid out.
    accept.post { accept.requestFocus() }
}

/** Device-code sign-in for Plex or Twitch: starts a pin, shows the code, then polls every
 *  4 seconds (at most 100 times) until the account is linked. */
fun signInTask(
    p: Plugins.Plugin,
    context: Context?,
    activity: SetupActivity,
    clientId: String?,
    status: TextView,
    paint: () -> Unit
): Runnable = Runnable {
    val kind = p.kind
    // Any non-ok response or exception leaves plexPin null, and code then reports that sign-in
    // could not start.
    val plexPin: UserSources.PlexPin? = if (kind == "plex") {
        val ctx = context!!
        try {
            val r = UserSources.req("POST", "https://plex.tv/api/v2/pins?strong=false", UserSources.plexHdr(ctx, null))
            if (!r.ok) {
                null
            } else {
                val o = JSONObject(r.cache)
                // The id is read with get().toString() so it becomes a string whether the JSON
                // holds a number or text.
                val pinId = o.get("id").toString()
                val pinCode = o.getString("code")
                UserSources.PlexPin(pinId, pinCode)
            }
        } catch (e: Throwable) {
            Log.w("BooKooSrc", "plex pin: " + e.message)
            null
        }
    } else {
        null
    }
    val twitchPin: UserSources.PlexPin? = if (kind == "twitch") {
        // The client id is saved before the request, so it is kept even if starting the device
        // flow fails.
        activity.getSharedPreferences("bookoo_free", 0).edit().putString("us_twitch_cid", clientId).apply()
        context!!
        val cid = clientId!!
        try {
            val r = UserSources.req(
                "POST", "https://id.twitch.tv/oauth2/device", UserSources.FORM,
                UserSources.form("client_id" to cid.trim(), "scopes" to "user:read:follows")
            )
            if (r.ok) {
                val o = JSONObject(r.cache)
                val deviceCode = o.getString("device_code")
                val userCode = o.getString("user_code")
                val uri = o.optString("verification_uri")
                // The Twitch device_code goes into the pin's id slot and user_code into code; a
                // blank verification_uri falls back to the fixed activate address.
                UserSources.PlexPin(deviceCode, userCode, if (uri.isBlank()) "https://www.twitch.tv/activate" else uri)
            } else {
                null
            }
        } catch (e: Throwable) {
            Log.w("BooKooSrc", "twitch start: " + e.message)
            null
        }
    } else {
        null
    }
    // kind selects at most one branch, so at most one pin is set; a null code skips polling
    // entirely.
    val code = plexPin?.code ?: twitchPin?.code
    activity.runOnUiThread {
        status.text = when {
            code == null -> "Couldn't start sign-in"
            plexPin != null -> "Go to plex.tv/link and enter  $code"
            else -> "Go to twitch.tv/activate and enter  $code"
        }
    }
    if (code != null) {
        // null = still waiting, "" = signed in, anything else = message to show
        var result: String? = null
        var tries = 0
        while (result == null) {
            // The check runs before tries is incremented, so the loop polls at most 100 times,
            // about 400 seconds at 4 seconds each; breaking early leaves result null, which
            // reports a timeout.
            if (tries++ >= 100 || activity.isDestroyed) break
            try {
                // An interrupt is ignored and the poll still goes ahead.
                Thread.sleep(4000L)
            } catch (e: Throwable) {
            }
            result = if (plexPin != null) {
                val ctx = context!!
                try {
                    val r = UserSources.req("GET", "https://plex.tv/api/v2/pins/" + plexPin.id, UserSources.plexHdr(ctx, null))
                    var token: String? = if (r.ok) JSONObject(r.cache).optString("authToken") else null
                    // optString yields "" for a missing key and "null" for a JSON null; both mean
                    // the pin is not yet linked, so polling continues.
                    if (token != null && (token.isBlank() || token == "null")) token = null
                    // Whatever plexPickServer returns becomes the result, so a null from it keeps
                    // the loop waiting.
                    if (token == null) null else UserSources.plexPickServer(ctx, token)
                } catch (e: Throwable) {
                    null
                }
            } else {
                val ctx = context!!
                val cid = clientId!!
                val pin = twitchPin!!
                try {
                    val r = UserSources.req(
                        "POST", "https://id.twitch.tv/oauth2/token", UserSources.FORM,
                        UserSources.form(
                            "client_id" to cid.trim(),
                            "scopes" to "user:read:follows",
                            "device_code" to pin.id!!,
                            "grant_type" to "urn:ietf:params:oauth:grant-type:device_code"
                        )
                    )
                    // Under the device-code grant the token endpoint answers with an error until
                    // the user approves, so a non-ok reply just means keep polling.
                    if (!r.ok) {
                        null
                    } else {
                        val o = JSONObject(r.cache)
                        // getString throws if the key is missing, and the catch turns that into
                        // another round of polling.
                        val accessToken = o.getString("access_token")
                        val u = UserSources.req(
                            "GET", "https://api.twitch.tv/helix/users",
                            mapOf("Client-Id" to cid.trim(), "Authorization" to "Bearer $accessToken")
                        )
                        val user = if (u.ok) JSONObject(u.cache).optJSONArray("data")?.optJSONObject(0) else null
                        // Once a token exists, a missing user ends the loop with a message instead
                        // of polling again.
                        if (user == null) {
                            "Signed in, but Twitch didn't return your account"
                        } else {
                            val editor = ctx.getSharedPreferences("bookoo_free", 0).edit()
                            val saved = JSONObject()
                                .put("cid", cid.trim()).put("at", accessToken)
                                .put("rt", o.optString("refresh_token"))
                                .put("uid", user.optString("id"))
                            // The display name is preferred, with the plain login used when it is
                            // blank.
                            var login = user.optString("display_name")
                            if (login.isBlank()) login = user.optString("login")
                            editor.putString("us_twitch", saved.put("login", login).toString()).apply()
                            ""
                        }
                    }
                } catch (e: Throwable) {
                    null
                }
            }
        }
        activity.runOnUiThread {
            // result stays null only when the loop ran out of tries or the activity was destroyed.
            status.text = when (result) {
                null -> "Sign-in timed out"
                "" -> "\u2713  Signed in"
                else -> result
            }
            // paint runs after the status update, on the UI thread, whatever the outcome.
            paint()
        }
    }
}
