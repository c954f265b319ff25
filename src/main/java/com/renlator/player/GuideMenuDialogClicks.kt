package com.renlator.player

import android.content.DialogInterface

/** kind 0: "Show only…" picked genre filter `which`; else: "Reset layout?" confirmed. */
class GuideMenuDialogClicks(private val guide: GuideActivity, private val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (kind == 0) {
            // The filter cycle steps one on from the index it finds, so it is set one before the pick.
            guide.genreFilter = (which - 1 + guide.FILTERS.size) % guide.FILTERS.size
            guide.filterCycle?.invoke()
        } else {
            Layout.groupOrder.clear(); Layout.hiddenGroups.clear(); Layout.hiddenCh.clear()
            Layout.chGroup.clear(); Layout.chOrder.clear(); Layout.favs.clear()
            Layout.save()
            guide.reloadGuide("layout reset")
        }
    }
}
