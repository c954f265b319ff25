package com.renlator.player

import android.app.Activity
import android.content.DialogInterface
import android.widget.Toast

/** Dialog click handlers for channel ordering (kind 0) and series reminders (kind 1). */
class IdeasExternalSyntheticLambda7 private constructor(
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
     * Fixes kind 0 and passes BannerArtFace2.INSTANCE2 as the fifth value, which kind 0 calls as
     * its rebind callback.
     */
    constructor(activity: Activity, key: String, values: List<String>, c: Channel) :
        this(0, activity, key, values, c, BannerArtFace2.INSTANCE2)

    @Suppress("UNCHECKED_CAST")
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        when (kind) {
            0 -> {
                val values = third as List<String>
                val c = fourth as Channel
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
                    Loader.main.post(LoaderExternalSyntheticLambda1(0))
                    // Built-in lineups take the order when they are built again.
                    if (Retro.lineups.containsKey(key)) Retro.io.execute { Retro.loadLocal(); Loader.main.post(LoaderExternalSyntheticLambda1(0)) }
                } catch (unused: Throwable) {
                }
                Ideas.toast(activity, channelDisplayName(c.name) + ": " + Ideas.ORDER_NAMES[values[i]])
                rebind()
            }
            else -> {
                val word = third as String
                // The word is trimmed before it is stored as the series rule and shown in the
                // toast.
                SmartRemind.addRule(activity, SmartRemind.Rule("series", key, word.trim(), fourth as String, fifth as String))
                Toast.makeText(activity, "🔔 Reminders for every " + word.trim(), Toast.LENGTH_LONG).show()
                SmartRemind.apply(activity, true)
            }
        }
    }
}
