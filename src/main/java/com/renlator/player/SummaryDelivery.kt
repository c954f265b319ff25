package com.renlator.player

// Bulunan açıklamayı ana thread'de `done`'a teslim eden Runnable.
internal class SummaryDelivery(
    private val done: (String) -> Unit,
    private val summary: String
) : Runnable {
    /**
     * Runs `done` on whichever thread this is posted to, not the fetch thread.
     */
    override fun run() = done(summary)
}
