/*
 * Handles SoundPool's load callback for the splash sound: once brand is released nothing happens,
 * a successful load of brand.soundId plays once, any other load is only logged, and any throwable
 * is caught and logged.
 */
package com.renlator.player

import android.content.Context
import android.media.AudioManager
import android.media.SoundPool
import android.util.Log

// Plays the startup voice once it has loaded, at 80% of the current media volume.
class SplashVoicePlayer(private val brand: SplashBrand) : SoundPool.OnLoadCompleteListener {
    override fun onLoadComplete(sp: SoundPool, id: Int, status: Int) {
        try {
            if (!brand.released) {
                if (status == 0 && id == brand.soundId) {
                    val am = brand.activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    var max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    // A zero maximum would make the division below give infinity or NaN.
                    if (max < 1) {
                        max = 1
                    }
                    val cur = am.getStreamVolume(AudioManager.STREAM_MUSIC)
                    // Example: media volume 10 of 15 gives 10 / 15 × 0.8 ≈ 0.53 on both channels.
                    val vol = cur.toFloat() / max * 0.8f
                    val streamId = sp.play(id, vol, vol, 1, 0, 1f)
                    Log.i("BooKooSplash", "voice played streamId=$streamId vol=$vol mediaVol=$cur/$max")
                } else {
                    Log.w("BooKooSplash", "sound load status=$status id=$id")
                }
            }
        } catch (t: Throwable) {
            Log.w("BooKooSplash", "sound play failed: ${t.message}")
        }
    }
}
