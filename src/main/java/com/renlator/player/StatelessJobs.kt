package com.renlator.player

/**
 * Stateless jobs handed on as values. The object itself and
 * noOp do nothing: a popup row that only informs, and the rebind after an order change the dialog
 * has already applied. rebuildAfterAdsRemoval and rebuildAfterRemoval, the tasks that SourcesActivity.work runs after a
 * removal, rebuild the personal sources as after an add. officialLiveChannels makes OfficialLive's channels.
 */
object StatelessJobs : () -> Unit {
    override fun invoke() {}

    @JvmField val noOp: () -> Unit = this

    /** Each catalog entry as a live YouTube channel (yt:live:<channel id>, streamId yt-<key>). */
    @JvmField val officialLiveChannels: () -> List<Channel> = {
        OfficialLive.LIST.map { val l = it as OfficialLive.L; Channel(l.name, "yt:live:" + l.channelId, l.logo, l.group, null, "yt-" + l.key) }
    }

    @JvmField val rebuildAfterAdsRemoval: () -> Unit = SourcesRebuildTask.INSTANCE
    @JvmField val rebuildAfterRemoval: () -> Unit = SourcesRebuildTask.INSTANCE
}
