/*
 * Second step of the channel builder: turns the ticked sources into keys and offers the shows
 * found in them, then hands everything to SourcesActivityShowPickListener, or straight to
 * SourcesActivity.mixEditFinish when no shows are found.
 */
package com.renlator.player

import android.content.DialogInterface
import android.widget.EditText

internal class SourcesActivitySourcePickListener(
    private val srcs: List<Pair<String, String>>,
    private val activity: SourcesActivity,
    private val mix: UserSources.Mix?,
    private val pickedSrc: BooleanArray,
    private val id: String,
    private val name: String,
    private val num: EditText,
    private val logo: EditText
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val chosenSrc = srcs.filterIndexed { i, _ -> pickedSrc[i] }.map { it.first }
        if (chosenSrc.isEmpty()) { activity.say("Pick at least one source."); return }
        // Offer the shows found in the chosen sources, up to 80.
        val shows = UserSources.pool(chosenSrc, UserSources.cached).mapNotNull { it.show }
            .groupingBy { it }.eachCount().entries.sortedByDescending { it.value }
            .map { it.key }.take(80)
        // Shows are ranked by how many pooled items name each one, most first; when there are none
        // the show step is skipped and mixEditFinish gets two empty lists.
        if (shows.isEmpty()) { SourcesActivity.mixEditFinish(mix, activity, id, name, chosenSrc, num, logo, emptyList(), emptyList()); return }
        // Shows the mix already had start ticked, and a copy of chosenSrc is passed on as an
        // ArrayList.
        val showSel = BooleanArray(shows.size) { mix?.shows?.contains(shows[it]) == true }
        activity.dialog().setTitle("Which shows? (none ticked = all)")
            .setMultiChoiceItems(shows.toTypedArray(), showSel) { _, i, c -> showSel[i] = c }
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Next", SourcesActivityShowPickListener(shows, mix, activity, showSel, id, name, ArrayList(chosenSrc), num, logo)).show()
    }
}
