/*
 * Runs a self-rescheduling five-second poll of the remote room, with the network call on a worker
 * thread.
 */
package com.renlator.player

import android.app.Activity
import android.content.Context
import org.json.JSONObject

/** Polls the remote room every 5s while its generation is current and the activity is alive. */
internal class RemoteTick(val gen: Int, private val activity: Activity, private val context: Context, private val action: (JSONObject) -> Unit) : Runnable {
    override fun run() {
        if (Remote.gen != gen || activity.isFinishing || activity.isDestroyed) return
        Thread {
            val msg = Remote.poll(context) ?: return@Thread
            // gen is checked again because it can change while the poll runs off the main thread.
            Remote.main.post { if (Remote.gen == gen) action(msg) }
        }.start()
        Remote.main.postDelayed(this, 5_000)
    }
}
