/*
 * Handles the confirm button of a paste-a-code dialog. classId picks what the pasted text is: 0
 * for an ad-break collection, 1 for a share code, and any other value for a backup to restore.
 * Each branch either shows an error through say or rebuilds the user sources inside work.
 */
package com.renlator.player

import android.content.Context
import android.content.DialogInterface
import android.widget.EditText

internal class PastedCodeClicks(
    private val activity: SourcesActivity,
    private val text: EditText,
    private val classId: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (classId) {
            0 -> { // Ad breaks from an archive.org collection link or id.
                val raw = text.text.toString()
                // A link wins over a bare id: in "see archive.org/details/abc.def" the id is
                // "abc.def". Only when no link matches is the whole trimmed text accepted, and
                // only if it is 3 to 120 word, dot or dash characters.
                val id = Regex("""archive\.org/(?:details|download|embed)/([\w.\-]{3,120})""")
                    .find(raw)?.groupValues?.get(1)
                    ?: run {
                        val trimmed = raw.trim()
                        if (trimmed.matches(Regex("""[\w.\-]{3,120}"""))) trimmed else null
                    }
                val err = if (id == null) "Paste an archive.org collection link (archive.org/details/…)" else {
                    activity.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).edit().putString("us_ads", id).apply()
                    null
                }
                if (err != null) activity.say(err) else activity.work("Loading your ad breaks…") { UserSources.rebuild(activity) }
            }
            1 -> { // share-code import
                // A null result from shareImport means success, so the elvis branch starts the
                // rebuild and yields the message that say shows.
                val err = UserSources.shareImport(activity, text.text.toString())
                    ?: with(activity) { work("Importing…") { UserSources.rebuild(activity) }; "Imported. Custom YouTube channels show after the app is closed and reopened." }
                activity.say(err)
            }
            else -> { // restore
                val err = FullBackup.restore(activity, text.text.toString())
                if (err != null) activity.say(err) else activity.work("Restored. Rebuilding your channels…") {
                    UserSources.rebuild(activity)
                }
            }
        }
    }
}
