package com.renlator.player

import android.app.Activity
import android.content.DialogInterface
import android.widget.EditText

/** Dialog click handlers reading [input]; [kind] selects follow (0) or one of two code lookups. */
class IdeasTypedEntryClicks(
    @JvmField val input: EditText,
    @JvmField val activity: Activity,
    @JvmField val kind: Int
) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        when (kind) {
            0 -> {
                val typed = input.text.toString().trim()
                // Names shorter than two characters after trimming are ignored without any
                // message.
                val name = if (typed.length < 2) null else typed
                if (name != null) {
                    // A name already followed stays followed: the toggle would unfollow it.
                    if (!Ideas.isFollowed(activity, name)) Ideas.toggleFollow(activity, name)
                    Ideas.toast(activity, "Following $name. You'll get a pop-up when it's on soon.")
                }
            }
            1 -> {
                val upper = input.text.toString().trim().uppercase()
                val code = StringBuilder()
                // Only letters and digits survive, so " ab-12 " becomes "AB12". The other lookup
                // only trims and uppercases.
                for (ch in upper) {
                    if (Character.isLetterOrDigit(ch)) {
                        code.append(ch)
                    }
                }
                // The lookup runs on a background thread, off the UI thread.
                Thread(CodeFetchTask(code.toString(), activity, 0)).start()
            }
            else -> {
                val upper = input.text.toString().trim().uppercase()
                Thread(CodeFetchTask(upper, activity, 1)).start()
            }
        }
    }
}
