/*
 * Receives a finished programme-guide fill and publishes it. The map is stored under
 * Loader.epgLock only if gen still equals Loader.guideGen, so a fill from an older load cannot
 * overwrite a newer one; Loader.publish is then called with this gen either way, and the timing is
 * logged.
 */
package com.renlator.player

import android.os.SystemClock
import android.util.Log

import kotlin.text.startsWith

/**
 * gen ties the result to one load; t0 is an elapsedRealtime start used for the duration.
 */
class GuideFillCallback(
    val gen: @ParameterName("gen") Int,
    val t0: Long,
) : (Map<String, List<Programme>>, String) -> Unit {

    override fun invoke(
        m: @ParameterName("m") Map<String, List<Programme>>,
        src: @ParameterName("src") String,
    ) {
                    synchronized(Loader.epgLock) { if (gen == Loader.guideGen.get()) Loader.freeEpg = m }
                    Loader.publish(gen)
                    // Keys starting with # are left out of the count; for example, keys A, B and
                    // #x count as 2.
                    val n = m.count { !it.key.startsWith("#") }
                    Log.i("BooKooPerf", "guide_fill src=$src channels=$n in " +
                        "${SystemClock.elapsedRealtime() - t0} ms" +
                        " (process +${SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime()} ms)" +
                        if (!Loader.firstFillLogged) " FIRST" else "")
                    // Only the first fill logged in the process gets FIRST.
                    Loader.firstFillLogged = true
    }
}

/** LoaderRunnable builds this publisher under this name. */
typealias GuidePub = GuideFillCallback
