/*
 * Passes one callback value to one of five guide actions, chosen by the kind fixed at
 * construction: opening a channel, playing a retro item or channel, showing the typed-number
 * badge, jumping to a channel by number, or reporting a closed trailer. Each branch casts its
 * argument, so callers must pass the matching type for their kind.
 */
package com.renlator.player

import android.util.Log
import android.view.View
import android.widget.Toast

class GuideResumeHandler(
    private val activity: GuideActivity,
    private val kind: Int
) : (Any?) -> Unit {

    override fun invoke(it: Any?) {
        when (kind) {
            0 -> activity.guideOk(it as Channel)
            1 -> if (it is RetroItem) Net.play(activity, it) else activity.guideOk(it as Channel)
            2 -> activity.numberBadge.also { v ->
                v.text = it as String
                // An empty string hides the badge, so clearing the typed number removes it.
                v.visibility = if (it.isEmpty()) View.GONE else View.VISIBLE
                v.bringToFront()
            }
            3 -> {
                val n = (it as Number).toInt()
                // Numbers count from one, so 1 picks guideRows[0]; 0 or a number past the list
                // gives null and a toast.
                val ch = Repo.guideRows.getOrNull(n - 1)
                Log.i("BooKooGuide", "number $n → ${ch?.name?.channelDisplayName()}")
                if (ch != null) activity.guideOk(ch)
                else Toast.makeText(activity, "No channel $n", Toast.LENGTH_SHORT).show()
            }
            else -> {
                val reason = it as String
                try {
                    activity.trailerClosed(reason)
                } catch (e: Exception) {
                    Log.e("BooKooSafe", "ui 'trailer-close' failed (contained): $e", e)
                }
            }
        }
    }
}

/** GuideMenuActions and MovieOfferAction build this handler under these names. */
typealias GuideOnResumeAction = GuideResumeHandler
typealias OnResumeAction = GuideResumeHandler
