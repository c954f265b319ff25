package com.renlator.player

/**
 * Stateless jobs handed on as values; Java names this class BannerArt$face$2. The object itself and
 * INSTANCE2 do nothing: a popup row that only informs, and the rebind after an order change the dialog
 * has already applied. INSTANCE11 and INSTANCE17, the tasks that SourcesActivity.work runs after a
 * removal, rebuild the personal sources as after an add. INSTANCE6 makes OfficialLive's channels.
 */
object BannerArtFace2 : () -> Unit {
    override fun invoke() {}

    @JvmField val INSTANCE2: () -> Unit = this

    /** Each catalog entry as a live YouTube channel (yt:live:<channel id>, streamId yt-<key>). */
    @JvmField val INSTANCE6: () -> List<Channel> = {
        OfficialLive.LIST.map { val l = it as OfficialLive.L; Channel(l.name, "yt:live:" + l.channelId, l.logo, l.group, null, "yt-" + l.key) }
    }

    @JvmField val INSTANCE11: () -> Unit = SourcesActivityOnCreateExternalSyntheticLambda13.INSTANCE
    @JvmField val INSTANCE17: () -> Unit = SourcesActivityOnCreateExternalSyntheticLambda13.INSTANCE
}
