/*
 * Flips the guide's auto-scroll from its button. It updates the flag that GuideAutoScroller reads,
 * the button label and the stored autoScroll preference, then stops the scroller's posted loop and
 * restarts it if auto-scroll is now on.
 */
package com.renlator.player

import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class GuideAutoScrollToggle(private val autoOn: Ref.BooleanRef,
                                           private val guide: GuideActivity,
                                           private val autoBtn: TextView,
                                           private val autoWait: Ref.IntRef,
                                           private val vs: ScrollView,
                                           private val tick: GuideAutoScroller) : Function0<Unit> {

    public override fun invoke() {
        autoOn.element = !autoOn.element
        autoBtn.setText(if (autoOn.element) "■ Auto-scroll: On" else "▶ Auto-scroll: Off")
        autoWait.element = 0
        guide.getSharedPreferences("bookoo", 0).edit().putBoolean("autoScroll", autoOn.element).apply()
        // The pending tick is removed before posting, so turning auto-scroll on again never leaves
        // two tick loops scrolling at once.
        vs.removeCallbacks(tick)
        if (autoOn.element) {
            vs.post(tick)
        }
        guide.shortToast(if (autoOn.element) "Auto-scroll on — press any arrow to pause for 15 s" else "Auto-scroll off")
    }
}
