package com.renlator.player

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity

/**
 * The launcher. It shows the brand intro, then sends a first run into the setup wizard and any
 * other start on to the loading screen, which opens the guide on the last channel when
 * Settings.startLast is on.
 */
class MainActivity : AppCompatActivity() {
    companion object {
        /** Set once this process has started; the guide menu's reset clears it to start from scratch. */
        @Volatile var autoDone = false
        // The intro runs 3340 ms (SplashBrand's grow and shine).
        const val INTRO_MS = 3340L
    }

    private lateinit var root: FrameLayout
    private var splash: SplashBrand? = null
    private val go = IdeasPostedJobs(6, this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Startup breaker: armed here and cleared by the guide once it has run 10 s
        // (GuideActivityTask 1); a start that never got there counts as one failure.
        val sp = getSharedPreferences("bookoo", MODE_PRIVATE)
        val fails = if (sp.getBoolean("safeStartupArmed", false)) (sp.getString("safeStartupFails", "")?.toIntOrNull() ?: 0) + 1 else 0
        sp.edit().putBoolean("safeStartupArmed", true).putString("safeStartupFails", fails.toString()).apply()
        root = FrameLayout(this)
        setContentView(root)
        // The intro and its voice play once per process start.
        if (!autoDone) splash = SplashBrand(this).also { it.attach(root, true) }
    }

    override fun onResume() {
        super.onResume()
        root.postDelayed(go, if (autoDone) 0L else INTRO_MS)
    }

    override fun onPause() {
        root.removeCallbacks(go)
        super.onPause()
    }

    override fun onDestroy() {
        splash?.release()
        super.onDestroy()
    }

    fun autoStart(reason: String) {
        if (isFinishing || isDestroyed) return
        val sp = getSharedPreferences("bookoo", MODE_PRIVATE)
        // Loader writes "type" on the first lineup load, which the wizard ends in.
        val firstRun = sp.getString("type", "").isNullOrEmpty()
        val sid = sp.getString("lastSid", null)
        // After two starts in a row that never reached the guide, the last channel is not resumed.
        val safe = (sp.getString("safeStartupFails", "")?.toIntOrNull() ?: 0) >= 2
        val resume = !firstRun && !autoDone && !safe && sid != null && Settings.startLast(this)
        Log.i("BooKooAuto", "start reason=$reason firstRun=$firstRun resume=$resume last=$sid")
        val next = if (firstRun) Intent(this, SourcesActivity::class.java)
        else Intent(this, LoadingActivity::class.java)
        // The guide opens on the last channel and plays it, as a launcher channel does.
        if (resume) next.putExtra("startupStreamId", sid).putExtra("launcherGuide", true).putExtra("resumePreview", true)
        autoDone = true
        startActivity(next)
        overridePendingTransition(0, 0)
        finish()
    }
}
