package com.renlator.player

import android.view.View
import java.util.WeakHashMap

// Registering a view here makes a long press on it open its menu.
class HoldMenuMap(
    val activity: GuideActivity,
) : WeakHashMap<View, () -> Unit>() {
    /**
     * Each put also installs the long-press listener on the view. A later put for the same view
     * replaces both.
     */
    override fun put(key: View, value: () -> Unit): (() -> Unit)? {
        key.setOnLongClickListener(HoldMenuLongClickListener(activity, value))
        return super.put(key, value)
    }
}
