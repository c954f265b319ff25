package com.renlator.player

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Opens one of the built-in retro channels: extra "channelId" is its lineup key (Retro channels
 * have the stream id "retro-<key>"), and "play" tunes it as the guide opens. The loading screen
 * loads the lineup when needed and opens the guide on that channel.
 */
class RetroActivity : AppCompatActivity() {
    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        val next = Intent(this, LoadingActivity::class.java)
        intent.getStringExtra("channelId")?.let { next.putExtra("startupStreamId", "retro-$it") }
        if (intent.getBooleanExtra("play", false)) next.putExtra("launcherGuide", true).putExtra("resumePreview", true)
        startActivity(next)
        finish()
    }
}
