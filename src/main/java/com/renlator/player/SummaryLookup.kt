/*
 * Fetches a show description from the TVMaze single-search endpoint and runs on whatever thread
 * executes it. The summary is kept only when Ideas.key of the returned name equals title, and its
 * HTML is turned into plain text. The result goes into Ideas.descCache, and it reaches the main
 * thread through SummaryDelivery only when it is non-empty.
 */
package com.renlator.player

import android.text.Html
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

// Arka planda TVMaze'den açıklama çeker; bitince ana thread'de `done` çalışır.
internal class SummaryLookup(private val title: String, private val done: (String) -> Unit) : Runnable {
    override fun run() {
        var s = ""
        try {
            val c = URL("https://api.tvmaze.com/singlesearch/shows?q=" + URLEncoder.encode(title, "UTF-8"))
                .openConnection() as HttpURLConnection
            c.connectTimeout = 6000; c.readTimeout = 6000
            if (c.responseCode == 200) {
                val o = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
                // title is compared directly, so it must already be in Ideas.key form.
                if (Ideas.key(o.optString("name")) == title)
                    s = Html.fromHtml(o.optString("summary"), Html.FROM_HTML_MODE_LEGACY)
                            .toString().trim()
            }
        } catch (ignored: Throwable) {}
        // An empty result is cached too, so failed or mismatched lookups also leave an entry.
        Ideas.descCache[title] = s
        if (s.isNotEmpty()) Ideas.main.post(SummaryDelivery(done, s))
    }
}
