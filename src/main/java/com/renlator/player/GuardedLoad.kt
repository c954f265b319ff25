package com.renlator.player

import android.util.Log
import java.util.concurrent.Callable

/**
 * Runs a source loader. If it throws, the error is logged, the fallback is used
 * instead, and (when the source has a label) a message naming the failed source
 * is returned alongside the result.
 */
class GuardedLoad(val load: () -> Any?, val label: String?, val fallback: () -> Any?) : Callable<Any?> {
    override fun call(): Any? {
        var failure: String?
        val pair = try {
            val result = load()
            Pair(result, null)
        } catch (e: Throwable) {
            val label = this.label
            Log.i("BooKooSrc", (label ?: "source") + ": " + e)
            val result = fallback()
            if (label != null) {
                val message = e.message
                failure = label + ": " + (message ?: "couldn't load")
            } else {
                failure = null
            }
            Pair(result, failure)
        }
        return pair
    }
}
