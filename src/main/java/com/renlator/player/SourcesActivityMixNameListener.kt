/*
 * Starts the channel builder's dialog chain: it validates the typed name, settles the channel id
 * and opens a multi-choice list of sources, and SourcesActivitySourcePickListener reads those
 * ticks when Next is pressed.
 */
package com.renlator.player

import android.widget.EditText
import android.content.DialogInterface

/** Channel builder, first step: checks the name, then asks which sources to draw shows from. */
internal class SourcesActivityMixNameListener(
    private val name: EditText,
    private val activity: SourcesActivity,
    private val mix: UserSources.Mix?,
    private val srcs: List<Pair<String, String>>,
    private val num: EditText,
    private val logo: EditText
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The name is trimmed and cut to 40 characters; a blank one only shows a message and opens
        // nothing further.
        val typedName = name.text.toString().trim().take(40)
        if (typedName.isEmpty()) { activity.say("Give the channel a name."); return }
        // Editing keeps the mix's id and pre-ticks the sources it already uses; a new channel gets
        // the current time in milliseconds written in hex.
        val id = mix?.id ?: java.lang.Long.toHexString(System.currentTimeMillis())
        val srcSel = BooleanArray(srcs.size) { mix?.src?.contains(srcs[it].first) == true }
        activity.dialog().setTitle("Where does it get its shows?")
            .setMultiChoiceItems(srcs.map { it.second }.toTypedArray(), srcSel) { _, i, c -> srcSel[i] = c }
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Next", SourcesActivitySourcePickListener(srcs, activity, mix, srcSel, id, typedName, num, logo)).show()
    }
}
