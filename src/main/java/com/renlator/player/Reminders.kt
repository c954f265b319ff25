package com.renlator.player

/** Program reminders. */
class Reminders {

    /**
     * As a data class, two reminders with equal fields compare equal.
     */
    data class Rem(val id: Int, val sid: String?, val chName: String,
                   val title: String, val start: Long, val stop: Long)
}
