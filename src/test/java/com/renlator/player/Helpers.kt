package com.renlator.player

import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

// What several test classes share.

/** [v] and every view under it. */
internal fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/** Waits up to [s] seconds for [done], running the main looper meanwhile; whether it came. */
internal fun until(s: Int, done: () -> Boolean): Boolean {
    repeat(s * 10) { if (done()) return true; Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
    return done()
}

/** Robolectric has no media decoders: one H.264 decoder that passes its data on, as a device has a real one. */
internal fun decoders() {
    val avc = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC) }
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("t.avc").setCapabilities(
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
            .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply { profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline; level = MediaCodecInfo.CodecProfileLevel.AVCLevel31 }))
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build()).build())
    ShadowMediaCodec.addDecoder("t.avc", ShadowMediaCodec.CodecConfig(65_536, 65_536) { i, o -> o.put(i) })
    MediaCodecUtil.clearDecoderInfoCache()
}
