/*
 * Clears the activity's lastMenuAt on a long press, then runs the given menu action.
 */
package com.renlator.player

import android.view.View

class HoldMenuLongClickListener(
    private val activity: GuideActivity,
    private val openMenu: () -> Unit,
) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        activity.lastMenuAt = 0L
        openMenu.invoke()
        // Returning true consumes the press, so no ordinary click follows it.
        return true
    }
}
