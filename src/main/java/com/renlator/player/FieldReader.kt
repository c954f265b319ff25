/*
 * Packs seventeen small deferred actions into one Function0: kind picks the branch, and first and
 * second carry that branch's inputs, cast on invoke to the types the branch expects, so a wrong
 * pairing fails with ClassCastException only when the action runs. Fifteen branches return Unit;
 * kind 5 returns the message to show after redeeming a code, or null, and kind 9 returns the label
 * view it built. Branches read and write shared singletons such as Repo, Bkx, Social, ProSources
 * and Pro, and many end by repainting, reloading or finishing the activity passed in.
 */
package com.renlator.player

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import coil.size.Dimension
import java.io.File
import java.util.Locale
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

// kind picks which action runs on the two captured values first and second.
class FieldReader(val first: Any?, val kind: Int, val second: Any?) : Function0<Any?> {
    override fun invoke(): Any? {
        // s collects the kind 5 result message; i is the chunking cursor of kind 5 and must start
        // at 0.
        var s: String? = null
        var i = 0
        when (this.kind) {
            0 -> {
                // The dialog is dismissed before the follow-up action second runs; an unset Ref throws
                // and skips both.
                val element = (this.first as Ref.ObjectRef<*>).element ?: throw UninitializedPropertyAccessException("first")
                (element as AlertDialog).dismiss()
                (this.second as () -> Any?)()
                return Unit
            }

            1 -> {
                // first is the GroupsActivity whose open set and focusKey are changed; draw
                // repaints from them.
                val activity = this.first as GroupsActivity
                val open = activity.open
                val group = this.second as String
                // Toggles group: if removing it fails, it was closed, so it is opened. Focus
                // then returns to that group's header.
                if (!open.remove(group)) {
                    activity.open.add(group)
                }
                // The "g:" prefix marks a group header key, so focus lands on the header of the
                // group just toggled.
                activity.focusKey = "g:" + group
                activity.draw()
                return Unit
            }

            // Offers every existing group plus a trailing New group entry for the PoolEntry
            // second; the tapped index goes to IdeasDialogClicks in mode 1 together with the
            // entry.
            2 -> {
                val activity = this.first as GroupsActivity
                // The appended entry sits at index groupOrder.size, one past the last real group,
                // so the click handler can tell it apart from a group.
                val list = activity.groupOrder + "➕  New group…"
                val builder =
                    android.app.AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                val e: GroupsActivity.PoolEntry =
                    this.second as GroupsActivity.PoolEntry
                // The title uses channelDisplayName of the entry's channel name, not the raw name.
                builder.setTitle("Move “" + channelDisplayName(e.ch.name) + "” to")
                    .setItems(list.toTypedArray<CharSequence>() as Array<CharSequence?>,
                        IdeasDialogClicks(activity, 1, e))
                    .show()
                return Unit
            }

            // Reloads the guide only when the fresh channel list second differs from the rows
            // already shown; a finishing or destroyed GuideActivity is left alone, so a late
            // callback does no work.
            3 -> {
                if (!(this.first as com.renlator.player.GuideActivity).isFinishing && !(this.first as com.renlator.player.GuideActivity).isDestroyed) {
                    val channels = Repo.channels
                    val guideRows = Repo.guideRows as Iterable<Channel>
                    val shownKeys = ArrayList<String>(if (guideRows is Collection<*>) guideRows.size else 10)
                    for (channel in guideRows) {
                        // Rows are compared by Layout.key, so two lists of different Channel
                        // objects with the same keys count as unchanged.
                        shownKeys.add(Layout.key(channel))
                    }
                    val fresh = this.second as Iterable<Channel>
                    val freshKeys = ArrayList<String>(if (fresh is Collection<*>) fresh.size else 10)
                    for (channel in fresh) {
                        freshKeys.add(Layout.key(channel))
                    }
                    // ArrayList equality compares element by element, so the same keys in another
                    // order, or one key more or less, trigger a reload.
                    if (shownKeys != freshKeys) {
                        (this.first as com.renlator.player.GuideActivity).reloadGuide("channels updated")
                    }
                }
                return Unit
            }

            4 -> {
                // first is the OrderActivity whose items list is rebuilt in place from map second.
                val activity = this.first as com.renlator.player.OrderActivity
                activity.items.clear()
                // Items are rebuilt in Bkx.keep order, and keys missing from map second are dropped. A
                // stored group in Bkx.grp wins over the computed group.
                for (key in Bkx.keep) {
                    val channel = (this.second as Map<*, *>)[key] as Channel?
                    if (channel != null) {
                        val items = activity.items
                        var group = Bkx.grp[key]
                        if (group == null) {
                            group = Bkx.groupOf(channel)
                        }
                        // The copy replaces the channel's group; the map's own Channel stays as it
                        // was.
                        items.add(channel.copy(group = group!!))
                    }
                }
                // picked is reset to -1 because an index into the old list no longer points at the
                // same row after the rebuild; paint then redraws.
                activity.picked = -1
                activity.paint()
                return Unit
            }

            // Redeems the gift code in second for the account signed in on context first. Each
            // step that fails sets s to the message to show; on success the method returns s while
            // it is still null.
            5 -> {
                val context = this.first as Context
                val s1 = this.second as String
                val pro = Pro
                if (!Pro.signedIn(context)) {
                    s = "Sign in with your account first."
                } else {
                    // Normalizing: upper-case, then keep letters and digits only, so "bkg-ab12
                    // cd34" becomes "BKGAB12CD34".
                    val s2 = s1.uppercase(Locale.ROOT)
                    val builder = java.lang.StringBuilder()
                    val length = s2.length
                    for (i1 in 0 until length) {
                        val charAt = s2[i1]
                        if (Character.isLetterOrDigit(charAt)) {
                            builder.append(charAt)
                        }
                    }
                    var s3 = builder.toString()
                    // From four characters on, the first three stay as the prefix and the rest is
                    // cut into groups of four: "BKGAB12CD34" becomes "BKG-AB12-CD34"; a last group
                    // may be shorter.
                    if (s3.length >= 4) {
                        val s4 = s3.take(3)
                        val s5 = s3.drop(3)
                        val length1 = s5.length
                        val i1 = length1 / 4
                        // i1 plus one for a partial group is the number of chunks, used only as
                        // the list's starting capacity.
                        val i2 = if (length1 % 4 == 0) 0 else 1
                        val list = ArrayList<String>(i1 + i2)
                        // i advances by 4 each pass; the end index is clamped to length1 so the
                        // last chunk takes whatever is left.
                        while (i >= 0 && i < length1) {
                            val i3 = i + 4
                            val sequence = s5.subSequence(i, if (i3 >= 0 && i3 <= length1) i3 else length1)
                            list.add(sequence.toString())
                            i = i3
                        }
                        s3 = s4 + "-" + list.joinToString("-")
                    }
                    // The length counts the dashes, so at least ten letters or digits are needed:
                    // ten give "BKG-XXXX-XXX", exactly 12; nine give 11 and are rejected.
                    if (s3.length < 12) {
                        s = "That code is too short. It looks like BKG-XXXX-XXXX-XXXX."
                    } else {
                        // Only the hash of the formatted code is used from here on; Net.mine lists
                        // the account's existing records and gives null when they can't be
                        // fetched.
                        val s4 = Net.sha(s3)
                        val list = Net.mine(context)
                        if (list == null) {
                            s = "Your account couldn't be reached. Try again in a moment."
                        } else {
                            // Record ids have the form hash~slot, so any slot of this code already
                            // on the account means it was redeemed here; the message is returned
                            // at once.
                            if (list.any { it.optString("_id").substringBefore('~') == s4 }) {
                                return "This account has already used that code."
                            }
                            // Net.gift is given the hash of s4, not s4 itself; null means no gift
                            // matches.
                            val gift = Net.gift(context, Net.sha(s4))
                            if (gift == null) {
                                s = "That code isn't valid. Check it and try again."
                            } else {
                                // uses is clamped to 1..10 slots, and a missing value means one
                                // slot, so a plain code is tried once and a family code at most
                                // ten times.
                                val coerceIn = gift.optInt("uses", 1).coerceIn(1, 10)
                                if (1 <= coerceIn) {
                                    var i1 = 1
                                    // Tries ids s4~1, s4~2 and so on in turn, each stored as a
                                    // gift of the gift's days in the BktvRedeem collection.
                                    while (true) {
                                        val object1 = JSONObject()
                                            .put("dataCollectionId", "BktvRedeem")
                                            .put(
                                                "dataItem",
                                                JSONObject().put("id", s4 + "~" + i1)
                                                    .put(
                                                        "data",
                                                        JSONObject().put("kind", "gift")
                                                            .put("days", gift.optInt("days"))
                                                    )
                                            )
                                        val dataStatus = pro.dataStatus(context, object1)
                                        // Any 2xx means the slot was written; Net.refresh runs
                                        // before returning so the new state is picked up.
                                        if (200 <= dataStatus && dataStatus < 300) {
                                            Net.refresh(context)
                                            return s
                                        }
                                        // 409 means that slot is taken and the next is tried; any
                                        // other status stops at once with its number in the
                                        // message.
                                        if (dataStatus != 409) {
                                            return "The code couldn't be redeemed (answer " + dataStatus +
                                                "). Try again in a moment."
                                        }
                                        if (i1 == coerceIn) {
                                            break
                                        }
                                        i1++
                                    }
                                }
                                // Reached only after every slot answered 409: with uses 3 the text
                                // reads "All 3 places on that family code are taken."
                                s = if (coerceIn > 1) {
                                    "All " + coerceIn + " places on that family code are taken."
                                } else {
                                    "That code has already been used."
                                }
                            }
                        }
                    }
                }
                return s
            }

            // Saves the lineup's channels as compact JSON together with ProSources.sig; the text
            // is written under a .part name first and renamed to pro_channels.json only after
            // writeText returns, so a write that throws never replaces the previous file.
            6 -> {
                val cache = ProSources.cache
                val context = this.first as Context
                val channels = (this.second as ProLineup).channels
                try {
                    val array = JSONArray()
                    for (channel in channels) {
                        // Keys are single letters (n name, u url, l logo, g group, e epgId, s
                        // streamId, d direct); each null value is stored as an empty string.
                        val obj = JSONObject().put("n", channel.name).put("u", channel.url)
                        var logo = channel.logo
                        var s1 = ""
                        if (logo == null) {
                            logo = ""
                        }
                        val obj1 = obj.put("l", logo).put("g", channel.group)
                        var epgId = channel.epgId
                        if (epgId == null) {
                            epgId = ""
                        }
                        val obj2 = obj1.put("e", epgId)
                        var streamId = channel.streamId
                        if (streamId == null) {
                            streamId = ""
                        }
                        val obj3 = obj2.put("s", streamId)
                        val direct = channel.direct
                        if (direct != null) {
                            s1 = direct
                        }
                        array.put(obj3.put("d", s1))
                    }
                    val file = File(context.filesDir, "pro_channels.json.part")
                    val s1 = JSONObject().put("sig", ProSources.sig(context)).put("channels", array).toString()
                    file.writeText(s1)
                    file.renameTo(File(context.filesDir, "pro_channels.json"))
                } catch (e: Throwable) {
                    Log.w("BooKooPro", "save cache: " + e)
                }
                return Unit
            }

            // Records channel first and its group as Repo.lastPlayed. A GuideActivity second plays
            // it directly through guideOk; any other activity starts GuideActivity with the stream
            // id, the channel's index in Repo.channels (-1 when it is not there) and the
            // launcherGuide and resumePreview flags.
            7 -> {
                val channels = Repo.channels
                val channel = this.first as Channel
                val group = channel.group
                Repo.lastPlayed = Pair(channel, group)
                val activity = this.second as Activity
                if (activity is GuideActivity) {
                    activity.guideOk(channel)
                } else {
                    activity.startActivity(
                        Intent(this.second as Activity, GuideActivity::class.java)
                            .putExtra("startupStreamId", (this.first as Channel).streamId)
                            .putExtra("idx", Repo.channels.indexOf(this.first as Channel))
                            .putExtra("launcherGuide", true).putExtra(
                            "resumePreview",
                            true
                        )
                    )
                }
                return Unit
            }

            8 -> {
                // Each field's current text goes into map second under its key, replacing any earlier
                // value.
                for (pair in this.first as java.util.ArrayList<Pair<String, EditText>>) {
                    val key = pair.first
                    val text = pair.second.text.toString()
                    (this.second as HashMap<String, String>).put(key, text)
                }
                return Unit
            }

            // Builds the progress label and hands it with the LinearLayout second to IdeasUiTask
            // mode 12 on the UI thread, then returns the same label at once, possibly before that
            // task has run.
            9 -> {
                val activity = this.first as com.renlator.player.SetupActivity
                val view = Net.label(activity, "⏳  Building your guide…", 15.0f, -1838339)
                activity.runOnUiThread(IdeasUiTask(
                    this.second as LinearLayout, 12,
                    view
                ))
                return view
            }

            10 -> {
                // Stores the session id to join in Social.joinSid, then finishes the
                // SocialActivity so the screen underneath can pick it up.
                Social.joinSid = (this.first as Social.Msg).sid
                (this.second as SocialActivity).finish()
                return Unit
            }

            11 -> {
                // Kind 11 builds the id as "retro-" plus the first value of the Pair first.
                Social.joinSid = "retro-" + (this.first as Pair<*, *>).first
                (this.second as SocialActivity).finish()
                return Unit
            }

            12 -> {
                val text = this.first as EditText
                val message = text.text.toString()
                // Blank or whitespace-only text is ignored; otherwise the status shows Sending…
                // and SocialSendTask runs on a new thread with the activity, the message and the
                // field.
                if (!message.isBlank()) {
                    val activity = this.second as SocialActivity
                    val status = activity.status
                    status.setText("Sending…")
                    java.lang.Thread(
                        SocialSendTask(
                            activity,
                            message,
                            text
                        )
                    ).start()
                }
                return Unit
            }

            13 -> {
                for (pair in this.first as java.util.ArrayList<Pair<CheckBox, Plugins.Plugin>>) {
                    val box = pair.first
                    val key = pair.second.key
                    // Each box shows whether its plugin key is in set second.
                    box.setChecked((this.second as LinkedHashSet<String>).contains(key))
                }
                return Unit
            }

            14 -> {
                // first is the set of ticked plugins; with none ticked the activity only shows a
                // hint and stays open.
                val empty = (this.first as LinkedHashSet<*>).isEmpty()
                val activity = this.second as SourcesActivity
                if (empty) {
                    activity.say("Tick at least one plugin first.")
                } else {
                    // SetupActivity is started before this activity finishes, so setup opens from
                    // it.
                    activity.startActivity(
                        Intent(
                            activity,
                            com.renlator.player.SetupActivity::class.java
                        )
                    )
                    activity.finish()
                }
                return Unit
            }

            15 -> {
                // The set is emptied before the repaint, so onCreatePaint draws the list second
                // with nothing selected.
                val set = this.first as HashSet<*>
                set.clear()
                VodActivity.onCreatePaint(this.second as ArrayList<*>, set as MutableSet<Any?>)
                return Unit
            }

            else -> {
                val app = Bkx.app
                val activity = this.first as VodActivity
                val set = this.second as HashSet<String>
                activity.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).edit()
                    .putStringSet("bkx_goff", set).apply()
                activity.next(com.renlator.player.SettingsSetupActivity::class.java)
                return Unit
            }
        }
    }
}
