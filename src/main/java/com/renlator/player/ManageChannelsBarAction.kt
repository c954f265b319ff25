package com.renlator.player

import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.jvm.internal.Ref

/**
 * Handles one manage-channels bar action: kind 0 steps the selection back one, kind 1 steps it
 * forward one, and any other kind toggles whether the selected channel is hidden.
 */
internal class ManageChannelsBarAction(
    private val kind: Int,
    private val rowsBox: LinearLayout,
    private val scroll: ScrollView,
    private val activity: GuideActivity,
    private val list: ArrayList<Channel>,
    private val hid: MutableSet<String>,
    private val grab: Ref.BooleanRef,
    private val changed: Ref.BooleanRef,
    private val sel: Ref.IntRef,
) : () -> Unit {
    override fun invoke() {
            when (kind) {
                0 -> {
                    // grab is true only while the step call runs and is cleared once it returns.
                    grab.element = true
                    GuideActivity.manageChannelsStep(
                        -1,
                        rowsBox,
                        scroll,
                        activity,
                        list,
                        hid,
                        grab,
                        changed,
                        sel
                    )
                    grab.element = false
                }

                1 -> {
                    grab.element = true
                    GuideActivity.manageChannelsStep(
                        +1,
                        rowsBox,
                        scroll,
                        activity,
                        list,
                        hid,
                        grab,
                        changed,
                        sel
                    )
                    grab.element = false
                }

                else -> {
                    // Toggle the selected channel's hidden state
                    val key = Layout.key(list[sel.element])
                    // add returns false when the key is already present, so a hidden channel is
                    // shown again.
                    if (!hid.add(key)) hid.remove(key)
                    // Unlike the step branches, grab is left true after this re-render.
                    grab.element = true
                    GuideActivity.manageChannelsRender(
                        rowsBox,
                        list,
                        scroll,
                        hid,
                        activity,
                        changed,
                        sel
                    )
                }
            }
        }
}
