package com.renlator.player

import android.content.Context
import android.util.Log
import java.io.BufferedInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.zip.GZIPInputStream

/** The backdrop guide fills that Loader starts after each load. */
object EpgFill {
    /** The free lineup's guide: the trimmed guide, else its XMLTV feeds (LoaderRunnable's guide body). */
    fun free(c: Context, parsed: FreeLineup.Parsed, ids: HashSet<String>, gen: Int) =
        LoaderRunnable(c, parsed, ids, gen).run()

    /** The Pro provider's XMLTV for the Pro channels' EPG ids, merged in behind the free guide. */
    fun pro(creds: Triple<String, String, String>, ids: HashSet<String>, gen: Int) {
        val (svr, user, pass) = creds
        val url = svr.trimEnd('/') + "/xmltv.php?username=" + URLEncoder.encode(user, "UTF-8") +
            "&password=" + URLEncoder.encode(pass, "UTF-8")
        val cx = URL(url).openConnection() as HttpURLConnection
        try {
            cx.connectTimeout = 15_000; cx.readTimeout = 60_000
            if (cx.responseCode !in 200..299) { Log.i("BooKooPro", "xmltv HTTP ${cx.responseCode}"); return }
            val map = BufferedInputStream(cx.inputStream, 65536).use { s ->
                s.mark(2)
                val gz = s.read() == 31 && s.read() == 139
                s.reset()
                XmlTv.parse(if (gz) GZIPInputStream(s, 65536) else s, ids, null)
            }
            synchronized(Loader.epgLock) { if (gen == Loader.guideGen.get()) Loader.proEpg = map }
            Loader.publish(gen)
        } catch (t: Throwable) {
            Log.w("BooKooPro", "xmltv: $t")
        } finally { cx.disconnect() }
    }
}
