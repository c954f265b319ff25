/*
 * Writes each tap's checked state into picked at the tapped index; all three classId branches do
 * the same, so the array mirrors the dialog.
 */
package com.renlator.player

import android.content.DialogInterface

internal class SourcesActivityTickListener(
    private val picked: BooleanArray,
    private val classId: Int
) : DialogInterface.OnMultiChoiceClickListener {
    override fun onClick(dialog: DialogInterface, which: Int, isChecked: Boolean) {
        when (classId) {
            0 -> picked[which] = isChecked
            1 -> picked[which] = isChecked
            else -> picked[which] = isChecked
        }
    }
}
