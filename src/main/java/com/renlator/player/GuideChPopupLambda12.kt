package com.renlator.player

class GuideChPopupLambda12(private val guide: GuideActivity, private val channel: Channel, private val sh: String, private val classId: Int) : () -> Any? {
    override fun invoke(): Any? {
        when (classId) {
            0 -> {
        // Net.vote returns the stored vote. Anything other than 1 means the click removed an
        // earlier vote.
        val s = if (Net.vote(guide, channel, sh, 1) == 1) "👍 Thanks! More shows like this will be added to ${channelDisplayName(channel.name)}." else "Vote removed."
        guide.shortToast(s)

                Unit
            }
            else -> {
        // Mirror of the upvote case: any result other than -1 means the vote was removed.
        val s = if (Net.vote(guide, channel, sh, -1) == -1) "👎 Got it. Less of this on ${channelDisplayName(channel.name)} from tomorrow." else "Vote removed."
        guide.shortToast(s)

                Unit
            }
        }
        return Unit
    }
}
