/*
 * Focus listener that, when its view gains focus, refreshes the info strip for its channel through
 * GuideActivity.showCurrent, passing along the views and Ref state it was built with. Losing focus
 * does nothing, so the strip keeps showing the last focused channel.
 */
package com.renlator.player

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class ProgrammeFocusListener(private val channel: Channel,
    private val activity: GuideActivity,
    private val artKey: Ref.ObjectRef<String>,
    private val programmeTitle: TextView,
    private val programmeTime: TextView,
    private val pgFill: View,
    private val pgRest: View,
    private val pgText: TextView,
    private val pgBox: LinearLayout,
    private val programmeExtra: TextView,
    private val programmeDesc: TextView,
    private val programmeRate: TextView,
    private val metaToken: Ref.LongRef,
    private val artUrl: Ref.ObjectRef<String?>,
    private val infoArt: ImageView,
    private val infoArtPh: TextView,
    private val cellW: Int,
    private val cellH: Int,
    private val kind: Int
) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        // Both branches make the identical call, so kind does not change behaviour.
        when (kind) {
0 -> {
    if (hasFocus) {
        // The arguments match GuideRenderTask's initial showCurrent call, so a focus move and the
        // first render fill the strip the same way.
        GuideActivity.showCurrent(activity, artKey, programmeTitle, programmeTime, pgFill, pgRest, pgText, pgBox, programmeExtra, programmeDesc, programmeRate, metaToken, artUrl, infoArt, infoArtPh, cellW, cellH, channel)
    }
}
else -> {
    if (hasFocus) {
        GuideActivity.showCurrent(activity, artKey, programmeTitle, programmeTime, pgFill, pgRest, pgText, pgBox, programmeExtra, programmeDesc, programmeRate, metaToken, artUrl, infoArt, infoArtPh, cellW, cellH, channel)
    }
}
        }
    }
}
