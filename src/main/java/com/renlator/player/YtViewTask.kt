/*
 * Runnable whose classId picks one YtView action: hiding tip, rotating a local-news station, or
 * destroying the web view and then failing with -2.
 */
package com.renlator.player

/** Отложенные действия YtView; classId выбирает, какое исполнять. */
internal class YtViewTask(
    private val classId: Int,
    private val view: com.renlator.player.YtView
) : Runnable {
    override fun run() {
        when (classId) {
            0 -> view.tip.visibility = android.view.View.GONE
            1 -> view.channel?.let { if (LocalNews.isLocal(it)) { android.util.Log.i("BooKooYT", "local news: scheduled rotation"); view.cycleStation() } }
            else -> { view.destroyWeb(); view.fail(-2) }
        }
    }
}
