/*
 * Immutable channel record where logo, epgId, streamId and direct may be null.
 */
package com.renlator.player

data class Channel(
    val name: String,
    val url: String,
    val logo: String?,
    val group: String,
    val epgId: String?,
    val streamId: String?,
    val direct: String? = null
)
