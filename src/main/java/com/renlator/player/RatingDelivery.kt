package com.renlator.player

/**
 * Hand a finished rating string back to whatever was on screen when it was
 * started, but only if nothing newer superseded that "seq" in the meantime
 * — guards against a stale answer landing after a newer lookup started.
 */
class RatingDelivery : Runnable {
    private var time: Long = 0
    private var arg1: Any? = null
    private var arg2: Any? = null

    constructor(t: Long, d: (String) -> Unit, l: String) {
        time = t; arg1 = d; arg2 = l
    }

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        val time = this.time
        val o = arg2
        val o1 = arg1
        // The casts hold because the constructor only stores the callback in arg1 and the text in
        // arg2.
        val d = o1 as (String) -> Unit
        val l = o as String
        // Runs on the main thread, so the check and the callback happen without another lookup
        // posting in between.
        if (Ratings.seq.get() == time) d(l)
    }
}
