package com.renlator.player

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.StateListDrawable
import android.media.AudioManager
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import kotlin.math.min

// Shared base for the setup-wizard pages: back-key handling, the step/title header and a row of buttons.
// Subclasses may override backTo (the page opened on back).
abstract class WizPage : AppCompatActivity() {
    lateinit var root: LinearLayout
    open val backTo: Class<*>? get() = null   // null: back just closes the page

    override fun dispatchKeyEvent(e: KeyEvent): Boolean =
        when {
            (e.keyCode == KeyEvent.KEYCODE_ESCAPE || (e.keyCode == KeyEvent.KEYCODE_DEL && currentFocus !is EditText)) -> {
                // Both the down and up events are consumed so neither reaches the focused view;
                // Back fires once, on release.
                if (e.action == KeyEvent.ACTION_UP) onBackPressedDispatcher.onBackPressed(); true   // Esc, or DEL outside a text field, acts as Back
            }
            else -> super.dispatchKeyEvent(e)
        }

    fun View.focusRow() {   // rounded background with a focus tint, for a focusable row
        isFocusable = true; isClickable = true
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), Net.round(this@WizPage, 0xFF1C2B3F.toInt(), 0xFF4FC3F7.toInt(), 10, 2))
            addState(intArrayOf(), Net.round(this@WizPage, Color.TRANSPARENT, Color.TRANSPARENT, 10, 0))
        }
    }
    fun navRow(vararg btns: Pair<String, () -> Unit>): ArrayList<Button> {   // equal-width buttons in one row
        val row = LinearLayout(this)
        Net.add(root, row, 16)
        val list = ArrayList<Button>(btns.size)
        for ((label, act) in btns) {
            val b = Net.button(this, label, act)
            // Zero width with weight 1 splits the row evenly; every button, the last included,
            // gets an 8dp end margin.
            row.addView(b, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = Net.dp(this@WizPage, 8) })
            list.add(b)
        }
        return list
    }
    val hub get() = intent.getBooleanExtra("hub", false)   // started from the hub: save in place instead of moving forward

    fun next(c: Class<*>) {
        // The page finishes in both cases, so a wizard page is not left on the back stack; going
        // back has to recreate it through backTo.
        if (hub) toast("Saved") else startActivity(Intent(this, c))
        finish()                                            // hub: settings saved in place; wizard: forward
    }

    /**
     * Must run before navRow, which adds to root.
     */
    fun page(step: Int = 0, title: String, subtitle: String, scroll: Boolean = true) {   // step > 0 shows the wizard step bar (not when started from the hub); 0 = no step
        volumeControlStream = AudioManager.STREAM_MUSIC
        root = Net.vbox(this).apply { setPadding(Net.dp(this@WizPage, 24), Net.dp(this@WizPage, 20), Net.dp(this@WizPage, 24), Net.dp(this@WizPage, 24)) }
        if (step > 0 && !hub) Net.add(root, Net.stepBar(this, step), 0)
        Net.add(root, Net.label(this, title, 24f, Color.WHITE), if (step > 0 && !hub) 14 else 0)
        Net.add(root, Net.label(this, subtitle, 14f, 0xFF93A1B3.toInt()), 4)
        // Content block at most 1100dp wide, centered horizontally in the window, whether the page scrolls or not.
        val centered = FrameLayout(this).apply {
            // Width is the smaller of the screen width and 1100dp. For example, at density 2 that
            // is 2200px, so a 1920px-wide screen gives 1920px and the page fills it.
            addView(root, FrameLayout.LayoutParams(min(this@WizPage.resources.displayMetrics.widthPixels, Net.dp(this@WizPage, 1100)), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL))
        }
        // isFillViewport stretches the content to at least the screen height, so the background
        // covers short pages.
        if (scroll) setContentView(ScrollView(this).apply { isFillViewport = true; setBackgroundColor(0xFF0B0D12.toInt()); addView(centered, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) })
        else { centered.setBackgroundColor(0xFF0B0D12.toInt()); setContentView(centered) }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {   // from the hub: just close; in the wizard: open the previous page first
            // next() finished the previous page, so it is started again here before this one
            // closes.
            override fun handleOnBackPressed() { if (!hub) backTo?.let { startActivity(Intent(this@WizPage, it)) }; finish() }
        })
    }
    /** A page without the step bar: page(0, title, subtitle). */
    fun page(title: String, subtitle: String) = page(0, title, subtitle)

    // Net's view helpers with this page as the context.
    fun dp(v: Int): Int = Net.dp(this, v)
    fun round(fill: Int, stroke: Int?, radiusDp: Int, strokeDp: Int) = Net.round(this, fill, stroke, radiusDp, strokeDp)
    fun vbox(c: Context): LinearLayout = Net.vbox(c)
    fun label(t: String, sp: Float, color: Int): TextView = Net.label(this, t, sp, color)

    /** The app's own settings (bookoo_free), where the plug-in and layout keys live. */
    fun prefs(): SharedPreferences = getSharedPreferences("bookoo_free", MODE_PRIVATE)

    /** Leaves the wizard for the TV: the loading screen reloads the lineup and opens the guide. */
    fun returnHome() {
        startActivity(Intent(this, LoadingActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    private var armed: String? = null
    private var armedAt = 0L
    /**
     * A step that can't be undone asks twice: the first press only warns, the same press again
     * within 4 s returns true.
     */
    fun confirm(t: String): Boolean {
        val now = SystemClock.uptimeMillis()
        if (armed == t && now - armedAt < 4000) { armed = null; return true }
        armed = t; armedAt = now
        toast2("Press again to confirm: $t")
        return false
    }

    /** A short toast. */
    fun toast2(t: String) { try { Toast.makeText(this, t, Toast.LENGTH_SHORT).show() } catch (_: Throwable) {} }

    /**
     * Any failure to show the toast is ignored.
     */
    fun toast(t: String) { try { Toast.makeText(this, t, Toast.LENGTH_LONG).show() } catch (_: Throwable) {} }
}
