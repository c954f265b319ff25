package com.renlator.player

/** A YouTube channel or playlist shown as a virtual guide channel.
 *  `channelId` = "UC…" → channel uploads feed; otherwise a playlist feed. */
data class YtSource(
    val key: String,
    val name: String,
    /** Channel handle, used to look up the channel id when `channelId` is blank. */
    val handle: String?,
    val channelId: String,
    val number: Int,
    /** Guide group; "Podcasts" sources skip the live check. */
    val group: String = "BooKoo Originals",
    /** Minimum duration (seconds) for an upload to count as a long episode. */
    val minLongSec: Int = 1200,
    val seed: List<YtVideo> = emptyList(),
)
