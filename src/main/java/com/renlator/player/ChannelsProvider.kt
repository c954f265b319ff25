/*
 * Serves a read-only channel list to other apps through a content provider that matches one path,
 * "channels", under AUTHORITY. When Repo.shown is non-empty, query builds rows from it with rows()
 * and caches them in the companion, tied to that exact list instance. When Repo.shown is empty,
 * query uses the in-memory cache, or else the JSON file written by persist. Each query filters
 * rows by an optional "q" parameter and adds the title of the programme airing now from Repo.
 */
package com.renlator.player

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

import org.json.JSONArray
import org.json.JSONObject

class ChannelsProvider : ContentProvider() {

    override fun onCreate() = true

    /**
     * A MIME type is returned only for the channels URI; any other URI gives null.
     */
    override fun getType(uri: Uri) =
        if (matcher.match(uri) == 1) "vnd.android.cursor.dir/vnd.com.renlator.bktvxmobile.channels.channel" else null

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        if (matcher.match(uri) != 1) throw IllegalArgumentException("Unknown URI")
        val ctx = context!!
        // Requested columns not in COLUMNS are dropped; a null projection, or one left empty,
        // selects all five, so ["name","foo"] becomes ["name"].
        val cols = projection?.filter { it in COLUMNS }?.takeIf { it.isNotEmpty() }?.toTypedArray() ?: COLUMNS
        val cursor = MatrixCursor(cols)

        val prefs = ctx.getSharedPreferences("bookoo", 0)
        // A missing or empty "type" preference returns an empty cursor that still has the chosen
        // columns.
        if ((prefs.getString("type", "") ?: "").isEmpty()) return cursor

        val live = Repo.shown
        val list = if (live.isNotEmpty()) {
            // The cache is reused only while Repo.shown is the very list instance it was built
            // from. A new list, even with equal contents, rebuilds the rows.
            // One query at a time builds and stores the rows, so they always pair with their list.
            synchronized(ChannelsProvider) {
                cache?.takeIf { cacheSrc === live } ?: rows(ctx, live).also {
                    cache = it; cacheSrc = live
                }
            }
        } else {
            // With no live list, any earlier cache is returned even though it came from another
            // list. An empty readCache result is stored too, so the file is read at most once
            // while cache stays set.
            cache ?: readCache(ctx).also { cache = it }
        }
        // With no live list this map is empty, so rows from the file get a null now_title. If
        // stream ids repeat, associateBy keeps the last channel.
        val byId = if (live.isNotEmpty()) live.associateBy { it.streamId } else emptyMap<String?, Channel>()

        // The query text is trimmed, lowercased and cut to 100 characters, and a blank value means
        // no filter. It matches as a substring of the lowercased name.
        val q = uri.getQueryParameter("q")?.trim()?.lowercase()?.take(100)?.takeIf { it.isNotEmpty() }
        val now = System.currentTimeMillis()

        for (row in list) {
            if (q != null && !row.name.lowercase().contains(q)) continue
            val ch = byId[row.sid]
            // The first programme whose start <= now < stop supplies the title; any exception
            // gives null.
            val nowTitle = ch?.let { try { Repo.programmesFor(it).firstOrNull { p -> p.start <= now && now < p.stop }?.title } catch (_: Exception) { null } }
            // Values are built in cols order, so each row lines up with the cursor's columns.
            cursor.addRow(cols.map { col ->
                when (col) {
                    "stream_id" -> row.sid
                    "name" -> row.name
                    "category" -> row.cat
                    "logo_url" -> row.logo
                    "now_title" -> nowTitle
                    else -> null
                }
            }.toTypedArray())
        }
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?) = throw UnsupportedOperationException("read-only")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = throw UnsupportedOperationException("read-only")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = throw UnsupportedOperationException("read-only")

    companion object {
        const val AUTHORITY = "com.renlator.bktvxmobile.channels"
        private const val FILE = "aio_channels.json"
        private val COLUMNS = arrayOf("stream_id", "name", "category", "logo_url", "now_title")
        private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(AUTHORITY, "channels", 1)
        }
        // cache and cacheSrc are set together only inside the synchronized block in query, or
        // cache alone on the file fallback.
        @Volatile var cache: List<Row>? = null
        @Volatile var cacheSrc: List<Channel>? = null

        // Writes rows for the current Repo.shown as a JSON array with keys s, n, c and l. A null
        // logo is stored as "", which readCache turns back into null. Write errors are ignored.
        fun persist(ctx: Context) {
            val arr = JSONArray()
            rows(ctx, Repo.shown).forEach {
                arr.put(JSONObject().put("s", it.sid).put("n", it.name).put("c", it.cat).put("l", it.logo ?: ""))
            }
            try { ctx.applicationContext.openFileOutput(FILE, Context.MODE_PRIVATE).use { it.write(arr.toString().toByteArray()) } } catch (_: Exception) {}
        }

        // reads back the rows saved by persist()
        private fun readCache(ctx: Context): List<Row> =
            try {
                // A missing file, bad JSON or an entry without "s" makes the whole result an empty
                // list.
                JSONArray(ctx.openFileInput(FILE).bufferedReader().use { it.readText() }).let { a ->
                    (0 until a.length()).map {
                        val o = a.getJSONObject(it)
                        Row(o.getString("s"), channelDisplayName(o.optString("n")), o.optString("c"), o.optString("l").ifBlank { null })
                    }
                }
            } catch (_: Exception) { emptyList() }

        // Converts channels to rows, skipping those without a streamId. A logo is dropped if it
        // contains, case-insensitively, any credential value of three or more characters.
        fun rows(ctx: Context, live: List<Channel>): ArrayList<Row> {
            val prefs = ctx.getSharedPreferences("bookoo_free", 0)
            val url = (prefs.getString("pro_xt_url", "") ?: "").trim()
            val host = try { Uri.parse(if (url.startsWith("http")) url else "http://$url").host } catch (_: Exception) { null }
            // Holds the host, the trimmed user and the password, leaving out null and blank
            // values.
            val creds = listOfNotNull(host, prefs.getString("pro_xt_user", null)?.trim(), prefs.getString("pro_xt_pass", null)).filter { it.isNotBlank() }
            return ArrayList<Row>().apply {
                for (ch in live) {
                    val sid = ch.streamId ?: continue
                    // keep only http(s) logos that do not reveal the account's host or credentials
                    val logo = ch.logo?.trim()?.takeIf { (it.startsWith("http://") || it.startsWith("https://")) && creds.none { c -> c.length >= 3 && it.contains(c, true) } }
                    add(Row(sid, channelDisplayName(ch.name), ch.group, logo))
                }
            }
        }

        data class Row(val sid: String, val name: String, val cat: String, val logo: String?)
    }
}
