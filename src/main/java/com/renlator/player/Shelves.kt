package com.renlator.player

import java.util.concurrent.ConcurrentHashMap

/**
 * Shelves of saved mixes: a mix saved with a collection filter is tagged onto the shelf of that
 * filter. Only the tagging is called; nothing reads the shelves yet.
 */
object Shelves {
    /** Filter id to the ids of the mixes tagged with it. */
    val tags = ConcurrentHashMap<String, MutableSet<String>>()

    fun assignTags(fid: Any?, id: String) {
        tags.getOrPut(fid.toString()) { ConcurrentHashMap.newKeySet() }.add(id)
    }
}
