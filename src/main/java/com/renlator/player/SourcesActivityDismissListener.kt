/*
 * On dismiss, detaches layout from the scroll view, then runs onClose, so the callback sees the
 * layout already removed.
 */
package com.renlator.player

import android.content.DialogInterface
import android.widget.LinearLayout
import android.widget.ScrollView

internal class SourcesActivityDismissListener(private val view: ScrollView, private val layout: LinearLayout, private val onClose: () -> Unit) : DialogInterface.OnDismissListener {
        override fun onDismiss(dialog: DialogInterface) {
            view.removeView(layout)
            onClose()
        }
    }
