package com.renlator.player

/** YouTube ids of channels whose stream is a YouTube video or live page. */
object YouTubeApi {
    /** The 11-character video id of the channel's stream, or null when it isn't a YouTube video. */
    fun streamYoutubeId(c: Channel): String? = Net.youtubeId(c.direct) ?: Net.youtubeId(c.url)
}
