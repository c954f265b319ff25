/*
 * Backup menu items are handled by their position in the list. Items 0 and 1 open backupDialogMake
 * in its two modes, item 2 opens a paste-a-code dialog, and any later item restores from this
 * device's backup file. Restore reports failure as a string that is shown with say, while null
 * starts a channel rebuild through work. The stats branch changes only the current profile's saved
 * stats.
 */
package com.renlator.player

import android.content.Context
import android.content.DialogInterface

/** Backup menu choices (classId 0) and the stats-clearing confirmation (any other classId). */
internal class BackupAndStatsClicks(
    private val activity: SourcesActivity,
    private val classId: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (classId) {
            0 -> when (which) { // Backup & restore choices.
                    0 -> SourcesActivity.backupDialogMake(activity, false)
                    1 -> SourcesActivity.backupDialogMake(activity, true)
                    2 -> {
                        val box = Net.vbox(activity).apply {
                            setPadding(Net.dp(activity, 20), Net.dp(activity, 10), Net.dp(activity, 20), Net.dp(activity, 4))
                        }
                        // The field is passed to PastedCodeClicks kind 2, which becomes the
                        // Restore button's listener.
                        val codeField = Net.field(activity, "Paste the backup code", "", false)
                        Net.add(box, codeField, 6)
                        activity.dialog().setTitle("Restore from a code").setView(box)
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Restore", PastedCodeClicks(activity, codeField, 2)).show()
                    }
                    else -> {
                        // FullBackup.restore returns null on success or an error text. A missing
                        // file, or any throwable while reading or restoring, also becomes an error
                        // text, so err is null only after a completed restore.
                        val err = try {
                            val file = FullBackup.file(activity)
                            if (file.exists()) FullBackup.restore(activity, file.readText())
                            else "There is no backup file on this device yet."
                        } catch (e: Throwable) {
                            "The backup file couldn't be read."
                        }
                        if (err != null) activity.say(err) else activity.work("Restored. Rebuilding your channels…") {
                            UserSources.rebuild(activity)
                        }
                    }
                }
            else -> { // Clears the stats of the current profile.
                // Only this profile's key, "st_" plus its id, is removed, so other profiles keep
                // their stats; Pro.cur is reset first.
                Pro.cur = null
                activity.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).edit()
                    .remove("st_" + Profiles.current(activity).id).apply()
                activity.say("Stats cleared for this profile.")
            }
        }
    }
}
