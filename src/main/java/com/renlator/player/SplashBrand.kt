/*
 * Plays the launch intro inside a given FrameLayout: attach() builds an animated brand view and,
 * if anything throws, tears down with release() and shows a fixed logo instead. The animated path
 * runs a grow-and-fade animator and a delayed shine animator together, and may also load a startup
 * sound whose load listener receives this object. The animator set and sound pool are kept in
 * fields so release() can cancel and free them when the intro is no longer shown.
 */
package com.renlator.player

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.graphics.Color
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.renlator.bktvxmobile.R

// The launch intro: the brand text fades and grows in, a shine sweeps across it,
// and the startup voice plays once when sound is allowed.
class SplashBrand(val activity: AppCompatActivity) {
    /**
     * Held so release() can cancel the running animation.
     */
    var set: AnimatorSet? = null
    var pool: SoundPool? = null
    var soundId = 0
    // Set by release(); the sound load listener checks it before playing.
    @Volatile var released = false
    /**
     * Makes the sound start at most once per instance, even if attachText runs again.
     */
    var played = false

    fun attach(layout: FrameLayout, allowSound: Boolean) {
        try {
            attachText(layout, allowSound)
        } catch (t: Throwable) {
            Log.e("BooKooSplash", "intro failed, static fallback: $t", t)
            release()
            try {
                fallbackStatic(layout)
            } catch (t2: Throwable) {}
            SystemClock.uptimeMillis()
        }
    }

    // The animated intro. Any throw out of here falls back to the static logo in attach().
    fun attachText(layout: FrameLayout, allowSound: Boolean) {
        layout.removeAllViews()
        layout.clipChildren = false
        layout.clipToPadding = false
        layout.setBackgroundColor(Color.BLACK)
        val intro = Brand3DTextView(activity)
        intro.contentDescription = "RenlaTor loading"
        intro.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        // These start values match the first values of the grow animator, so the first frame does
        // not jump.
        intro.alpha = 0f
        intro.scaleX = 0.82f
        intro.scaleY = 0.82f
        intro.shinePos = -0.35f
        // The -1, -1 pair is MATCH_PARENT for width and height.
        layout.addView(intro, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))

        SystemClock.uptimeMillis()
        val scaleMs = 1200L
        val shineMs = 1400L
        val shineDelay = 900L
        val settle = DecelerateInterpolator(1.6f)
        val grow = ObjectAnimator.ofPropertyValuesHolder(intro,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 0.82f, 1f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.82f, 1f),
            PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f)).apply {
            duration = scaleMs
            interpolator = settle
        }
        // The shine waits 900 ms, so it begins while the 1200 ms grow is still running, and lasts
        // 1400 ms, ending the whole sequence 2300 ms after start.
        val shine = ObjectAnimator.ofFloat(intro, Brand3DTextView.SHINE, -0.3f, 1.25f).apply {
            duration = shineMs
            startDelay = shineDelay
            interpolator = settle
        }
        set = AnimatorSet().apply {
            playTogether(grow, shine)
            start()
        }
        Log.i("BooKooSplash", "anim start totalMs=3340 scaleMs=$scaleMs shineMs=$shineMs sound=$allowSound text3d=true noSpin=true noShatter=true blackBg=true")
        if (allowSound && !played) {
            played = true
            // A sound failure only leaves the intro silent.
            try {
                val attrs = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                // One stream is enough for the single voice clip.
                pool = SoundPool.Builder().setMaxStreams(1).setAudioAttributes(attrs).build()
                // Loading is asynchronous, so playback is left to the listener once the clip has
                // loaded.
                soundId = pool!!.load(activity, R.raw.startup_voice, 1)
                pool!!.setOnLoadCompleteListener(SplashVoicePlayer(this))
            } catch (t: Throwable) {
                Log.w("BooKooSplash", "sound init failed: ${t.message}")
            }
        }
    }

    fun release() {
        // The flag is raised before the pool is freed, so a late load callback sees the intro as
        // gone.
        released = true
        // Each step is guarded and its field nulled, so release() can run more than once,
        // including from attach()'s error path.
        try { set?.cancel() } catch (t: Throwable) {}
        set = null
        try { pool?.release() } catch (t: Throwable) {}
        pool = null
    }

    // Static logo shown when the animated intro cannot run.
    private fun fallbackStatic(layout: FrameLayout) {
        layout.removeAllViews()
        layout.setBackgroundColor(Color.BLACK)
        val logo = Brand3DTextView(activity)
        logo.contentDescription = "RenlaTor loading"
        // A fixed shine position with no animation; alpha and scale keep their defaults, so the
        // logo is fully visible at once.
        logo.shinePos = 0.42f
        layout.addView(logo, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
    }
}
