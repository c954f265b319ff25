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
        val function = this.load
        val function1 = this.fallback
        var s: String?
        val pair = try {
            val o = function()
            Pair(o, null)
        } catch (e: Throwable) {
            val s1 = this.label
            Log.i("BooKooSrc", (s1 ?: "source") + ": " + e)
            val o = function1()
            if (s1 != null) {
                val message = e.message
                s = s1 + ": " + (message ?: "couldn't load")
            } else {
                s = null
            }
            Pair(o, s)
        }
        return pair
    }
}
