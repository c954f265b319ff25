/*
 * Puts two unrelated actions behind one no-argument callback, chosen by which public constructor
 * built it: kind 0 for a GuideActivity, kind 1 for a Context. Kind 0 returns Unit, and kind 1
 * returns a new Coil memory cache.
 */
package com.renlator.player

import android.content.Context
import androidx.appcompat.app.AlertDialog
import coil.memory.MemoryCache

class OptionsMenuAction private constructor(
    private val kind: Int,
    private val target: Any,
    private val adultHidden: Boolean,
) : () -> Any {
    constructor(adultHidden: Boolean, activity: GuideActivity) : this(0, activity, adultHidden)
    constructor(context: Context, adultHidden: Boolean) : this(1, context, adultHidden)

    override fun invoke(): Any {
        return when (kind) {
            // toggles showing adult channels in the guide
            0 -> {
                val activity = target as GuideActivity
                // Showing hidden adult channels waits for confirmation through OptionsMenuShow.
                // Hiding them happens at once: the filter is saved, filters and layout are
                // re-applied, and the guide reloads.
                if (adultHidden) AlertDialog.Builder(activity)
                    .setTitle("Show adult channels?")
                    .setMessage("Adult/XXX channels will be displayed. Are you sure?")
                    .setPositiveButton("Show", OptionsMenuShow(activity))
                    .setNegativeButton("Cancel", null).show()
                else { Filters.hiddenTypes.add("Adult/XXX"); Filters.save(); Repo.applyFilters(); Repo.applyLayout(); activity.reloadGuide("adult hidden") }
                Unit
            }
            // builds the image memory cache
            else -> {
                // Here adultHidden sets the cache share: 10% of memory when true, 15% otherwise.
                val context = target as Context
                MemoryCache.Builder(context)
                    .maxSizePercent(if (adultHidden) 0.10 else 0.15).build()
            }
        }
    }
}
