/*
 * Toggles one plug-in in the saved selection when its tile is tapped, after checking sign-in and
 * the unlock, then redraws the ticks and the Next button from the same set.
 */
package com.renlator.player

import android.view.View
import kotlin.jvm.internal.Ref

class SourcesActivityPluginTapListener(
    private val signedIn: Boolean,
    private val activity: SourcesActivity,
    private val plugin: Plugins.Plugin,
    private val set: LinkedHashSet<String>,
    private val nextBtn: Ref.ObjectRef<*>
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Picking plugins needs sign-in; plugins that aren't free need the unlock.
        if (!signedIn) { activity.say("Sign in at the top to pick plugins."); return }
        if (!plugin.free && !Pro.unlocked(activity)) { Net.offer(activity); return }
        // remove fails when the key is absent, so the key is added instead.
        if (!set.remove(plugin.key)) set.add(plugin.key)
        Plugins.setSelected(activity, set.toList())
        activity.refreshChecks()
        SourcesActivity.paintNextButton(nextBtn, set)
    }
}
