package com.renlator.player

import android.content.Context
import android.util.JsonReader
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern
import org.json.JSONObject

// Channel list published on the website: a small config (web_channels.json) plus the full Originals
// data (web_retro.json). Both are downloaded in the background by check() and only used from the
// next start; until then (or when anything is missing) the bundled list stays in use.
object WebChannels {

    @Volatile
    var appCtx: Context? = null

    @Volatile
    var lastCheck = 0L

    val io: ExecutorService = run {
        val count = AtomicInteger(0)
        Executors.newSingleThreadExecutor { r ->
            Thread(r, "webchannels-" + count.incrementAndGet()).apply { isDaemon = true } }
    }

    class Cfg(
            val v: Int,
            /** original name → URL. */
            val retro: Map<String, String>,
            /** single podcast channel names. */
            val singles: List<String>,
            val combos: List<Combo>)

    class Combo(
            val key: String,
            val name: String,
            val number: Int,
            val group: String,
            val logo: String,
            val members: List<String>)

    /** Loaded once, on first access, from the files saved by [check]; null when they're missing or unusable. */
    val cfg: Cfg? by lazy {
        /**
         * The lazy value is computed only once, so if appCtx is still null at first access, cfg
         * stays null for the whole process even if appCtx is set later.
         */
        try {
            load()} catch (t:Throwable) {
            Log.w("BooKooWeb", "load: "+t)
            null}}

    private fun load(): Cfg? {
        val ctx = appCtx ?: return null
        val v = ctx.getSharedPreferences("bookoo_web", Context.MODE_PRIVATE).getInt("v", 0)
        if (v <= 49) return null // nothing newer than the bundled list was saved
        val cfgFile = File(ctx.filesDir, "web_channels.json")
        val dataFile = File(ctx.filesDir, "web_retro.json")
        if (!cfgFile.isFile || !dataFile.isFile) return null
        val c = parse(cfgFile.readText()) ?: return null
        // The saved version must equal the file's own v, so a config file left over from a
        // different version is not used.
        if (c.v != v) return null
        Log.i("BooKooWeb", "using website channel list v" + v + ": " + c.retro.size + " Originals, " + c.singles.size + "+" + c.combos.size + " podcast channels")
        return c}

    /** Pulls the channel config and, if its version is newer, the matching data file. The new list
     * only takes over on the next start. Does network I/O, so call it off the main thread; errors
     * are thrown to the caller. */
    fun check(context: Context) {
        val sp = context.getSharedPreferences("bookoo_web", Context.MODE_PRIVATE)
        // The floor of 49 matches load(), so only a config with v of 50 or more is ever
        // downloaded. For example, with nothing saved, current is 49 and a config with v 49 is
        // ignored.
        val current = maxOf(49, sp.getInt("v", 0))

        val cfgConn = open("https://www.webchannels.example/renlator-app-channels.json")
        val cfgText = try {
            val code = cfgConn.responseCode
            if (code !in 200..299) { Log.i("BooKooWeb", "cfg HTTP " + cfgConn.responseCode); return}
            BufferedReader(InputStreamReader(cfgConn.inputStream, Charsets.UTF_8), 8192).use { reader ->
                val sb = StringBuilder()
                val buf = CharArray(8192)
                // the config is small; stop reading at 200000 chars
                while (sb.length < 200000) {
                    val n = reader.read(buf)
                    if (n < 0) break
                    sb.append(buf, 0, n)}
                sb.toString()
            }
        } finally {
            cfgConn.disconnect()}
        val c = parse(cfgText) ?: run { Log.i("BooKooWeb", "cfg not usable"); return}
        if (c.v <= current) return // nothing newer — no second HTTP
        // wait up to 180 s for Retro to finish loading
        var waited = 0
        // This polls once a second, at most 180 times (about 3 minutes), and blocks the calling
        // thread meanwhile.
        while (!Retro.ready && waited++ < 180) Thread.sleep(1000L)
        if (!Retro.ready) { lastCheck = 0L; return }
        val tmp = File(context.filesDir, "web_retro.json.tmp")
        val conn = open("https://www.webchannels.example/renlator-app-retro.json")
        try {
            val code = conn.responseCode
            if (code !in 200..299) { Log.i("BooKooWeb", "data HTTP " + conn.responseCode); return}
            conn.inputStream.use { input ->
                var total = 0L
                FileOutputStream(tmp).use { output ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        total += n
                        // Throwing here leaves a partial .tmp file behind. The next download
                        // truncates it when it opens the file again.
                        if (total > 30_000_000L) throw IllegalStateException("too big")
                        output.write(buffer, 0, n)}
                }
            }
        } finally {
            conn.disconnect()}
        // the data file must carry the config's version and at least one channel
        var retroV = 0
        var archives = 0
        FileInputStream(tmp).use { fis ->
            val reader = JsonReader(InputStreamReader(fis, Charsets.UTF_8))
            reader.beginObject()
            while (reader.hasNext()) when (reader.nextName()) {
                "version" -> retroV = reader.nextInt()
                "channels" -> {reader.beginArray(); while (reader.hasNext()) {reader.skipValue(); archives++}; reader.endArray()}
                else -> reader.skipValue()}
            reader.endObject()
        }
        // The data version must equal the config's v exactly. Being newer is not enough.
        if (retroV != c.v || archives == 0) {
            Log.i("BooKooWeb", "data v" + retroV + "/" + archives + " doesn't match cfg v" + c.v)
            tmp.delete()
            return}
        val source = File(context.filesDir, "web_retro.json")
        val cfg = File(context.filesDir, "web_channels.json")
        val cfgTmp = File(context.filesDir, "web_channels.json.tmp")
        // clear the saved version until both files are in place, so an interrupted swap falls back to the bundled list
        sp.edit().remove("v").commit()
        cfgTmp.writeText(cfgText)
        if (source.exists()) source.delete()
        if (!tmp.renameTo(source)) {tmp.delete(); return}
        if (cfg.exists()) cfg.delete()
        if (!cfgTmp.renameTo(cfg)) {cfgTmp.delete(); return}
        sp.edit().putInt("v", c.v).commit()
        Log.i("BooKooWeb", "downloaded website channel list v" + c.v + " (" + archives + " Originals); used from the next start")}

    private fun open(url: String): HttpURLConnection {
        // hourly query parameter to get past caches
        val conn = URL(url + "?h="+(System.currentTimeMillis()/(60*60*1000))).openConnection() as HttpURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("User-Agent", "RenlaTor/1.12.0")
        return conn}

    private fun parse(json: String): Cfg? {
        // Malformed text throws here. load() catches it through the lazy wrapper, while check()
        // passes it to its caller.
        val root = JSONObject(json)
        val v = root.optInt("v", 0)
        if (v <= 0) return null
        val retro = LinkedHashMap<String, String>()
        root.optJSONObject("retro")?.let { o -> for (k in o.keys()) {
            val url = o.optString(k).trim()
            if (url.isNotEmpty()) retro[k] = url}}
        val singles = ArrayList<String>()
        root.optJSONArray("singles")?.let { a -> for (i in 0 until a.length()) {
            a.optString(i).takeIf { it.isNotBlank() }?.let { singles.add(it) }}}
        val combos = ArrayList<Combo>()
        root.optJSONArray("combos")?.let { a-> for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            val key = o.optString("key")
            val name = o.optString("name").trim()
            // A key must be 2 to 24 lowercase ASCII letters or digits, and the name must not be
            // blank.
            if (!Pattern.compile("[a-z0-9]{2,24}").matcher(key).matches() || name.isEmpty()) continue // bad entries are skipped one by one
            val members = ArrayList<String>()
            o.optJSONArray("members")?.let { ma ->
                for (i in 0 until ma.length()) {
                    ma.optString(i).takeIf { it.isNotBlank() }?.let { members.add(it) }}}
            if (members.isEmpty()) continue
            // The default number counts skipped entries too, so the third array element (i=2) gets
            // 157.
            combos.add(Combo(key, name, o.optInt("number", 155 + i),
                o.optString("group").let { if (it.isBlank()) "Comedy & Entertainment" else it },
                o.optString("logo").let { if (it.isBlank()) members[0] else it }, members))
        }
        }
        // A config with no usable Originals entries is rejected, even if it has podcast channels.
        if (retro.isEmpty()) return null
        return Cfg(v, retro, singles, combos)}
}
