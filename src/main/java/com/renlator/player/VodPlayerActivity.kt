package com.renlator.player

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.ui.PlayerView

/**
 * Full-screen player for a library title (intent data = its URL, extra "next" = the title after it), built on
 * the preview's [StreamPlayer]; when the title ends it plays [next], if any, else closes (StreamPlayerListener kind 1).
 */
class VodPlayerActivity : Activity() {
    var next: RetroItem? = null
    var cancelled = false
    lateinit var sp: StreamPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sp = StreamPlayer(this, true) {}
        sp.exo.addListener(StreamPlayerListener(1, this))
        next = intent.getSerializableExtra("next") as RetroItem?
        setContentView(PlayerView(this).apply { setShutterBackgroundColor(Color.BLACK); player = sp.exo })
        val url = intent.dataString ?: return finish()
        sp.exo.setMediaItem(MediaItem.fromUri(url)); sp.exo.prepare(); sp.play()
    }

    fun playNext(item: RetroItem) {
        next = null
        val url = item.mediaUrl?.replace("{LOCAL}", LocalServer.base(this)) ?: return finish()
        sp.exo.setMediaItem(MediaItem.fromUri(url)); sp.exo.prepare(); sp.play()
    }

    override fun onDestroy() {
        cancelled = true
        if (::sp.isInitialized) sp.exo.release()
        super.onDestroy()
    }
}
