/*
 * Carries one channel-menu action as a lambda over a GuideActivity and a channel. Most kinds pass
 * straight to the activity (guideOk, manageChannels, optionsMenu, chPopup), and every kind except
 * 4 needs a non-null channel. Kind 1 opens an episode-order chooser, and kind 3 hides the channel
 * in the layout and restarts the guide.
 */
package com.renlator.player

import android.content.Intent
import android.util.Log

// Channel menu actions; classId selects which action runs.
class GuideChannelActions(
    private val activity: GuideActivity,
    private val channel: Channel?,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> activity.guideOk(channel!!)
            1 -> {
                val chan = channel!!
                // Episode order is stored per show id, without the "yt:retro-" prefix.
                val id = chan.url.removePrefix("yt:retro-")
                val current = Ideas.orders[id] ?: ""
                val keys = Ideas.ORDER_NAMES.keys.toList()
                val builder = Ideas.dlg(activity)
                    .setTitle("Episode order on " + channelDisplayName(chan.name))
                val names = Ideas.ORDER_NAMES.values.toTypedArray()
                // A show with no saved order, or with an order not among ORDER_NAMES' keys, opens
                // with the first name checked.
                val index = keys.indexOf(current)
                builder.setSingleChoiceItems(names, if (index >= 0) index else 0, OrderOrSeriesClicks(activity, id, keys, chan)).show()
            }
            2 -> activity.manageChannels(channel!!)
            3 -> {
                val chan = channel!!
                // The row after the hidden channel gets focus, or the row before it when it was
                // last; with no neighbour, focusIdx is -1.
                val index = activity.guideRows.indexOf(chan)
                val nextCh = activity.guideRows.getOrNull(index + 1)
                    ?: activity.guideRows.getOrNull(index - 1)
                Layout.hiddenCh.add(Layout.key(chan))
                Layout.favs.remove(Layout.key(chan))
                Layout.save()
                Repo.applyLayout()
                Log.i("BooKooGuide", "hid " + channelDisplayName(chan.name))
                // The guide restarts from a copy of its own intent with no transition animation.
                // The preview's stream id and launcherGuide are added only when the preview has a
                // target.
                val intent = Intent(activity.intent)
                    .putExtra("focusIdx", if (nextCh != null) Repo.channels.indexOf(nextCh) else -1)
                    .putExtra("resumePreview", true)
                val target = activity.preview.target
                if (target != null) {
                    intent.putExtra("startupStreamId", target.streamId).putExtra("launcherGuide", true)
                }
                activity.finish()
                activity.overridePendingTransition(0, 0)
                activity.startActivity(intent)
                activity.overridePendingTransition(0, 0)
            }
            4 -> activity.optionsMenu(channel)
            5 -> activity.guideOk(channel!!)
            6 -> {
                val now = System.currentTimeMillis()
                val chan = channel!!
                val programme = Repo.programmesFor(chan).firstOrNull { it.start <= now && it.stop > now }
                activity.chPopup(chan, programme)
            }
            7 -> activity.chPopup(channel!!, null)
            8 -> activity.chPopup(channel!!, null)
            else -> activity.guideOk(channel!!)
        }
    }
}
