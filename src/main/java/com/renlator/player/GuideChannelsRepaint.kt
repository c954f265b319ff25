package com.renlator.player

/** Main-thread job after the user channels were re-applied (kind 0): hand them to the guide and repaint it, as Ideas.saveLists does. */
class GuideChannelsRepaint(private val kind: Int) : Runnable {
    override fun run() {
        UserSources.ensureChannels(); UserSources.ensureFastRow()
    }
}
