package com.renlator.player

import android.app.Dialog

/** Handles a programme picked in the guide search: tunes to it when it is on now, otherwise offers a reminder or watching the channel. */
fun runSearchHit(live: Boolean, c: Channel, p: Programme, dialog: Dialog, activity: GuideActivity) {
    if (live) openGuideSearchTune(dialog, activity, c, p)
    else {
        // The search dialog is dismissed before the reminder/watch popup is shown, so the two do
        // not stack.
        dialog.dismiss()
        Net.popup(activity,
            "${c.name.channelDisplayName()} • ${p.title}",
                listOf(
                    Pair("⏰ Set reminder") { activity.toggleReminder(c, p) },
                    Pair("▶ Watch ${c.name.channelDisplayName()} now") { activity.watchChannel(c) }))
    }
}
