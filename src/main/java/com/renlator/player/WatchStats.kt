package com.renlator.player

import android.content.Context

/** Watch-time stats of the current profile; the counting lives in [Pro.flush]. */
object WatchStats {
    fun flush(c: Context) = Pro.flush(c)
}
