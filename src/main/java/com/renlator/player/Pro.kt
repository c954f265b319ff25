package com.renlator.player

import android.app.Activity
import android.content.Context
import android.provider.Settings
import android.util.Log
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Account and licence state. Pro opens in two ways only: the account's plan, as the plan service
 * answers it ([hasProPlan], kept in `acct_pro` by the token refresh), or a `BKTV-` licence key that the
 * licence service accepts for this device ([verify]). Also the watch-stats session and the account's
 * cloud item (sync and the remote's room).
 */
object Pro {
    private const val API = "https://www.wixapis.com"
    private const val LICENCE = "https://accounts.example/licence/verify"
    private const val SYNC = "BktvSync"
    private val io = Executors.newCachedThreadPool()

    // ---- licence and account ----
    /** Result of the last licence check of the stored key; null means check again. */
    @Volatile var okKey: Boolean? = null

    private fun prefs(c: Context) = c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)

    fun signedIn(c: Context): Boolean =
        prefs(c).getString("acct_mode", "") != "guest" && !prefs(c).getString("acct_refresh", "").isNullOrEmpty()

    /** The account's plan as last answered by the plan service. */
    fun isPro(c: Context): Boolean = signedIn(c) && prefs(c).getBoolean("acct_pro", false)

    fun unlocked(c: Context): Boolean {
        if (isPro(c)) return true
        val key = prefs(c).getString("pro_key", "").orEmpty()
        if (key.isEmpty()) return false
        okKey?.let { return it }
        // On the main thread the licence service is asked in the background; until it answers, the key opens nothing.
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) { io.execute { okKey = verify(c, key, true) }; return false }
        return verify(c, key, true).also { okKey = it }
    }

    /** Asks the licence service whether [key] is valid for this device; quiet leaves failures unlogged. */
    fun verify(c: Context, key: String, quiet: Boolean): Boolean {
        val k = key.trim()
        if (!k.startsWith("BKTV-")) return false
        val device = Settings.Secure.getString(c.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        return try {
            val (code, text) = offMain { Social.http(LICENCE, null, JSONObject().put("key", k).put("device", device)
                .put("app", BuildConfig.APPLICATION_ID)) }
            code in 200..299 && JSONObject(text).optBoolean("valid", false)
        } catch (t: Throwable) {
            if (!quiet) Log.i("BooKooPro", "licence: $t")
            false
        }
    }

    /** OAuth token call; throws when the service can't be reached or answers with an error. */
    fun token(body: JSONObject): JSONObject {
        val (code, text) = offMain { Social.http("$API/oauth2/token", null, body.put("clientId", "YOUR_WIX_CLIENT_ID")) }
        if (code !in 200..299) throw java.io.IOException("token: answer $code")
        return JSONObject(text)
    }

    fun hasProPlan(accessToken: String): Boolean {
        val cx = URL("$API/pricing-plans/v2/member/orders").openConnection() as HttpURLConnection
        return try {
            cx.connectTimeout = 10_000; cx.readTimeout = 12_000
            cx.setRequestProperty("Authorization", accessToken)
            if (cx.responseCode !in 200..299) return false
            val orders = JSONObject(cx.inputStream.bufferedReader().use { it.readText() }).optJSONArray("orders")
            (0 until (orders?.length() ?: 0)).any { orders!!.optJSONObject(it)?.optString("status") == "ACTIVE" }
        } finally { cx.disconnect() }
    }

    /** The member's access token, from the stored refresh token; null when signed out or refused. One call at a
     *  time: each call spends the stored refresh token and stores the new one, so two threads must not spend the same. */
    @Synchronized internal fun access(c: Context): String? {
        val refresh = prefs(c).getString("acct_refresh", "").orEmpty()
        if (!signedIn(c)) return null
        return try {
            val tk = token(JSONObject().put("grantType", "refresh_token").put("refreshToken", refresh))
            tk.optString("refresh_token").ifEmpty { null }?.let { prefs(c).edit().putString("acct_refresh", it).apply() }
            tk.optString("access_token").ifEmpty { null }
        } catch (t: Throwable) { null }
    }

    /** HTTP status of a data-item insert made as the signed-in member (409: the id is taken). */
    fun dataStatus(c: Context, body: JSONObject): Int {
        val t = access(c) ?: return 401
        return Social.http("$API/wix-data/v2/items", t, body).first
    }

    private fun member(c: Context, path: String, body: JSONObject): JSONObject? {
        val t = access(c) ?: return null
        val (code, text) = Social.http("$API/wix-data/v2/$path", t, body)
        return if (code in 200..299) JSONObject(text) else null
    }

    // ---- the account's cloud item: watch stats, what was playing, the settings backup; the remote's room ----
    @Volatile var itemId: String? = null

    /** Reads this account's item; null when signed out, unreachable or none saved yet. */
    fun fetch(c: Context): JSONObject? {
        val acct = prefs(c).getString("acct_name", "").orEmpty()
        val q = JSONObject().put("dataCollectionId", SYNC).put("query", JSONObject()
            .put("filter", JSONObject().put("acct", acct)).put("paging", JSONObject().put("limit", 1)))
        val row = member(c, "items/query", q)?.let { Social.rows(it).firstOrNull() } ?: return null
        itemId = row.optString("_id").ifEmpty { null }
        return row
    }

    /** Saves this device's stats and channel (and [backup], else the saved one) to the account; returns the message to show. */
    fun push(c: Context, backup: String? = null): String {
        if (!signedIn(c)) return "Sign in with your account first."
        flush(c)
        val at = System.currentTimeMillis()
        // A push without a backup keeps the saved one and the time it was made, so other devices don't take it as new.
        val saved = if (backup == null) fetch(c) else null
        val data = JSONObject().put("acct", prefs(c).getString("acct_name", "")).put("cid", Social.cid(c)).put("at", at)
            .put("stats", prefs(c).getString(key(c), "{}")).put("sid", Social.nowSid).put("name", Social.nowName)
            .put("backup", backup ?: saved?.optString("backup").orEmpty())
            .put("backupAt", if (backup != null) at else saved?.optLong("backupAt", saved.optLong("at")) ?: 0L)
        val id = itemId
        val item = JSONObject().put("dataCollectionId", SYNC).put("dataItem", JSONObject().put("data", data))
        val r = member(c, if (id != null) "items/$id" else "items", item)
            ?: return "Your account couldn't be reached. Try again in a moment."
        r.optJSONObject("dataItem")?.optString("id")?.ifEmpty { null }?.let { itemId = it }
        prefs(c).edit().putLong("cl_at", at).apply()
        return "Saved to your account."
    }

    /**
     * Takes the stats and the channel to resume (cl_resume) from a fetched item: always when [force], else
     * only when another device saved it after this device's last sync.
     */
    fun last(c: Context, row: JSONObject, force: Boolean) {
        val at = row.optLong("at")
        if (!force && (row.optString("cid") == Social.cid(c) || at <= prefs(c).getLong("cl_at", 0L))) return
        val e = prefs(c).edit().putLong("cl_at", at)
        row.optString("stats").takeIf { it.startsWith("{") }?.let { e.putString(key(c), it) }
        if (row.optString("sid").isNotBlank()) e.putString("cl_resume", JSONObject().put("sid", row.optString("sid"))
            .put("name", row.optString("name")).put("at", at).toString())
        e.apply()
    }

    // ---- watch stats ----
    /** Activities started and not yet stopped. */
    @Volatile var started = 0
    /** The watch-stats session: the activity on screen while time is counted (BackKeys sets it on resume). */
    @Volatile var cur: WeakReference<Activity>? = null
        set(v) { if (field == null && v != null) since = System.currentTimeMillis(); field = v }
    /** The session kept while the app is in the background. */
    @Volatile var resume: WeakReference<Activity>? = null
    /** Start of the stretch not yet counted. */
    @Volatile var since = 0L
    @Volatile var lastPush = 0L

    /** Preference key of the current profile's stats: {ch: {name: secs}, day: {yyyy-MM-dd: secs}, from}. */
    fun key(c: Context): String = "st_" + prefs(c).getString("pf_cur", "main")

    fun hm(secs: Long): String = if (secs >= 3600) "${secs / 3600} h ${secs % 3600 / 60} min" else "${secs / 60} min"

    /** Counts the running stretch for the channel playing; ends the session when the app is in the background. */
    @Synchronized fun flush(c: Context) {
        val now = System.currentTimeMillis()
        val secs = (now - since) / 1000
        val name = Social.nowName
        // Only time on the guide, where the channel plays, is watch time.
        if (cur?.get() is GuideActivity && since > 0 && secs > 0 && name.isNotBlank()) {
            val p = prefs(c)
            val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(now))
            val st = runCatching { JSONObject(p.getString(key(c), "{}")!!) }.getOrDefault(JSONObject())
            if (!st.has("from")) st.put("from", day)
            val ch = st.optJSONObject("ch") ?: JSONObject().also { st.put("ch", it) }
            ch.put(name, ch.optLong(name) + secs)
            val days = st.optJSONObject("day") ?: JSONObject().also { st.put("day", it) }
            days.put(day, days.optLong(day) + secs)
            p.edit().putString(key(c), st.toString()).apply()
        }
        since = now
        if (started == 0) cur = null
    }

    /** Runs network work off the main thread (Android refuses it there) and waits for it. */
    private fun <T> offMain(work: () -> T): T =
        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) work()
        else try { io.submit(work).get(20, TimeUnit.SECONDS) } catch (e: java.util.concurrent.ExecutionException) { throw e.cause ?: e }
}
