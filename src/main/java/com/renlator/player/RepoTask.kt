package com.renlator.player

/** Runs a listener that was handed on (CloudTask 3: the guide listener after the Retro warm-up, kind 2). */
class RepoTask(private val listener: () -> Unit, private val kind: Int) : Runnable {
    override fun run() {
        listener()
    }
}
