/*
 * Mirrors each tick into a shared BooleanArray that later listeners read by index.
 */
package com.renlator.player

import android.content.DialogInterface

internal class SourcesActivityCheckListener(private val checked: BooleanArray) : DialogInterface.OnMultiChoiceClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int, isChecked: Boolean) { checked[which] = isChecked }
}
