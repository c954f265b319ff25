/*
 * Saves a mix when its final dialog is confirmed by building the Mix, writing the updated mix list
 * and then starting the rebuild task.
 */
package com.renlator.player

import android.content.DialogInterface
import android.widget.EditText
import kotlin.jvm.internal.Ref

internal class SourcesActivityMixSaveListener(private val activity: SourcesActivity, private val id: String?, private val name: String, private val src: ArrayList<String>, private val sel: List<String>, private val fav: List<String>, private val orders: Array<String>, private val orderIndex: Ref.IntRef, private val num: EditText, private val logo: EditText) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // id must be non-null here. The number is clamped to 1..9999, so "12000" becomes 9999,
        // while blank or non-numeric text is stored as 0.
        val mix = UserSources.Mix(id!!, name, src, sel, fav, orders[orderIndex.element],
            num.text.toString().trim().toIntOrNull()?.coerceIn(1, 9999) ?: 0, logo.text.toString().trim())
        // Replace any older version of this mix, keeping at most 29 others.
        val all = UserSources.mixes(activity).filter { it.id != mix.id }.take(29) + mix
        UserSources.mixWrite(activity, all)
        activity.work("Building your channel…", SourcesRebuildTask.INSTANCE)
    }
}
