package com.renlator.player

import android.app.Activity
import android.content.Context
import android.util.Log
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/**
 * Background jobs on three values, picked by kind.
 * Kind 13 shares a saved list under a code, kind 14 is the loading screen's load.
 */
class ListShareAndLoadJobs(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            13 -> {
                val shareId = first as String
                val name = second as String
                val activity = third as Activity
                // Only the name and the titles are stored, in the shape "Get a list from a code"
                // reads back (IdeasRunnable kind 0). A failed store is reported as ok=false.
                var ok = true
                try { Net.store("ls-$shareId", JSONObject().put("name", name).put("t", JSONArray(Ideas.lists[name] ?: emptyList<String>()))) } catch (e: Throwable) { Log.i("BooKooIdeas", "share: $e"); ok = false }
                activity.runOnUiThread(ShareAndSignInTasks(ok, activity, name, shareId))
            }
            // LoadingActivity's worker thread: the application context, the activity and its
            // status line.
            else -> Loader.loadForGuide(first as Context, second as Activity, third as TextView)
        }
    }
}
