package com.renlator.player

import android.content.Context
import android.util.Log
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream

// one trimmed guide file cached on disk, plus supplementary per-feed files that are
// merged and published as each of them loads
object GuideData {
    // feed urls containing any of these are skipped
    val DROPPED = listOf("epg_ripper_PLEX1", "epg_ripper_DISTROTV1")

    // downloads and parses the feeds on a 3-thread pool, publishing the merged result after each one
    fun feeds(context: Context, urls: List<String>, ids: HashSet<String>
              , publish: (Map<String, List<Programme>>, String) -> Unit) {
        // everything below uses the surviving urls only
        val live = urls.filter { u -> DROPPED.none { d -> u.contains(d) } }
        // With no surviving urls no pool is created and the callback is never called.
        if (live.isEmpty()) return
        // One slot per surviving url, by list position, so the merge order follows the list and
        // not the order in which downloads finish.
        val maps = arrayOfNulls<Map<String, List<Programme>>>(live.size)
        val threadCount = AtomicInteger(0)
        val pool = Executors.newFixedThreadPool(3, SafetyThreadFactory("epgfeed", threadCount, true))
        for ((slot, url) in live.withIndex()) {
            pool.execute(FeedTask(context, url, ids, maps, publish, slot))
        }
        // The caller blocks here for up to 6 minutes. Tasks still running after the timeout are
        // not cancelled and may still call publish afterwards. An interrupt ends the wait silently.
        pool.shutdown()
        try {
            pool.awaitTermination(6, java.util.concurrent.TimeUnit.MINUTES)
        } catch (_: InterruptedException) {}
    }

    // null when the file is missing, empty, unparseable, or older than the 14 h guide window
    fun fresh(file: File, ids: HashSet<String>): HashMap<String, List<Programme>>? {
        // An empty file is rejected before parsing.
        if (!file.exists() || file.length() == 0L) return null
        val meta = HashMap<String, String>()
        val map = try {
            parseFile(file, ids, meta)
        } catch (t: Throwable) {
            Log.w("BooKooGuideData", "trimmed guide unreadable: " + t)
            return null
        }
        val date = meta["date"]
        val made = XmlTv.time(date)
        val age = System.currentTimeMillis() - made
        // 14 h = 50,400,000 ms. A non-positive parsed date is rejected. A date in the future gives
        // a negative age and passes.
        return if (made > 0 && age <= 14 * 3_600_000L) {
            if (map.isEmpty()) null
            else {
                // Keys starting with "#" are not counted as channels.
                android.util.Log.i("BooKooGuideData", "trimmed guide ok: "
                    + map.count { en -> !en.key.startsWith("#") } + " channels, made "
                    + age / 60000 + " min ago")
                map
            }
        } else  {
            android.util.Log.i("BooKooGuideData", "trimmed guide too old (date=" + date + ", age " + age / 60000 + " min)")
            null
        }
    }

    // reads a plain or gzipped xmltv file; meta, when given, receives the guide's date
    fun parseFile(file:File,ids:HashSet<String>, meta: MutableMap<String, String>?): HashMap<String, List<Programme>> {
        var stream: InputStream = BufferedInputStream(FileInputStream(file), 65536)
        if (!stream.markSupported()) stream = BufferedInputStream(stream)
        // gzip data starts with the bytes 0x1f 0x8b
        stream.mark(4)
        val first = stream.read()
        val second = stream.read()
        stream.reset()
        return XmlTv.parse(
            if (first == 31 && second == 139) GZIPInputStream(stream, 65536) else stream, ids,
            meta)
    }

    fun trimmed(context: Context, url: String, ids: HashSet<String>, publish: (Map<String, List<Programme>>, String) -> Unit): Boolean {
        val cacheDir = context.cacheDir
        val dir = File(cacheDir, "epg")
        dir.mkdirs() // call before anything else uses it
        val file = File(dir, "trimmed-guide.xml.gz")
        // disk copy first, published as soon as it parses
        val ready = fresh(file,ids)?.let { publish(it, "disk"); true } ?: false
        // re-parse after a new download, or when the disk copy was unusable
        val fromNetwork = BooleanArray(1)
        // 6 * 10000 = 60,000. FeedTask passes 180,000 in this position.
        if (Net.cached(context, url, file, 6 * 10000, fromNetwork)){
            // Skips a second parse when nothing new was downloaded and the disk copy is already
            // published. If this parse fails, the result falls back to ready.
            if (fromNetwork[0] || !ready) fresh(file,ids)?.let { publish(it, if (fromNetwork[0]) "network" else "disk"); return true }
        }
        return ready
    }
}
