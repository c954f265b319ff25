package com.renlator.player

import android.content.DialogInterface

/** "Show adult channels?" confirmed: stops hiding the Adult/XXX type and reloads the guide. */
class OptionsMenuShow(private val activity: GuideActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        Filters.hiddenTypes.remove("Adult/XXX"); Filters.save(); Repo.applyFilters(); Repo.applyLayout()
        activity.reloadGuide("adult shown")
    }
}
