package com.renlator.player

import android.content.Context
import android.os.SystemClock
import java.io.File

class FeedTask(val context: Context, val s: String, val set: HashSet<String>, val maps: Array<Map<String, List<Programme>>?>, val function: (Map<String, List<Programme>>, String) -> Unit, val i: Int ): Runnable {
    override fun run() {
        val n = this

        val cacheDir = n.context.cacheDir
        val dir = File(cacheDir, "epg")
        dir.mkdirs()
        // The name comes from the url's hashCode, so two urls with equal hashes share one file.
        val file = File(dir, "feed-" + Integer.toHexString(n.s.hashCode()) + ".xml.gz")
        val t = SystemClock.elapsedRealtime()
        // When this returns false, nothing is published and this feed's slot stays null.
        if (Net.cached(n.context , n.s , file , 3 * 60000, null))
            try {
                val parsed = GuideData.parseFile(file,n.set,null)
                // merge every part loaded so far; earlier parts win on duplicate keys
                synchronized(n.maps) {
                    maps[n.i] = parsed
                    val snapshot = HashMap<String, List<Programme>>().also { m -> n.maps.forEach { map -> if (map != null) map.forEach { (k, v) -> m.putIfAbsent(k, v) } }
                    }
                    // Published under the lock the merge was made in, so feeds publish in the
                    // order they merged and an older, smaller merge never comes last.
                    n.function(snapshot, "feeds")
                }
                android.util.Log.i("BooKooGuideData", "feed " + n.s.substringAfterLast('/' , n.s) + " " + parsed.size + " keys in " + (SystemClock.elapsedRealtime() - t) + " ms")
            } catch (e: Throwable) {
                android.util.Log.w("BooKooGuideData", "feed " + n.s + ": " + e)
            }
    }
}
