/*
 * Runs one home-screen menu choice as a no-argument function: dialogs for channels, profiles,
 * watch stats, backup, account sync, news feeds, ad breaks and lineup sharing, plus sign-out,
 * switching accounts and plain navigation. Work that reaches the account runs on a new Thread and
 * reports back through runOnUiThread, and a kid profile is stopped before backup, sync or the
 * social screen. Kind 6 also builds kind 5 as its Remove all action.
 */
package com.renlator.player

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

// The home screen's menu actions; classId picks which one runs.
class SourcesMenuActions(private val activity: SourcesActivity, val classId: Int) : Lambda<Unit>(0), kotlin.jvm.functions.Function0<kotlin.Unit> { override fun invoke(): Unit { when (classId) { 0 -> {
        // The user's channels, plus an entry for a new one.
        val mixes = UserSources.mixes(activity)
        // A channel with a positive number shows it first, so num 5 named Toons reads "5  Toons";
        // picking the added last item (index mixes.size) opens an empty builder, and any other
        // item opens that mix's actions.
        activity.dialog().setTitle("Channel editor").setItems(
            (mixes.map { "${if (it.num > 0) "${it.num}  " else ""}${it.name}" } + "➕  New channel").toTypedArray()
        ) { _, which ->
            if (which == mixes.size) activity.openBuilderEditor(indexToEdit = null) else activity.mixActions(mixes[which])
        }.show()
    }
1 -> {
        val entries = Profiles.all(activity)
        val current = Profiles.current(activity)
        // Labels are the profiles in order with the current one ticked, then two extra rows; with
        // 3 profiles, index 3 adds one and index 4 removes one.
        val labels = entries.map { profile ->
            (if (profile.id == current.id) "✓  " else "     ") +
                profile.name + (if (profile.kid) "  (kids)" else "")
        } + "➕  Add a profile" + "🗑  Remove a profile"
        activity.dialog().setTitle("Who's watching?").setItems(
            labels.toTypedArray()) { _, which ->
            when {
                // Picking the profile already in use does nothing.
                which < entries.size -> if (entries[which].id != current.id)
                    Profiles.switchTo(activity, entries[which].id)
                which == entries.size -> activity.askProfileAdd()
                else -> activity.askProfileRemove()
            }
        }.show()
    }
2 -> {
        val builder = activity.dialog().setTitle("My watch stats")
        WatchStats.flush(activity)
        // Stats are one JSON object stored in "bookoo_free" under Pro.key(activity); text that
        // fails to parse becomes an empty object and so leads to the nothing-watched message.
        val stats = try {
            JSONObject(activity.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
                .getString(Pro.key(activity), "{}"))
        } catch (e: Throwable) {
            JSONObject()
        }
        val channels = stats.optJSONObject("ch")
        val message = if (channels == null) {
            "Nothing watched yet on this profile. Watch a channel for a bit and come back."
        } else {
            // Seconds watched per channel, most watched first.
            val watched = channels.keys().asSequence()
                .map { it to channels.optLong(it) }
                .sortedByDescending { it.second }
                .toList()
            // Seconds per day, keyed yyyy-MM-dd; the week is the last seven keys.
            val days = stats.optJSONObject("day")
            var week = 0L
            val dayKeys = days?.keys()
            if (days != null && dayKeys != null) {
                // yyyy-MM-dd keys sort by date as plain strings, so takeLast(7) sums the seven
                // latest days that have entries, which need not be the past seven calendar days.
                for (day in dayKeys.asSequence().toList().sorted().takeLast(7)) week += days.optLong(day)
            }
            val name = Profiles.current(activity).name
            val since = stats.optString("from")
            val total = watched.sumOf { it.second }
            // Today is looked up by the device's current date in the same format; a missing day or
            // a missing day object gives 0.
            val today = days?.optLong(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())) ?: 0L
            // The top ten lines use hours only from 3600 seconds up: 5400 s reads "1 h 30 min",
            // 600 s reads "10 min" and 59 s reads "0 min".
            val top = watched.take(10).mapIndexed { i, (channel, secs) ->
                val time = if (secs >= 3600L) "${secs / 3600} h ${secs % 3600 / 60} min" else "${secs / 60} min"
                "${i + 1}. $channel  •  $time"
            }
            "Profile: $name\nSince $since\n\nTotal watched: ${Pro.hm(total)}\nToday: ${Pro.hm(today)}" +
                "\nLast 7 days: ${Pro.hm(week)}\nChannels watched: ${watched.size}\n\nMost watched:\n" +
                top.joinToString("\n")
        }
        builder.setMessage(message)
            .setPositiveButton("OK", null)
            .setNeutralButton("Clear") { _, _ ->
                ReminderStore.clearCurrent(activity)
                activity.say("Watch stats cleared on this profile.")
            }.show()
    }
3 -> {
        // Kid profiles get only a message; otherwise the picked row index, 0 to 3, goes to
        // backupAction.
        if (Profiles.kidNow) activity.say("Switch to a grown-up profile first.")
        else activity.dialog().setTitle("Backup and restore").setItems(
            arrayOf(
                "Make a backup",
                "Make a backup that includes my server sign-ins",
                "Restore from a code",
                "Restore from the backup file on this device")) { _, which ->
            activity.backupAction(which)
        }.show()
    }
4 -> {
        if (Profiles.kidNow) activity.say("Switch to a grown-up profile first.")
        else {
        val cx = activity.applicationContext
        // Automatic sync counts as on while cl_on has never been written; the third row's label is
        // fixed when the dialog opens, and picking that row flips the stored value.
        val auto = activity.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).getBoolean("cl_on", true)
        activity.dialog().setTitle("Account sync").setItems(
            arrayOf(
                "Save to my account now",
                "Restore from my account",
                "Automatic sync: ${if (auto) "On" else "Off"}")) { _, which ->
            when (which) {
                0 -> { activity.say("Saving...")
                    // The push runs off the main thread; its result is shown when it ends.
                    Thread { activity.runOnUiThread(AccountTaskResult(activity, Cloud.push(cx), 1)) }.start() }
                // Restore asks first because it replaces the TV's lineup, profiles and settings;
                // the pull then runs on its own thread and AccountTaskResult kind 2 shows its
                // result.
                1 -> AlertDialog.Builder(activity)
                    .setTitle("Restore from your account?")
                    .setMessage("This replaces the lineup, profiles and settings stored on this " +
                        "TV with " + "whatever is in your account.")
                    .setPositiveButton("Restore") { _, _ ->
                        activity.say("Restoring...")
                        Thread { activity.runOnUiThread(AccountTaskResult(activity, Cloud.pull(cx), 2)) }.start()
                    }.setNegativeButton("Cancel", null).show()
                else -> activity.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).edit()
                    .putBoolean("cl_on", !auto).apply()
            }
        }.show()
    }
    }
5 -> {
        // Drops every news feed.
        activity.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).edit().remove("us_news").apply()
    }
6 -> {
        // RSS headline row editor.
        val existing = UserSources.pairs(activity, "us_news")
        val add: (String, String) -> String? = { name, url -> UserSources.addNews(activity, name, url) }
        // Existing feed names are listed only when there are some; IdeasPickClicks gets the add
        // function and both fields for the Add button, and Remove all runs kind 5.
        val removeAll = SourcesMenuActions(activity, 5)
        val box = Net.vbox(activity)
        box.setPadding(Net.dp(activity, 20), Net.dp(activity, 10),
            Net.dp(activity, 20), Net.dp(activity, 4))
        if (existing.isNotEmpty())
            Net.add(box, Net.label(activity, "Added: ${existing.joinToString { it.first }}",
                13f, 0xFFE3F2FD.toInt()), 4)
        val nameBox = Net.field(activity, "Channel name", password = false); Net.add(box, nameBox, 6)
        val rssBox = Net.field(activity, "News feed (RSS) link", password = false); Net.add(box, rssBox, 6)
        activity.dialog().setTitle("News headlines").setView(box).setPositiveButton("Add", IdeasPickClicks(add, nameBox, rssBox, activity))
            .setNeutralButton("Remove all") { _, _ -> removeAll() }
            .setNegativeButton("Cancel", null).show()
    }
7 -> activity.go()
8 -> Net.offer(activity)
9 -> { // Sign out: save to the account while still signed in, then back to guest mode and reload this screen
        val cx = activity.applicationContext
        // The push comes first, while the account keys are still stored; only then is acct_mode
        // set to guest and acct_name, acct_refresh, acct_pro, pk_until and pk_trial removed.
        Thread { Cloud.push(cx)
        activity.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).edit()
            .putString("acct_mode", "guest").remove("acct_name").remove("acct_refresh")
            .remove("acct_pro").remove("pk_until").remove("pk_trial").apply()
        // AccountTaskResult kind 0 with a null message finishes the sign-out on the UI thread.
        activity.runOnUiThread(AccountTaskResult(activity, null, 0)) }.start()
    }
// Any non-empty acct_mode goes straight on; an unset or empty one is first stored as guest with
// the account keys removed, and then go runs the same way.
10 -> { if ((activity.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).getString("acct_mode", "")
                ?: "").length > 0) {
                activity.go()
            } else {
                // No account choice yet: store guest mode.
                activity.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).edit()
                    .putString("acct_mode", "guest")
                    .remove("acct_name").remove("acct_refresh").remove("acct_pro")
                    .remove("pk_until").remove("pk_trial").apply()
                activity.go()
            }
    }
11 -> { // Switch accounts: save to the account, sign out and reopen this screen
        val cx = activity.applicationContext
        // Same order as sign-out, but instead of AccountTaskResult a fresh SourcesActivity is
        // started and this one is finished.
        Thread { Cloud.push(cx)
        activity.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).edit()
            .putString("acct_mode", "guest").remove("acct_name").remove("acct_refresh")
            .remove("acct_pro").remove("pk_until").remove("pk_trial").apply()
        activity.runOnUiThread { activity.startActivity(Intent(activity, SourcesActivity::class.java))
        activity.finish() } }.start()
    }
12 -> { activity.finish() }
13 -> {
        // Own commercials or bumpers from an archive.org collection.
        val wrap = Net.vbox(activity)
        wrap.setPadding(Net.dp(activity, 20), Net.dp(activity, 10), Net.dp(activity, 20), Net.dp(activity, 4))
        val inUse = UserSources.adsName(activity)
        Net.add(wrap, Net.label(activity, "Plays your own commercials or bumpers every 20 minutes on the channels made from your sources. Paste an archive.org collection of short clips (10 seconds to 5 minutes each)." +
            (if (inUse.isNotEmpty()) "\n\nIn use: $inUse" else ""), 13f, 0xFFE3F2FD.toInt()), 4)
        val adIn = Net.field(activity, "archive.org collection link", password = false)
        Net.add(wrap, adIn, 6)
        // The same non-empty adsName check that adds the pack in use to the label turns Cancel
        // into Remove, which clears AdBreaks and refreshes the header.
        activity.dialog().setTitle("Ad-break pack").setView(wrap).setPositiveButton("Use this") { _, _ ->
            activity.useAdPack(adIn.text.toString())
        }.setNegativeButton(if (inUse.isNotEmpty()) "Remove" else "Cancel") { _, _ ->
            if (inUse.isNotEmpty()) {
                AdBreaks.clear(activity); activity.refreshHeader(); activity.say("Ad breaks are off")
            }
        }.show()
    }
14 -> {
        // The lineup as a shareable code, without sign-ins or home-network addresses.
        val wrap = Net.vbox(activity)
        wrap.setPadding(Net.dp(activity, 20), Net.dp(activity, 10),
            Net.dp(activity, 20), Net.dp(activity, 4))
        Net.add(wrap, Net.label(activity, "Your code holds your custom YouTube, podcast, radio, Archive and ad-pack lists. It has no sign-ins " +
            "and no addresses from your home network. Long-press it to copy.",
            13f, 0xFFE3F2FD.toInt()), 4)
        // The field is prefilled with this lineup's share code and made selectable; the second
        // field is handed to importLineupCode when Import is pressed.
        val code = Net.field(activity, "Your code", UserSources.shareCode(activity), false)
        code.setTextIsSelectable(true); Net.add(wrap, code, 6)
        val pasted = Net.field(activity, "Paste a friend's code here", password = false); Net.add(wrap, pasted, 6)
        activity.dialog().setTitle("Share my lineup").setView(wrap).setPositiveButton("Import pasted code") { _, _ ->
            importLineupCode(activity, pasted)
        }.setNegativeButton("Close", null).show()
    }
// Kind 15 does the same as kind 8.
15 -> Net.offer(activity)
16 -> {
        // Kid profiles get a message instead of the social screen; every classId above 16 opens
        // Net.remoteDialog.
        if (Profiles.kidNow) activity.say("Switch to a grown-up profile first.")
        else activity.startActivity(Intent(activity, SocialActivity::class.java))
    }
else -> Net.remoteDialog(activity) } } }
