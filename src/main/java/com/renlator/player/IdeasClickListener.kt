/*
 * Handles a dialog click by kind: 0 starts a backup on a new thread, 1 asks for a code to restore
 * from, and other kinds run the function paired with the chosen item.
 */
package com.renlator.player

import android.app.Activity
import android.content.DialogInterface
import android.widget.EditText
import java.util.ArrayList

class IdeasClickListener(
    @JvmField val kind: Int,
    @JvmField val target: Any?
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, which: Int) {
        // Any other kind reads which as an index into target's list of label-to-function pairs, so
        // it suits item clicks only; the negative button constants would make the lookup throw.
        when (kind) {
            0 -> {
                val a = target as Activity
                Thread { Ideas.backup(a) }.start()
            }
            1 -> {
                val a = target as Activity
                val input = EditText(a)
                input.hint = "Backup code"
                input.setSingleLine()
                Ideas.dlg(a).setTitle("Restore from a code").setView(input)
                    .setPositiveButton("Restore") { _, _ -> Ideas.restore(a, input.text.toString()) }
                    .setNegativeButton("Cancel", null).show()
            }
            else -> (((target as ArrayList<*>)[which] as Pair<*, *>).second as Function0<*>).invoke()
        }
    }
}
