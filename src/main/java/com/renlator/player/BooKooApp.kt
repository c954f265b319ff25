/*
 * Sets up process-wide state before any screen opens. It stores the base context for WebChannels,
 * chains a crash handler in front of the previous one, and restores the saved theme index. It
 * installs one shared Coil image loader sized to the heap and device class, registers activity
 * lifecycle callbacks, and restores reminders on a background thread.
 */
package com.renlator.player

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.util.Log
import coil.Coil
import coil.ImageLoader
import coil.decode.SvgDecoder
import coil.disk.DiskCache
import coil.memory.MemoryCache

class BooKooApp : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // attachBaseContext runs before onCreate, so WebChannels.appCtx is set before any other
        // startup step.
        WebChannels.appCtx = base
    }
    override fun onCreate() {
        super.onCreate()
        // Önceki yakalayıcı korunur, yenisine devredilir.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(SafetyUncaughtHandler(this, prev))
        // The stored index is clamped to the COLORS range, so a stale value cannot index past the
        // array.
        Theme.index = getSharedPreferences("bookoo_free", MODE_PRIVATE).getInt("theme", 0)
            .coerceIn(0, Theme.COLORS.size - 1)
        Theme.tints.clear()
        // Uygulamaya özel Coil yükleyicisi: SVG desteği, düşük RAM'de RGB565, geçiş yok.
        val app = applicationContext
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val lowRam = am?.isLowRamDevice == true
        val loader = ImageLoader.Builder(app)
            .components { add(SvgDecoder.Factory()) }
            .memoryCache {
                // The budget is 30% of heap headroom, meaning max heap minus what is currently
                // used.
                val budget = (Runtime.getRuntime().maxMemory() -
                    (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())) * 0.30
                val cap = if (lowRam) 16 shl 20 else 48 shl 20
                // The size is the budget clamped between 12 MiB and the cap. For example, 200 MiB
                // of headroom gives 60 MiB, which is cut to 48 MiB on a normal device or 16 MiB on
                // a low-RAM one.
                MemoryCache.Builder(app).maxSizeBytes(minOf(maxOf((12 shl 20).toDouble(), budget), cap.toDouble()).toInt()).build()
            }
            .diskCache {
                DiskCache.Builder().directory(app.cacheDir.resolve("bookoo_art")).build()
            }
            .allowRgb565(lowRam)
            .crossfade(false)
            .respectCacheHeaders(false)
            .build()
        Coil.setImageLoader(loader)
        registerActivityLifecycleCallbacks(BackKeys.INSTANCE)
        registerActivityLifecycleCallbacks(StatsHookCallbacks(this))
        Net.app = applicationContext
        // A failure here is only logged and does not stop startup.
        try { registerActivityLifecycleCallbacks(BackKeys(1)) }
        catch (e: Exception) { Log.w("BooKooRemind", "track failed: $e") }
        // Hatırlatıcılar arka plan ipliğinde geri yüklenir.
        Thread({ Remind.restore(this) }, "bk-" + "remindRestore").start()
    }
}
