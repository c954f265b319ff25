/*
 * Opens the form for creating or editing a mix channel. It first gathers the individual channels a
 * mix may draw from, then shows name, number and logo fields, filled from the existing mix when
 * there is one. On Next, the fields, the mix and the channel list go to
 * SourcesActivityMixNameListener.
 */
package com.renlator.player

import android.content.DialogInterface

internal class SourcesActivityChannelEditListener(private val activity: SourcesActivity, private val list: List<UserSources.Mix>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
            // Any index past the end of list gives null, so the form opens empty for a new mix.
            val mix = list.getOrNull(which)   // null = NEW mix ("create")
            // Every loaded INDIVIDUAL channel — your own, custom, and built-in — so mixes
            // can merge built-in channels in. Never another mix (no nesting).
            val channels = UserSources.cached
                .filter { it.key != "uads" && !it.key.startsWith("umix") && it.items.none { it.kind == 'e' } }
                .map { c -> c.key to c.name } +
                Retro.builtinNames().map { "o:${it.first}" to it.second }
            // Each entry pairs a key with a display name, and built-in channels get keys prefixed
            // "o:". With no entries the dialog is skipped and a hint is shown instead.
            if (channels.isEmpty()) { activity.say("Nothing to build from yet. Add a source first, or wait for the channels to load."); return }
            // Name it, plus an optional NUMBER + LOGO.
            val layout = Net.vbox(activity).apply { setPadding(Net.dp(activity, 20), Net.dp(activity, 10), Net.dp(activity, 20), Net.dp(activity, 4)) }
            val name = Net.field(activity, "Channel name", mix?.name ?: "", false).also { Net.add(layout, it, 6) }
            // A stored number of 0 or less shows as a blank field rather than "0".
            val num = Net.field(activity, "Channel number (optional)", mix?.num?.takeIf { it > 0 }?.toString() ?: "", false).also { Net.add(layout, it, 6) }
            val logo = Net.field(activity, "Logo image link (optional, https://…)", mix?.logo ?: "", false).also { Net.add(layout, it, 6) }
            // This is a var because the Delete button is added only when editing.
            var builder = activity.dialog()
                .setTitle(if (mix == null) "New channel" else "Edit channel")
                .setView(layout).setNegativeButton("Cancel", null)
                .setPositiveButton("Next", SourcesActivityMixNameListener(name, activity, mix, channels, num, logo))
            if (mix != null) builder = builder.setNeutralButton("Delete channel", DeleteChannelListener(activity, 10, mix))
            builder.show()
        }
}
