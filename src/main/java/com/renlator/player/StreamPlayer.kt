/*
 * Wraps one ExoPlayer set up for live network streams. Init builds an HTTP source that follows
 * redirects across protocols, renderers with extension decoders and decoder fallback, a track
 * selector with text tracks turned off, and a load control sized by device RAM. A caller sets
 * [channel], calls [prepare] and then [play], or starts playback from [onReadySignal]. The
 * attached StreamPlayerListener reads and updates the public retry fields here, moving through the
 * channel's stream variants on errors and reporting progress through [onStatus].
 */
package com.renlator.player

import android.app.ActivityManager
import android.content.Context

import androidx.media3.common.C
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.extractor.DefaultExtractorsFactory

class StreamPlayer(
    ctx: Context,
    handleAudioFocus: Boolean,
    val onStatus: (String) -> Unit,
) {
    val exo: ExoPlayer
    val appCtx = ctx.applicationContext

    init {
        val context = ctx.applicationContext
        // HTTP source that identifies itself as VLC
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent("VLC/3.0.18 LibVLC/3.0.18")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(20000)
            .setReadTimeoutMs(30000)
            .setKeepPostFor302Redirects(true)
            .setDefaultRequestProperties(mapOf("Accept" to "*/*", "Connection" to "keep-alive"))
        // TS flags: allow non-IDR keyframes, detect access units, HDMV DTS audio streams
        val extractors = DefaultExtractorsFactory().setTsExtractorFlags(73)
        val renderers = DefaultRenderersFactory(context)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            .setEnableDecoderFallback(true)
        val selector = DefaultTrackSelector(context)
        selector.setParameters(
            selector.buildUponParameters()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .setExceedRendererCapabilitiesIfNecessary(true)
                .setExceedAudioConstraintsIfNecessary(true)
        )
        // Smaller forward buffer on low-RAM devices
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // The maximum buffer is 10 s on low-RAM devices and 15 s otherwise, and a missing
        // ActivityManager counts as normal RAM.
        val maxBufferMs = if (manager != null && manager.isLowRamDevice) 10000 else 15000
        // Keeps at least 4 s buffered, starts playback once 1.5 s is buffered, and needs 3 s
        // buffered after a rebuffer.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(4000, maxBufferMs, 1500, 3000)
            .build()
        // The listener gets this StreamPlayer with classId 0, so it casts back to it and drives
        // the retry fields below.
        exo = ExoPlayer.Builder(context, renderers)
            .setTrackSelector(selector)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(context, http), extractors))
            .setAudioAttributes(Playback.AUDIO, handleAudioFocus)
            .build()
            .apply { volume = 1f; addListener(StreamPlayerListener(0, this@StreamPlayer)) }
    }

    var channel: Channel? = null
    /**
     * Index of the variant now loading, which the listener advances on each error.
     */
    var tryNum = 0
    var hardRetryDone = false
    var lastHttp: Int? = null
    /** Runs each time the stream becomes ready (the preview starts playback there). */
    var onReadySignal: () -> Unit = {}

    /** Loads the channel's first stream variant; playback starts with [play]. */
    fun prepare() {
        // Without a channel nothing is loaded and no status is shown.
        val c = channel ?: return
        // Resets the counters so each new channel gets a full pass over its variants plus one hard
        // retry.
        tryNum = 0; lastHttp = null; hardRetryDone = false
        onStatus("Loading ${channelDisplayName(c.name)}\u2026")
        exo.setMediaItem(Playback.item(c, Net.variants(c).first())); exo.prepare()
    }

    fun play() { exo.playWhenReady = true }
}
