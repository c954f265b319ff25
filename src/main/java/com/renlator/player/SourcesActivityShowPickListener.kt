/*
 * Takes the shows ticked in the previous dialog and opens an optional favourites dialog. Its ticks
 * are kept in favPicked, which SourcesActivityCheckListener updates and
 * SourcesActivityFavPickListener reads when Next is pressed.
 */
package com.renlator.player

import android.content.DialogInterface
import android.widget.EditText

internal class SourcesActivityShowPickListener(private val shows: List<String>, private val mix: UserSources.Mix?, private val activity: SourcesActivity, private val picked: BooleanArray, private val id: String?, private val name: String, private val candidates: ArrayList<String>, private val num: EditText, private val logo: EditText) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Optionally pick which shows to boost inside the mix: among the chosen ones,
        // or among all of them when none were chosen.
        val chosen = shows.filterIndexed { i, _ -> picked[i] }
        // For example, with shows [A,B] and nothing ticked, favourites are offered from A and B,
        // while chosen stays empty and is passed on as sel.
        val favs = if (chosen.isNotEmpty()) chosen else shows
        // Boxes start ticked for shows already in the existing mix's fav, and all start unticked
        // for a new mix.
        val favPicked = BooleanArray(favs.size) { i -> mix?.fav?.contains(favs[i]) == true }
        activity.dialog().setTitle("Play these twice as often (optional)")
            .setMultiChoiceItems(favs.toTypedArray(), favPicked, SourcesActivityCheckListener(favPicked))
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Next", SourcesActivityFavPickListener(chosen, favs, favPicked, mix, activity, id, name, candidates, num, logo))
            .show()
    }
}
