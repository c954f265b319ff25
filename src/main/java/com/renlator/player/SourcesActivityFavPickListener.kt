/*
 * Collects the ticked favourites and hands everything gathered to SourcesActivity.mixEditFinish.
 * picked must line up by index with candidates; for example, [A,B,C] with [true,false,true] gives
 * fav [A,C].
 */
package com.renlator.player

import android.content.DialogInterface
import android.widget.EditText

internal class SourcesActivityFavPickListener(private val sel: List<String>, private val candidates: List<String>, private val picked: BooleanArray, private val mix: UserSources.Mix?, private val activity: SourcesActivity, private val id: String?, private val name: String, private val src: ArrayList<String>, private val num: EditText, private val logo: EditText) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val fav = candidates.filterIndexed { i, _ -> picked[i] }
        SourcesActivity.mixEditFinish(mix, activity, id, name, src, num, logo, sel, fav)
    }
}
