package com.renlator.player

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): does the host's part, as Android does. Robolectric has already made the Application
 * named in the manifest; this starts the MAIN/LAUNCHER activity, runs its looper, follows each activity
 * that it starts, prints each one it reaches and saves a PNG of its screen under target/screens/.
 * Run it with `mvn test -Dtest=StartApp`; a plain `mvn test` leaves it out. The app's outside https calls
 * go to the local stand-in server (stubs/StandIn.kt). A fresh install stops in the setup wizard;
 * `-Dstart.setupDone=true` starts as on a device whose setup has run once (the lineup type Loader records).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class StartApp {
    @Test
    fun start() {
        stubs.StandIn.install()
        val app = RuntimeEnvironment.getApplication()
        println("START application ${app.javaClass.name}")
        if (System.getProperty("start.setupDone") == "true")
            app.getSharedPreferences("bookoo", 0).edit().putString("type", "free").commit()
        var next: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var steps = 0
        while (next != null && steps++ < 10) {
            val name = next.component!!.className
            val cls = try { Class.forName(name) } catch (e: ClassNotFoundException) {
                println("START $name is not built yet"); return
            }
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(cls as Class<Activity>, next).setup().get()
            repeat(10) { Thread.sleep(300); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) }
            println("START reached $name")
            shot(activity)
            next = shadowOf(app).nextStartedActivity ?: shadowOf(activity).nextStartedActivity
        }
    }

    private fun shot(a: Activity) {
        val v = a.window.decorView
        if (v.width <= 0 || v.height <= 0) return
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        val out = File("target/screens/${a.javaClass.simpleName}.png")
        out.parentFile.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("START screen saved to $out")
    }
}
