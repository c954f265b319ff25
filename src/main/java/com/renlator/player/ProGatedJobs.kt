/*
 * Wraps two Pro-gated jobs in one callable, chosen by classId: the list constructor merges free
 * and Pro channels into Repo.all, first clearing the Pro source caches when not pro; the activity
 * constructor runs its function only once Pro opens, else shows Net.offer.
 */
package com.renlator.player

import java.util.ArrayList

class ProGatedJobs private constructor(private val pro: Boolean, private val free: Any?, private val proCached: Any?, private val classId: Int)
    : () -> Unit {

    constructor(activity: SourcesActivity, function: () -> Unit) : this(false, activity, function, 1)
    constructor(z: Boolean, list: ArrayList<*>, list1: List<*>) : this(z, list, list1, 0)

    override fun invoke() { when (classId) { 0 -> {
            if (!pro) { ProSources.cache = emptyList(); ProSources.autoGroup.clear(); ProSources.provGroup.clear() }
            Repo.all = (free as List<Channel>) + (proCached as List<Channel>)
            Repo.applyLayout()
        }
        else -> {
            val function = proCached as () -> Unit
            if (!pro) {
                val activity = free as SourcesActivity
                // On the main thread, Pro.unlocked answers false until the background licence
                // check returns, so an early tap may show the offer.
                if (!Pro.unlocked(activity)) Net.offer(activity) else function()
            }
            else function()
        }
    } }
}
