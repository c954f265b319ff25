package com.renlator.player

/**
 * Hand a finished rating string back to whatever was on screen when it was
 * started, but only if nothing newer superseded that "seq" in the meantime
 * — guards against a stale answer landing after a newer lookup started.
 */
class RatingDelivery : Runnable {
    private var time: Long = 0
    private var callback: Any? = null
    private var rating: Any? = null

    constructor(seq: Long, done: (String) -> Unit, text: String) {
        time = seq; callback = done; rating = text
    }

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        val time = this.time
        // The casts hold because the constructor only stores a callback in callback and a string
        // in rating.
        val done = callback as (String) -> Unit
        val text = rating as String
        // Runs on the main thread, so the check and the callback happen without another lookup
        // posting in between.
        if (Ratings.seq.get() == time) done(text)
    }
}
