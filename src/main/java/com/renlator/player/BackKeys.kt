/*
 * Remaps hardware keys and tracks the resumed activity as a set of activity lifecycle callbacks,
 * choosing its job from the kind passed to the constructor. With kind 0, only onActivityCreated
 * does anything: it wraps each new activity's window callback so chosen keys arrive as Back. With
 * any other kind, only the resume and pause callbacks act: they set Pro.cur, then flush and clear
 * it when that same activity pauses.
 */
package com.renlator.player

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.KeyEvent
import android.view.Window
import android.widget.EditText
import java.lang.ref.WeakReference

/**
 * Kind 0 maps Escape, and Delete outside text fields, to Back; any other kind keeps [Pro.cur]
 * pointing at the resumed activity.
 */
class BackKeys(private val kind: Int) : Application.ActivityLifecycleCallbacks {

    /**
     * Kotlin delegation with "by delegate" sends every other Window.Callback method to the
     * original callback, so only key dispatch changes.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (kind != 0) return
        val window = activity.window ?: return
        val delegate = window.callback ?: return
        window.callback = object : Window.Callback by delegate {
            override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                // The focus check runs on each event, so Delete still edits text while an EditText
                // has focus. The new event keeps the original down time, event time, action and
                // repeat count, so down and up pairs still match for Back handling.
                return if (event.keyCode == 111 || (event.keyCode == 67 && activity.currentFocus !is EditText)) {
                    delegate.dispatchKeyEvent(
                        KeyEvent(
                            event.downTime,
                            event.eventTime,
                            event.action,
                            KeyEvent.KEYCODE_BACK,
                            event.repeatCount,
                        ),
                    )
                } else {
                    delegate.dispatchKeyEvent(event)
                }
            }
        }
    }

    override fun onActivityStarted(activity: Activity) { }

    override fun onActivityResumed(activity: Activity) {
        if (kind != 0) {
            Pro.cur = WeakReference(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // The identity check means pausing an activity that is not the tracked one leaves Pro.cur
        // and its flush alone.
        if (kind != 0 && Pro.cur?.get() === activity) {
            Pro.flush(activity)
            Pro.cur = null
        }
    }

    override fun onActivityStopped(activity: Activity) { }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) { }

    override fun onActivityDestroyed(activity: Activity) { }

    companion object {
        /**
         * INSTANCE has kind 0, so it only remaps keys and never touches Pro.cur.
         */
        @JvmField
        val INSTANCE = BackKeys(0)
    }
}
