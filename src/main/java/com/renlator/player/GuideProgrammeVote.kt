/*
 * Casts a programme vote through Net.vote: classId 0 votes up, any other value votes down. A
 * returned value equal to the cast one gets the thanks toast; anything else is reported as the
 * vote being removed.
 */
package com.renlator.player

class GuideProgrammeVote(private val guide: GuideActivity, private val channel: Channel, private val title: String, private val classId: Int) : () -> Any? {
    override fun invoke(): Any? {
        when (classId) {
            0 -> {
        val message = if (Net.vote(guide, channel, title, 1) == 1) "👍 Thanks! More shows like this will be added to ${channelDisplayName(channel.name)}." else "Vote removed."
        guide.shortToast(message)

                Unit
            }
            else -> {
        val message = if (Net.vote(guide, channel, title, -1) == -1) "👎 Got it. Less of this on ${channelDisplayName(channel.name)} from tomorrow." else "Vote removed."
        guide.shortToast(message)

                Unit
            }
        }
        return Unit
    }
}
