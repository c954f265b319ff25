package com.renlator.player

import android.content.Context
import android.os.SystemClock
import java.io.File

class FeedTask(val context: Context, val url: String, val ids: HashSet<String>, val parts: Array<Map<String, List<Programme>>?>, val publish: (Map<String, List<Programme>>, String) -> Unit, val slot: Int ): Runnable {
    override fun run() {
        val cacheDir = context.cacheDir
        val dir = File(cacheDir, "epg")
        dir.mkdirs()
        // The name comes from the url's hashCode, so two urls with equal hashes share one file.
        val file = File(dir, "feed-" + Integer.toHexString(url.hashCode()) + ".xml.gz")
        val t = SystemClock.elapsedRealtime()
        // When this returns false, nothing is published and this feed's slot stays null.
        if (Net.cached(context , url , file , 3 * 60000, null))
            try {
                val parsed = GuideData.parseFile(file,ids,null)
                // merge every part loaded so far; earlier parts win on duplicate keys
                synchronized(parts) {
                    parts[slot] = parsed
                    val snapshot = HashMap<String, List<Programme>>().also { m -> parts.forEach { map -> if (map != null) map.forEach { (k, v) -> m.putIfAbsent(k, v) } }
                    }
                    // Published under the lock the merge was made in, so feeds publish in the
                    // order they merged and an older, smaller merge never comes last.
                    publish(snapshot, "feeds")
                }
                android.util.Log.i("BooKooGuideData", "feed " + url.substringAfterLast('/' , url) + " " + parsed.size + " keys in " + (SystemClock.elapsedRealtime() - t) + " ms")
            } catch (e: Throwable) {
                android.util.Log.w("BooKooGuideData", "feed " + url + ": " + e)
            }
    }
}
