package com.renlator.player

/** YouTube ids of channels whose stream is a YouTube video or live page. */
object YouTubeApi {
    private val ID = Regex("(?:youtube\\.com/(?:watch\\?(?:.*&)?v=|embed/|live/|shorts/)|youtu\\.be/)([A-Za-z0-9_-]{11})")

    /** The 11-character video id of the channel's stream, or null when it isn't a YouTube video. */
    fun streamYoutubeId(c: Channel): String? =
        (c.direct?.let { ID.find(it) } ?: ID.find(c.url))?.groupValues?.get(1)
}
