package com.renlator.player

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/** Home-screen widget; the drawing is done by [Net.paint]. */
class BkWidget : AppWidgetProvider() {
    /**
     * Every update, for all requested widget ids, goes straight to Net.paint.
     */
    override fun onUpdate(c: Context, m: AppWidgetManager, ids: IntArray) = Net.paint(c, m, ids)
}
