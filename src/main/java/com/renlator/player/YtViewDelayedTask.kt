/*
 * Runnable that YtView code posts with a number and a payload. Kind 0 fails with -1 if the embed
 * is still not ready for that gen. Kind 1 reports a duration, and any other kind replays play
 * while the channel is current.
 */
package com.renlator.player

/** Отложенные действия YtView с числом и данными; classId выбирает, какое исполнять. */
internal class YtViewDelayedTask(
    private val classId: Int,
    private val number: Int,
    private val view: com.renlator.player.YtView,
    private val payload: Any?
) : Runnable {
    /**
     * Always builds kind 1, with what as the video id and number as the duration.
     */
    constructor(view: com.renlator.player.YtView, what: String, number: Int) : this(1, number, view, what)

    override fun run() {
        when (classId) {
            0 -> { val what = payload as String; if (number == view.gen && !view.ready && view.channel != null) { android.util.Log.w("BooKooYT", "embed timeout " + what); view.fail(-1) } }
            1 -> { val id = payload as String; val channel = view.channel; if (channel != null && id.isNotBlank() && number > 0) YtChannels.reportDuration(channel, id, number) }
            else -> { val channel = payload as Channel?; if (number == view.gen && channel != null && view.channel == channel) view.play(channel) }
        }
    }
}
