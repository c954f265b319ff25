/*
 * Keeps chat and presence for the player in Wix Data collections over HTTPS. call gets a cached
 * anonymous token from token, posts JSON through http and returns the parsed reply or null, and
 * rows pulls the data objects out of query replies. send writes one BktvChat item after masking
 * and checking the text. beat, on a background thread, updates, inserts or removes this device's
 * BktvPresence row, matched by cid. The volatile fields hold the token and its expiry, what is
 * playing, and the timestamps that throttle both.
 */
package com.renlator.player

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// Chat and presence backed by a Wix Data collection, using an anonymous visitor token.
object Social {

    @Volatile
    var joinSid: String? = null

    /**
     * Holds the bearer token that call sends. call sets it to null on a 401 or 403 reply, so the
     * next token() fetches a fresh one.
     */
    @Volatile
    var tok: String? = null
    @Volatile
    var tokUntil = 0L
    /**
     * The sid sent with presence and chat. beat treats a "master:" prefix specially and removes
     * the presence row when this is empty.
     */
    @Volatile
    var nowSid = ""
    @Volatile
    var nowName = ""

    /**
     * Epoch millis of the last chat send and the last presence beat, read and written from any
     * thread.
     */
    @Volatile
    var lastSend = 0L
    @Volatile
    var lastBeat = 0L

    /**
     * Both ends need a word boundary, so a listed word inside a longer word is not matched; only
     * the listed suffixes extend a match.
     */
    val BAD = Regex(
        "\\b(fuck|shit|bitch|cunt|asshole|dick|pussy|nigger|nigga|faggot|fag|retard|whore|slut|bastard|motherfucker|cock|twat|wanker|kys)(s|es|ing|ed|er|ers)?\\b", RegexOption.IGNORE_CASE
    )
    val LINK = Regex(
        "\\b((https?://|www\\.)\\S+|[a-z0-9-]+\\.(com|net|org|io|gg|ru|xyz|ly|me|tv|co|info|biz|app|link)(/\\S*)?)\\b", RegexOption.IGNORE_CASE
    )

    // Masks every profane match with asterisks of the same length.
    fun clean(t: String): String = BAD.replace(t) { m -> "*".repeat(m.value.length) }

    // Presence beat on a background thread, throttled to one per two minutes unless forced.
    fun beat(c: Context, clear: Boolean) {
        if (!shareOn(c)) return
        // A clearing beat skips the throttle but still resets lastBeat, which is set before the
        // thread starts.
        if (!clear && System.currentTimeMillis() - lastBeat < 120_000) return
        lastBeat = System.currentTimeMillis()
        val a = c.applicationContext
        Thread {
            try {
                // Null here means clearing: an existing row is removed and nothing is inserted.
                val json = if (clear) null else {
                    // Returns the "lo" field of the first BktvResolve master row for sid; a failed
                    // query, no row or an empty value gives fallback. E.g. nowSid "master:42"
                    // queries mid "42" with fallback "/m/42".
                    fun lo(sid: String, fallback: String): String =
                        call("items/query", JSONObject().put("dataCollectionId", "BktvResolve").put("query",
                            JSONObject().put("filter", JSONObject().put("type", "master").put("mid", sid)).put("paging", JSONObject().put("limit", 1))
                        ))?.let { rows(it).firstOrNull()?.optString("lo", "") }?.ifEmpty { null } ?: fallback
                    val mLo = if (nowSid.startsWith("master:")) lo(nowSid.substring(7), "/m/" + nowSid.substring(7)) else ""
                    val data = JSONObject()
                        .put("sid", nowSid).put("name", name(a)).put("watchingName", nowName).put("poster", "").put("sa", true)
                        .put("state", "playing").put("pos", 0.0).put("dur", 0.0).put("at", 0L)
                        .put("cid", cid(a)).put("party", a.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).getString("so_party", "") ?: "").put("song", "").put("artist", "").put("lo", mLo)
                    JSONObject().put("dataCollectionId", "BktvPresence").put("dataItem", JSONObject().put("data", data))
                }
                // Finds this device's row by cid; if it has an _id it is updated or removed and
                // the thread returns, otherwise control reaches the insert below.
                call("items/query", JSONObject().put("dataCollectionId", "BktvPresence").put("query", JSONObject().put("filter", JSONObject().put("cid", cid(a))).put("paging", JSONObject().put("limit", 1))))
                    ?.let { rows(it).firstOrNull() }?.let { existing ->
                        val id = existing.optString("_id", "")
                        if (id.isNotEmpty()) {
                            // True when clearing or when nowSid is empty, so the row is removed
                            // rather than overwritten.
                            val absent = json == null || (json.optJSONObject("dataItem")?.optJSONObject("data")?.optString("sid", "") ?: "").isEmpty()
                            if (absent) call("items/" + id + "/remove", JSONObject())
                            else call("items/" + id, JSONObject().put("dataCollectionId", "BktvPresence").put("dataItem", JSONObject().put("data", json!!.optJSONObject("dataItem")!!.optJSONObject("data"))))
                            return@Thread
                        }
                    }
                // Runs when the lookup failed or found no row with an _id; inserts a new row
                // unless clearing.
                json?.let { call("items", it) }
            } catch (_: Throwable) {}
        }.start()
    }

    /**
     * Sharing is off until "so_share" is stored as true; beat does nothing while it is off.
     */
    fun shareOn(c: Context) = c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).getBoolean("so_share", false)
    fun setParty(c: Context, v: String?) {
        c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).edit().putString("so_party", v).apply()
    }

    class Shared(val n: Int, val title: String, val by: String, val code: String)
    class Msg(
        val id: String, val who: String, val text: String, val kind: String,
        val sid: String, val chName: String, val mine: Boolean
    )

    // Posts a chat line; returns an error message for the user, or null when it was sent.
    fun send(context: Context, room: String, text: String, kind: String): String? {
        val s = clean(text.trim()).take(300)
        /**
         * Only plain messages are checked for empty text, links and rate; other kinds skip all
         * three.
         */
        if (kind == "msg") {
            if (s.isEmpty()) return "Type a message first."
            if (LINK.containsMatchIn(s)) return "Links aren't allowed in chat."
            if (System.currentTimeMillis() - lastSend < 4000) return "Slow down a little."
        }
        /**
         * Set before the request, so a failed send still starts the four-second wait.
         */
        lastSend = System.currentTimeMillis()
        // Tune-ins always carry what is playing; other kinds only when sharing is on.
        val share = shareOn(context) || kind == "tune"
        val data = JSONObject().put("room", room).put("kind", kind).put("text", s)
            .put("name", name(context)).put("color", "#80d8ff").put("cid", cid(context))
            .put("watching", if (share) nowSid else "").put("watchingName", if (share) nowName else "")
        val body = JSONObject().put("dataCollectionId", "BktvChat")
            .put("dataItem", JSONObject().put("data", data))
        /**
         * A null result covers a missing token, a non-2xx reply or an exception inside call.
         */
        return if (call("items", body) == null) "That didn't send. Check your connection and try again." else null
    }

    /**
     * Returns null instead of throwing; failures and non-2xx replies are logged with at most 200
     * characters of the body.
     */
    fun call(path: String, body: JSONObject): JSONObject? {
        return try {
            val t = token() ?: return null
            val (code, text) = http("https://www.wixapis.com/wix-data/v2/" + path, t, body)
            if (code in 200..299) JSONObject(text) else {
                if (code == 401 || code == 403) tok = null
                android.util.Log.i("BooKooSocial", "$path $code ${text.take(200)}")
                null
            }
        } catch (t: Throwable) {
            android.util.Log.i("BooKooSocial", "$path $t")
            null
        }
    }

    /**
     * Connection errors propagate to the caller; the body comes from the error stream on non-2xx
     * and is empty if no stream exists.
     */
    fun http(url: String, auth: String?, body: JSONObject): Pair<Int, String> {
        val cx = URL(url).openConnection() as HttpURLConnection
        return try {
            cx.connectTimeout = 10_000; cx.readTimeout = 12_000
            cx.requestMethod = "POST"; cx.doOutput = true
            cx.setRequestProperty("Content-Type", "application/json")
            if (auth != null) cx.setRequestProperty("Authorization", auth)
            cx.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = cx.responseCode
            code to (if (code in 200..299) cx.inputStream else cx.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
        } finally { cx.disconnect() }
    }

    /**
     * Entries without a "data" object are skipped; a reply without "dataItems" gives an empty
     * list.
     */
    fun rows(obj: JSONObject): List<JSONObject> {
        val arr = obj.optJSONArray("dataItems") ?: return emptyList()
        val out = ArrayList<JSONObject>()
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.optJSONObject("data")?.let { out.add(it) }
        return out
    }

    /**
     * Generated once and persisted, so every later call returns the same id for this install.
     */
    fun cid(c: Context): String {
        var v = c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).getString("so_cid", null)
        if (v == null) {
            v = java.util.UUID.randomUUID().toString()
            c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).edit().putString("so_cid", v).apply()
        }
        return v
    }

    fun name(c: Context): String =
        c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).getString("so_name", null)?.ifBlank { null }
            ?: (c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).getString("acct_name", "") ?: "").substringBefore('@').ifBlank { "Guest" }

    // Anonymous visitor token, cached for three hours.
    fun token(): String? = synchronized(this) {
        // The lock makes concurrent callers wait for a single fetch instead of each requesting a
        // token.
        tok?.takeIf { System.currentTimeMillis() < tokUntil }?.let { return it }
        val (_, text) = http("https://www.wixapis.com/oauth2/token", null,
            JSONObject().put("clientId", "YOUR_WIX_CLIENT_ID").put("grantType", "anonymous"))
        // The HTTP status is ignored; a reply without access_token or with a body that is not
        // valid JSON gives "", and token returns null.
        val t = runCatching { JSONObject(text).optString("access_token") }.getOrDefault("")
        // 180 * 60_000 ms is three hours (10,800,000 ms).
        if (t.isEmpty()) null else { tok = t; tokUntil = System.currentTimeMillis() + 180 * 60_000; t }
    }
    /**
     * Pairs each room id passed to send with its display label.
     */
    val ROOMS = listOf("general" to "💬 General", "sports" to "🏈 Sports", "movies" to "🎬 Movies", "retro" to "📼 Retro & Originals")
}
