package com.renlator.player

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

// ── User IPTV / Emby / NAS sources & playlist merging ──
//
// A user channel carries ordinary RetroItems, so its items merge into the
// same lists as the bundled lineups' programmes.
object UserSources {

    // ── Pool: lineup programmes + user channel items by key ──
    // k = "o:<name>" pulls a lineup's programmes; any other k pulls the items
    // of the user channel with that key. Duplicates (same kind, id and file)
    // are dropped, the first one wins.
    fun pool(keys: List<String>, userChannels: List<UCh>): ArrayList<RetroItem> {
        val out = ArrayList<RetroItem>()
        for (k in keys) when {
            // An unknown lineup name or channel key adds nothing and raises no error.
            k.startsWith("o:") -> (Retro.lineups[k.drop(2)])?.programmes?.let { out.addAll(it) }
            else -> userChannels.firstOrNull { it.key == k }?.items?.let { out.addAll(it) }
        }
        // Key is kind + id + file with a null file read as "", so items differing only in file
        // stay apart. distinctBy keeps the first, so key order sets precedence.
        return ArrayList(out.distinctBy { it.kind + it.id + (it.file ?: "") })
    }

    // ── Background refresh on its own thread ──
    fun refresh(c: Context) {
            val app = c.applicationContext
            Thread(Runnable {
                if (!sp(app).getBoolean("us_enabled", false)) return@Runnable
                try {
                    val (_, keys, ok) = resolve(app)
                    // Merge keys are only replaced on a good, non-empty resolve, so a failed
                    // refresh keeps the previous list.
                    if (ok && keys.isNotEmpty()) sp(app).edit()
                        .putString("us_merge_keys", keys.joinToString(",")).apply()
                } catch (_: Throwable) {}
            }, "bk-userSources").start()
        }

    // Runs `run` on the executor, then `apply`; a failure is logged under `tag`.
    fun refreshNowJob(exec: ExecutorService, tag: String, run: () -> Unit, apply: () -> Unit): Future<*> =
            exec.submit(Runnable {
                try {
                    run()
                } catch (t: Throwable) {
                    android.util.Log.w(tag, t)
                }
                // apply runs even when run throws, after the failure is logged.
                apply()
            })

    // ── Shared HTTP call: returns the status code and the body text ("" if none) ──
    fun req(method: String, url: String,
                                headers: Map<String, String> = emptyMap(),
                                body: String? = null, connectMs: Int = 12000): Pair<Int, String> {
            var conn: HttpURLConnection? = null
            try {
                conn = URL(url).openConnection() as HttpURLConnection
                // The read timeout stays at 25 s whatever connectMs is.
                conn.connectTimeout = connectMs; conn.readTimeout = 25000
                conn.requestMethod = method
                conn.setRequestProperty("Accept", "application/json")
                for ((k, v) in headers) conn.setRequestProperty(k, v)
                if (body != null) { conn.doOutput = true
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) } }
                val code = conn.responseCode
                // Non-2xx bodies come from errorStream, which may be null; the body is then "".
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                return code to (stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "")
            } finally { conn?.disconnect() }
        }

    // ── Small parse/persist helpers ──
    fun saveEmby(c: Context, base: String, uid: String, tok: String, name: String, key: String) {
        sp(c).edit().putString(key, org.json.JSONObject()
            .put("base", base).put("userId", uid).put("token", tok).put("name", name).toString()).apply()
    }

    fun savePairs(c: Context, key: String, list: List<Pair<String, String>>) {
        val a = org.json.JSONArray()
        for ((n, u) in list) a.put(org.json.JSONObject().put("n", n).put("u", u))
        sp(c).edit().putString(key, a.toString()).apply()
    }

    fun saveSmb(c: Context, list: ArrayList<Triple<String, String, Int>>) {
        val a = org.json.JSONArray()
        for ((n, p, d) in list) a.put(org.json.JSONObject().put("n", n).put("u", p).put("d", d))
        sp(c).edit().putString("us_smb_files", a.toString()).apply()
    }

    // "1:23:45" → seconds (0 on garbage)
    fun secs(s: String): Int {
        // Unparseable parts are dropped, so "1:x:5" reads as two parts, 65 s. "1:23:45" gives 3600
        // + 1380 + 45 = 5025. Fractions are truncated.
        val p = s.trim().split(':').mapNotNull { it.trim().toDoubleOrNull() }
        return when (p.size) {
            3 -> (p[0] * 3600 + p[1] * 60 + p[2]).toInt()
            2 -> (p[0] * 60 + p[1]).toInt()
            1 -> p[0].toInt()
            else -> 0
        }
    }

    // ── Lineup share ──
    // Preference keys a share code carries.
    val SHARE_KEYS: List<String>

    // The SHARE_KEYS values present, as URL-safe base64 JSON behind "BKL1-".
    fun shareCode(c: Context): String = "BKL1-" + android.util.Base64.encodeToString(
            org.json.JSONObject().also { o ->
                for (k in SHARE_KEYS) c.getSharedPreferences("bookoo_free", 0).getString(k, null)?.let { o.put(k, it) }
            }.toString().toByteArray(Charsets.UTF_8),
            android.util.Base64.NO_WRAP or android.util.Base64.URL_SAFE)

    // Returns null on success, else the reason. Values are shape-checked
    // before persisting: a code is untrusted input.
    fun shareImport(c: Context, code: String): String? {
        return runCatching {
            // A code without the prefix is still decoded.
            val clean = code.trim().removePrefix("BKL1-")
            val o = org.json.JSONObject(String(
                    android.util.Base64.decode(clean, android.util.Base64.URL_SAFE),
                    Charsets.UTF_8))
            val ed = c.getSharedPreferences("bookoo_free", 0).edit()
            var n = 0
            for (k in SHARE_KEYS) {
                if (!o.has(k)) continue
                val v = o.getString(k)
                // A value failing its check is skipped alone, but a value that is not a JSON array
                // throws. The whole import then fails and nothing is written, because apply is
                // never reached.
                val ok = if (k == "us_ads") Regex("[\\w.\\-]{3,120}").matches(v)
                         else (org.json.JSONArray(v).let { a ->
                                 a.length() <= 40 && (0 until a.length())
                                         .all { a.get(it) is org.json.JSONObject } })
                if (ok) { ed.putString(k, v); n++ }
            }
            ed.apply()
            // n counts only accepted keys, so a code whose every value failed its check reports as
            // empty.
            if (n == 0) "That code has nothing in it" else null
        }.getOrElse { "That isn't a RenlaTor lineup code" }
    }
}
