package com.renlator.player

import android.app.Activity
import android.content.DialogInterface
import android.widget.Toast

/** Dialog click handlers for channel ordering (kind 0) and series reminders (kind 1). */
class OrderOrSeriesClicks private constructor(
    @JvmField val kind: Int,
    @JvmField val activity: Activity,
    @JvmField val key: String,
    @JvmField val third: Any?,
    @JvmField val fourth: Any?,
    @JvmField val fifth: Any?
) : DialogInterface.OnClickListener {

    constructor(activity: Activity, key: String, title: String, fourth: String, fifth: String) :
        this(1, activity, key, title, fourth, fifth)

    /**
     * Fixes kind 0 and passes StatelessJobs.noOp as the fifth value, which kind 0 calls as
     * its rebind callback.
     */
    constructor(activity: Activity, key: String, values: List<String>, c: Channel) :
        this(0, activity, key, values, c, StatelessJobs.noOp)

    @Suppress("UNCHECKED_CAST")
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        when (kind) {
            0 -> {
                val values = third as List<String>
                val channel = fourth as Channel
                val rebind = fifth as () -> Unit
                val value = values[i]
                val edit = activity.getSharedPreferences("bookoo_free", 0).edit()
                // An empty value means the default order. The key is removed from both the
                // preferences and Ideas.orders so the two stay in step.
                if (value.isEmpty()) {
                    edit.remove("bkx_ord_$key")
                } else {
                    edit.putString("bkx_ord_$key", value)
                }
                edit.apply()
                Ideas.orders = if (value.isEmpty()) Ideas.orders - key else Ideas.orders + (key to value)
                // The dialog closes before the sources are re-applied, so a slow or failing
                // re-apply cannot keep it open.
                dialogInterface.dismiss()
                // Re-applying the sources is best-effort; failures are ignored.
                try {
                    UserSources.apply(UserSources.cached)
                    Loader.main.post(GuideChannelsRepaint(0))
                    // Built-in lineups take the order when they are built again.
                    if (Retro.lineups.containsKey(key)) Retro.io.execute { Retro.loadLocal(); Loader.main.post(GuideChannelsRepaint(0)) }
                } catch (unused: Throwable) {
                }
                Ideas.toast(activity, channelDisplayName(channel.name) + ": " + Ideas.ORDER_NAMES[values[i]])
                rebind()
            }
            else -> {
                val title = third as String
                // The title is trimmed before it is stored as the series rule and shown in the
                // toast.
                SmartRemind.addRule(activity, SmartRemind.Rule("series", key, title.trim(), fourth as String, fifth as String))
                Toast.makeText(activity, "🔔 Reminders for every " + title.trim(), Toast.LENGTH_LONG).show()
                SmartRemind.apply(activity, true)
            }
        }
    }
}
