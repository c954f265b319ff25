package com.renlator.player

import android.content.Context
import android.view.View
import android.widget.FrameLayout

// Root layout of YtView and TrailerOverlay; kind tells which one owns it
internal open class YtViewRootLayout(context: Context, private val kind: Int) : FrameLayout(context) {
        /**
         * Leaving the list unfilled means focus search never lands on a child view.
         */
        override fun addFocusables(views: java.util.ArrayList<View>, direction: Int, focusableMode: Int) {
            // Neither owner lets anything inside this layout take focus.
        }
    }
