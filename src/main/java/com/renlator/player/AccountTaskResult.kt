/*
 * Reports the end of an account or channel task on SourcesActivity's screen, with classId picking
 * the branch. Every branch first returns if the activity is finishing or destroyed, so a result
 * that arrives late touches no closed screen.
 */
package com.renlator.player

internal class AccountTaskResult(
    private val activity: SourcesActivity,
    private val message: String?,
    private val classId: Int
) : Runnable {
    override fun run() {
        when (classId) {
            0 -> {
                if (activity.isFinishing || activity.isDestroyed) return
                // A message and a signed-in state can both hold; in that case the message is shown
                // and the screen is still recreated.
                if (message != null) activity.say(message)
                // no message, or signed in: reload the screen so it shows the account
                if (message == null || Pro.signedIn(activity)) activity.recreate()
            }
            1 -> {
                if (activity.isFinishing || activity.isDestroyed) return
                activity.say(message ?: "Saved to your account. On another device, sign in and choose Restore from my account. Server sign-ins are not included.")
            }
            else -> {
                if (activity.isFinishing || activity.isDestroyed) return
                activity.refreshChecks()
                activity.say(message ?: ("Done. Your channels are in the Guide. " + UserSources.note))
            }
        }
    }
}
