/*
 * Deletes the profile chosen from rest along with its stored preferences, then recreates the
 * activity so the screen reflects the change.
 */
package com.renlator.player

import android.content.DialogInterface

internal class SourcesActivityProfileRemoveListener(private val activity: SourcesActivity, private val rest: List<Profiles.UserProfile>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val profile = rest[which]
        // The "main" profile is never deleted; picking it still shows the message and recreates.
        if (profile.id != "main") {
            // Switching to main first keeps the current profile from pointing at the one being
            // deleted.
            if (Profiles.current(activity).id == profile.id) Profiles.switchTo(activity, "main")
            Profiles.write(activity, Profiles.all(activity).filter { it.id != profile.id })
            // Clear the preferences kept for this profile.
            activity.getSharedPreferences("bookoo_free", android.content.Context.MODE_PRIVATE)
                .edit().remove("pf_layout_${profile.id}").remove("st_${profile.id}").apply()
        }
        activity.say("Removed ${profile.name}."); activity.recreate()
    }
}
