package com.renlator.player

import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class LoaderLatchRunnable(private val f0: Ref.ObjectRef<Any?>, private val f1: () -> Any?, private val f2: CountDownLatch, private val classId: Int) :
    java.lang.Runnable {

    override fun run() { when (classId) { 0 -> {
            val ref = f0
            val f = f1
            val latch = f2
            // Stores a Result, so a throwing call is captured and the latch is always counted
            // down.
            ref.element = runCatching { f() }
            latch.countDown()
        }
        else -> {
            val ref = f0
            val function = f1
            val latch = f2
            // Stores the raw value; countDown runs only after function returns normally.
            ref.element = function()
            latch.countDown()
        }
    } }
}
