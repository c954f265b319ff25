package com.renlator.player

import android.app.AlarmManager
import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

// kind 0: toggle the reminder and offer smart reminders, 1: reopen the popup, else: add a reminder
internal class ChPopupAction(
    private val activity: GuideActivity,
    private val channel: Channel,
    private val programme: Programme?,
    private val kind: Int,
) : () -> Unit {

    /**
     * Dispatches on kind each time the action runs, so one instance can be handed out as a plain
     * () -> Unit callback and always performs the same branch.
     */
    override fun invoke() {
        when (kind) {
            0 -> {
                val streamId = channel.streamId
                val channelName = channelDisplayName(channel.name)
                // Kind 0 and the default branch both dereference programme with !!, so only kind 1
                // may be built with a null programme.
                val title = programme!!.title
                val startSec = programme.start
                // added is true only when a reminder was just added; removal yields false, so the
                // smart-reminder offers below follow adding only.
                val added = if (Reminders.isSet(activity, title, startSec)) {
                    // A reminder is identified by its title and start second alone, so this id
                    // matches the one Reminders.isSet just found.
                    val id = Reminders.idFor(title, startSec)
                    // Removal rebuilds the stored list without that id and saves it before
                    // touching any scheduled alarm.
                    val remaining = Reminders.all(activity).filter { it.id != id }
                    Reminders.save(activity, remaining)
                    try {
                        // A non-null result is cancelled with AlarmManager and then cancelled
                        // itself; any exception here is ignored, so the saved list stays updated
                        // and the log and toast below still run.
                        Reminders.pi(activity, id, false)?.let {
                            (activity.getSystemService(
                                Context.ALARM_SERVICE,
                            ) as AlarmManager).cancel(it)
                            it.cancel()
                        }
                    } catch (e: Exception) {
                    }
                    Log.i("BooKooRemind", "removed id=" + id)
                    Toast.makeText(activity, "Reminder removed", Toast.LENGTH_SHORT).show()
                    false
                } else {
                    // The Boolean returned by Reminders.add becomes added and decides whether the
                    // smart-reminder offers appear.
                    Reminders.add(
                        activity, streamId, channelName, title, startSec,
                        programme.stop, true,
                    )
                }
                if (added) {
                    // Catching Throwable keeps any failure while building or showing the offer
                    // dialogs from reaching the caller once the reminder is already set.
                    try {
                        val sid = channel.streamId
                        val chName = channelDisplayName(channel.name)
                        // A title matching SIDES gets only the per-side offer; if sides then comes
                        // back empty, no dialog appears and the series offer is skipped too.
                        if (SmartRemind.SIDES.containsMatchIn(title)) {
                            val sides = SmartRemind.sides(title)
                            if (sides.isNotEmpty()) {
                                AlertDialog.Builder(activity)
                                    .setTitle("Remind me for more games?")
                                    .setItems(
                                        (sides.map { "\uD83D\uDD14 Every " + it + " game" } +
                                            "Just this one").toTypedArray(),
                                        dlg@{ _ , idx ->
                                            if (idx >= sides.size) return@dlg
                                            // The last item is "Just this one", so with two sides
                                            // the indices are 0 and 1 for sides and 2 for that
                                            // item, which the check above turns into a no-op.
                                            Ideas.smartAdd(activity, "side", sides[idx])
                                        },
                                    )
                                    .show()
                            }
                        } else {
                            val key = SmartRemind.seriesKey(title)
                            // The series offer needs a key of at least three characters and no
                            // existing series rule with the same key, so a repeat add does not ask
                            // again.
                            if (key.length >= 3 &&
                                SmartRemind.rules(activity).none { it.kind == "series" && it.key == key }
                            ) {
                                AlertDialog.Builder(activity)
                                    .setTitle("Remind me for every episode?")
                                    .setMessage(
                                        "Set reminders for every upcoming \u201C" +
                                            title.trim() + "\u201D" +
                                            (if (chName == null) "" else " on " + chName) +
                                            ", including new ones the guide adds later.",
                                    )
                                    .setPositiveButton("Yes, every episode") { _, _ ->
                                        Ideas.smartAdd(activity, "series", key, title, sid, chName)
                                    }
                                    .setNegativeButton("Just this one", null)
                                    .show()
                            }
                        }
                    } catch (e: Throwable) {
                    }
                }
            }
            // Kind 1 only hands the channel and the possibly null programme back to the activity's
            // popup.
            1 -> activity.chPopup(channel, programme)
            else -> {
                val channelName = channelDisplayName(channel.name)
                val title = programme!!.title
                // The default branch adds unconditionally, with no removal path and no smart
                // offers, and ignores the result.
                Reminders.add(
                    activity, channel.streamId, channelName, title, programme.start,
                    programme.stop, true,
                )
            }
        }
    }
}
