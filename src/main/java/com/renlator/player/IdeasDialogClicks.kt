/*
 * Runs one click listener for many dialogs. The onClick method branches on kind, casts first and
 * second to the types that branch expects, and reads i as the tapped row or button index. Some
 * branches act at once, such as saving lists, moving items or editing preferences. Others start
 * work on a new Thread, or open a follow-up dialog whose own listener carries the flow on:
 * IdeasMenuClicks, SocialDialogClicks, or a second IdeasDialogClicks, as kind 7 does with kind 8.
 */
package com.renlator.player

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import java.util.concurrent.CountDownLatch
import kotlin.random.Random

// Alphabet for generated share ids and party codes.
private const val CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

/** Dialog click handlers; [kind] selects which handler runs with [first] and [second]. */
class IdeasDialogClicks(
    @JvmField val first: Any?,
    @JvmField val kind: Int,
    @JvmField val second: Any?
) : DialogInterface.OnClickListener {

    @Suppress("UNCHECKED_CAST")
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        // Each branch casts first and second in its own way, so a kind paired with values in the
        // wrong order throws ClassCastException here, not when the listener is built.
        when (kind) {
            0 -> {
                val play = first as (Channel) -> Unit
                play(second as Channel)
            }
            1 -> {
                val activity = first as GroupsActivity
                val e = second as GroupsActivity.PoolEntry
                // Indexes 0 until groupOrder.size are existing groups, and any higher index is the
                // "new group" row.
                if (i < activity.groupOrder.size) {
                    val newGroup = activity.groupOrder[i]
                    e.group = newGroup
                    e.keep = true
                    // The target group is marked kept and opened before draw(), so the redraw
                    // shows it expanded with the moved entry focused.
                    activity.groupKeep[newGroup] = true
                    activity.focusKey = e.key
                    activity.open.add(e.group)
                    activity.draw()
                    return
                }
                val nameField = Net.field(activity, "Group name", "", false)
                val linearLayout = Net.vbox(activity)
                linearLayout.setPadding(Net.dp(activity, 20), Net.dp(activity, 10), Net.dp(activity, 20), Net.dp(activity, 4))
                Net.add(linearLayout, nameField, 6)
                AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("New group")
                    .setView(linearLayout)
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Make it", IdeasMenuClicks(nameField, activity, e, 2))
                    .show()
            }
            2 -> {
                val a = first as Activity
                val code = second as String
                // Index 1 deletes the list and returns; any other index shares it.
                if (i == 1) {
                    Ideas.saveLists(a, Ideas.lists - code)
                    return
                }
                // Six characters are drawn independently from the 36-character alphabet, giving
                // 36^6 (about 2.18 billion) possible ids.
                val shareId = (1..6).map { CODE_CHARS.random(Random.Default) }.joinToString("")
                // Sharing and loading run on a new thread, off the dialog's thread.
                Thread(ListShareAndLoadJobs(shareId, code, a, 13)).start()
            }
            3 -> {
                val num = first as EditText
                val activity = second as OrderActivity
                // Non-numeric input gives null, and then nothing moves.
                val intOrNull = num.text.toString().toIntOrNull()
                if (intOrNull != null) {
                    // The typed position is 1-based, and move takes an offset from picked. For
                    // example, picked 2 and typed 5 gives move(5 - 1 - 2) = move(2).
                    activity.move(intOrNull - 1 - activity.picked)
                }
            }
            4 -> {
                val settingsSetupActivity = first as SettingsSetupActivity
                val nameField = second as EditText
                val entered = nameField.text.toString()
                // A blank name falls back to "Kids", and true is passed as the third argument.
                // Profiles.add returns an error message or null, and null selects the success
                // text.
                val result = Profiles.add(settingsSetupActivity, if (entered.isBlank()) "Kids" else entered, true)
                settingsSetupActivity.toast2(result ?: "Made. Only Kids & Family channels show in it.")
            }
            // The callback runs before countDown(), so a thread waiting on the latch resumes only
            // after the callback has returned.
            5 -> {
                (first as () -> Unit)()
                (second as CountDownLatch).countDown()
            }
            6 -> {
                val activity = first as SocialActivity
                val name = second as String
                // Index 0 starts a party, 1 joins by code, 2 enters party name, 3 brings the party
                // to this channel, and any other index leaves.
                when (i) {
                    0 -> {
                        // A party code is five characters from the same alphabet.
                        val newParty = (1..5).map { CODE_CHARS.random(Random.Default) }.joinToString("")
                        Social.setParty(activity, newParty)
                        // Rooms are named "party-" plus the code, the same prefix that indexes 2
                        // and 3 build from name.
                        activity.room = "party-$newParty"
                        activity.paint()
                        activity.dialog().setTitle("Party code: $newParty")
                            .setMessage("Give this code to your friends. They open Chat and parties, press Party, then Join a party with a code.\n\nEveryone on the same channel sees the same thing at the same time, so use Bring everyone to my channel to line people up.")
                            .setPositiveButton("OK", null)
                            .show()
                    }
                    1 -> {
                        val linearLayout = Net.vbox(activity)
                        linearLayout.setPadding(Net.dp(activity, 20), Net.dp(activity, 10), Net.dp(activity, 20), Net.dp(activity, 4))
                        val codeField = Net.field(activity, "Party code", "", false)
                        Net.add(linearLayout, codeField, 6)
                        val builder = activity.dialog().setTitle("Join a party").setView(linearLayout)
                        builder.setNegativeButton("Cancel", null)
                        builder.setPositiveButton("Join", SocialDialogClicks(codeField, activity, 0))
                        builder.show()
                    }
                    2 -> {
                        activity.room = "party-$name"
                        activity.paint()
                        Thread(SocialReloadTask(activity, 6)).start()
                    }
                    3 -> {
                        // A blank nowSid means no channel is playing here, so there is nothing to
                        // tune the party to.
                        if (Social.nowSid.isBlank()) {
                            activity.status.text = "Watch a channel first, then come back and press this."
                        } else {
                            activity.status.text = "Telling the party\u2026"
                            Thread(SocialTuneTask(activity, "party-$name", 0)).start()
                        }
                    }
                    else -> {
                        // An empty party clears it, and the room falls back to "general".
                        Social.setParty(activity, "")
                        activity.room = "general"
                        activity.paint()
                        Thread(SocialReloadTask(activity, 1)).start()
                    }
                }
            }
            // An index inside the list picks a shared lineup. Any other index, or a null list, is
            // the "share my lineup" row.
            7 -> {
                val activity = second as SocialActivity
                val list = first as List<Social.Shared>?
                val shared = list?.getOrNull(i)
                if (shared != null) {
                    // The Pro check comes before the confirm dialog, so locked users never see it.
                    if (!Pro.unlocked(activity)) {
                        activity.status.text = "Importing a lineup needs RenlaTor Pro."
                        return
                    }
                    activity.dialog().setTitle("Import \"" + shared.title + "\"?")
                        .setMessage("This replaces your custom YouTube, Archive, podcast and radio lists with the ones in this lineup. Your servers and sign-ins are not touched.")
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Import", IdeasDialogClicks(activity, 8, shared))
                        .show()
                    return
                }
                // Posting a lineup needs sign-in, while importing one only needs Pro.
                if (!Pro.signedIn(activity)) {
                    activity.status.text = "Sign in with your account to share a lineup."
                    return
                }
                val linearLayout = Net.vbox(activity)
                linearLayout.setPadding(Net.dp(activity, 20), Net.dp(activity, 10), Net.dp(activity, 20), Net.dp(activity, 4))
                val titleField = Net.field(activity, "Title for your lineup", "", false)
                Net.add(linearLayout, titleField, 6)
                activity.dialog().setTitle("Share my lineup")
                    .setMessage("Posts your custom YouTube, Archive, podcast and radio lists for everyone to import. No servers, passwords or sign-ins are included.")
                    .setView(linearLayout)
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Post", SocialDialogClicks(titleField, activity, 2))
                    .show()
            }
            8 -> {
                val activity = first as SocialActivity
                val shared = second as Social.Shared
                // shareImport returns an error message or null, and channels refresh only when it
                // returns null.
                val error = UserSources.shareImport(activity, shared.code)
                activity.status.text = error ?: "Imported. Your channels are reloading; they'll be in the Guide shortly."
                if (error == null) {
                    UserSources.refresh(activity)
                }
            }
            9 -> {
                val current = first as String
                val activity = second as SourcesActivity
                // With an empty current value nothing happens. Otherwise the "us_ads" key is
                // removed before the rebuild starts.
                if (current.isNotEmpty()) {
                    activity.getSharedPreferences("bookoo_free", 0).edit().remove("us_ads").apply()
                    activity.work("Removing\u2026", StatelessJobs.rebuildAfterAdsRemoval)
                }
            }
            10 -> {
                val activity = first as SourcesActivity
                val id = (second as UserSources.Mix).id
                // Every saved mix with this id is dropped, not just the first.
                val kept = UserSources.mixes(activity).filter { it.id != id }
                UserSources.mixWrite(activity, kept)
                activity.work("Removing\u2026", SourcesRebuildTask.INSTANCE)
            }
            11 -> {
                (first as () -> Unit)()
                (second as SourcesActivity).work("Removing\u2026", StatelessJobs.rebuildAfterRemoval)
            }
            else -> {
                val activity = first as SourcesActivity
                val appContext = second as Context
                // Index 0 saves to the account on a new thread, 1 restores through work(), and any
                // other index toggles automatic sync.
                if (i == 0) {
                    activity.say("Saving to your account\u2026")
                    Thread(IdeasRunnable(appContext, 13, activity)).start()
                } else if (i == 1) {
                    activity.work("Restoring from your account\u2026", AccountRestoreTask(appContext, 4))
                } else {
                    // A missing "cl_on" reads as true, so the first toggle writes false.
                    val enabled = !activity.getSharedPreferences("bookoo_free", 0).getBoolean("cl_on", true)
                    activity.getSharedPreferences("bookoo_free", 0).edit().putBoolean("cl_on", enabled).apply()
                    activity.say(
                        "Automatic sync is now " + if (activity.getSharedPreferences("bookoo_free", 0).getBoolean("cl_on", true))
                            "on: your setup is saved to your account when you leave the app, and each device opens on the channel you last watched anywhere."
                        else
                            "off."
                    )
                }
            }
        }
    }
}

/** The channel editor builds its delete (kind 10) under this name. */
typealias DeleteChannelListener = IdeasDialogClicks
