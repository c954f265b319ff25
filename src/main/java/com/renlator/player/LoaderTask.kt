package com.renlator.player

/** Main-thread job after fresh headlines (CloudTask 1): kind 2 repaints the guide's news crawl with the last snapshot. */
class LoaderTask(private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 2) GuideExtras.setCrawlText(null)
    }
}
