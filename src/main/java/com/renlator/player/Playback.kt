package com.renlator.player

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

/** Default audio attributes handed to the player. */
object Playback {
    /**
     * Movie content with media usage, built once and then reused; the built instance cannot be
     * changed afterwards.
     */
    val AUDIO = AudioAttributes.Builder()
        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
        .setUsage(C.USAGE_MEDIA)
        .build()

    /** MediaItem for the stream url, titled with the channel's display name. */
    fun item(c: Channel, url: String): MediaItem =
        MediaItem.Builder()
            .setUri(url)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(channelDisplayName(c.name))
                    .build(),
            )
            .build()
}
