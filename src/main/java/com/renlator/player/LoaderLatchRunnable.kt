/*
 * Runs a block on whichever thread executes this runnable, stores its value in the shared ref,
 * then releases the latch so a waiting thread can read it.
 */
package com.renlator.player

import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class LoaderLatchRunnable(private val resultRef: Ref.ObjectRef<Any?>, private val block: () -> Any?, private val doneLatch: CountDownLatch, private val kind: Int) :
    java.lang.Runnable {

    override fun run() { when (kind) { 0 -> {
            val ref = resultRef
            val function = block
            val latch = doneLatch
            // Kind 0 stores a Result, so an exception from the block reaches the waiter as a
            // failure.
            ref.element = runCatching { function() }
            latch.countDown()
        }
        else -> {
            val ref = resultRef
            val function = block
            val latch = doneLatch
            ref.element = function()
            latch.countDown()
        }
    } }
}
