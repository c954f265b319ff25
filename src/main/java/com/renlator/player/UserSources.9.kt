package com.renlator.player

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaMetadataRetriever
import coil.memory.RealWeakMemoryCache
import java.net.URLEncoder
import java.util.Random
import jcifs.CIFSContext
import jcifs.context.SingletonContext
import jcifs.smb.NtlmPasswordAuthenticator
import jcifs.smb.SmbFile
import org.json.JSONArray
import org.json.JSONObject

// User-configured sources (SMB share, HDHomeRun tuner, Twitch, YouTube, Internet Archive ads)
// turned into guide channels. Settings live in the bookoo_free prefs under the "us_" prefix.

object UserSources {

    // Most recently collected channels; adsLoad reuses the "uads" channel's items from here.
    @JvmField @Volatile var cached: List<UCh> = emptyList()

    // ── smart channels (on by default, opt-out): group collected titles into named channels
    // by topic and genre.

    @JvmStatic
    fun smartOn(c: Context): Boolean = c.getSharedPreferences("bookoo_free", 0).getBoolean("us_smart", true)

    private fun addSmartChannel(
        out: ArrayList<UCh>, tag: String, name: String, salt: Long,
        genre: String, group: String, metas: List<Meta>, min: Int = 8, shuffle: Boolean = true
    ) {
        if (metas.size < min || out.size >= 16) return
        // A genre gets a channel only with at least min titles, and no more are added once 16
        // exist. Seeding with the genre hash plus salt keeps the shuffle the same on every run for
        // the same genre and salt.
        val ordered = if (shuffle) metas.shuffled(Random(genre.hashCode() + salt)) else metas
        out += UCh("$tag-$genre", group, name, ordered.map { it.item })
    }

    private fun genreMatches(m: Meta, vararg tags: String): Boolean =
        m.genres.any { g -> tags.any { g.contains(it, ignoreCase = true) } }

    private fun matchesKeyword(m: Meta, kw: String): Boolean {
        // kw is a regular expression, not plain text. It is matched against title, show and
        // description joined by spaces, with a missing show or description left empty.
        val re = java.util.regex.Pattern.compile(kw, java.util.regex.Pattern.CASE_INSENSITIVE or java.util.regex.Pattern.UNICODE_CASE)
        return re.matcher("${m.item.title} ${m.item.show ?: ""} ${m.item.desc ?: ""}").find()
    }

    // SMB credentials from the saved share config; a blank user signs in as guest.
    @JvmStatic
    fun smbCtx(context: Context): CIFSContext {
        val config = obj(context, "us_smb")
        val user = config?.optString("user") ?: ""
        val pass = config?.optString("pass") ?: ""
        return SingletonContext.getInstance()
            .withCredentials(NtlmPasswordAuthenticator(null, if (user.isBlank()) "guest" else user, pass))
    }

    // Saved share files as (name, path, duration in seconds).
    @JvmStatic
    fun smbFiles(c: Context): List<Triple<String, String, Int>> = try {
        // Any parse failure yields an empty list, and a missing "d" reads as 0.
        val array = JSONArray(c.getSharedPreferences("bookoo_free", 0).getString("us_smb_files", "[]"))
        (0 until array.length()).map { array.getJSONObject(it) }
            .map { Triple(it.getString("n"), it.getString("u"), it.optInt("d")) }
    } catch (e: Throwable) {
        emptyList()
    }

    // Walks the share, saves the video list, probes missing durations through the local server
    // and returns how many files run at least a minute.
    @JvmStatic
    fun smbScan(c: Context): Int {
        fun walk(out: ArrayList<Pair<String, String>>, dir: SmbFile, depth: Int) {
            for (f in dir.listFiles()) {
                // Collection stops at 150 files. Depth runs 0 to 2, so the share root and two
                // levels of subfolders are searched.
                if (out.size >= 150) return
                if (f.isDirectory) {
                    if (depth < 2) walk(out, f, depth + 1)
                } else if (VID.matches(f.name)) {
                    out.add(Pair(f.name, f.canonicalPath))
                }
            }
        }

        val url = obj(c, "us_smb")?.optString("url") ?: ""
        if (url.isEmpty()) return 0
        val found = ArrayList<Pair<String, String>>()
        walk(found, SmbFile(url, smbCtx(c)), 0)
        val known = smbFiles(c).associate { it.second to it.third }
        // The list is saved before probing, in the order found, so idx below matches each file's
        // position in the saved list.
        saveSmb(c, found.mapTo(ArrayList()) { (name, path) -> Triple(name, path, known[path] ?: 0) })
        val base = LocalServer.base(c)
        val timed = found.mapIndexedTo(ArrayList()) { idx, (name, path) ->
            var secs = known[path] ?: 0
            // Only unknown durations are probed. One that still reads 0 is probed again on the
            // next scan.
            if (secs == 0) {
                val retriever = MediaMetadataRetriever()
                secs = try {
                    retriever.setDataSource("$base/s$idx", HashMap<String, String>())
                    ((retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) / 1000).toInt()
                } catch (e: Throwable) {
                    0
                } finally {
                    // Release has its own try so that a failure there cannot replace the duration
                    // already read.
                    try { retriever.release() } catch (e: Throwable) {}
                }
            }
            Triple(name, path, secs)
        }
        saveSmb(c, timed)
        return timed.count { it.third >= 60 }
    }

    @JvmStatic
    fun smbSignOut(c: Context) {
        c.getSharedPreferences("bookoo_free", 0).edit().remove("us_smb").remove("us_smb_files").apply()
    }

    @JvmStatic
    fun sp(context: Context): SharedPreferences = context.getSharedPreferences("bookoo_free", 0)

    // Normalizes a server address: trimmed, no trailing slash, http:// when no scheme is given.
    @JvmStatic
    fun srvAddr(s: String): String {
        val addr = s.trim().trimEnd('/')
        return if (!addr.startsWith("http")) "http://$addr" else addr
    }

    @JvmStatic
    fun strs(array: JSONArray?): List<String> =
        if (array == null) emptyList()
        else (0 until array.length()).map { array.optString(it) }.filter { it.isNotEmpty() }

    @JvmStatic
    fun tunerName(c: Context): String = c.getSharedPreferences("bookoo_free", 0).getString("us_hdhr", "") ?: ""

    private fun twitchFollowed(account: JSONObject, clientId: String, token: String): RealWeakMemoryCache {
        val url = "https://api.twitch.tv/helix/streams/followed?first=40&user_id=" +
            URLEncoder.encode(account.optString("uid"), "UTF-8")
        return req("GET", url, mapOf("Client-Id" to clientId, "Authorization" to "Bearer $token"))
    }

    @JvmStatic
    fun twitchName(c: Context): String = obj(c, "us_twitch")?.optString("login") ?: ""

    // Records the titles' genres, then drops titles whose genres are all switched off.
    @JvmStatic
    fun vodKeep(context: Context, list: ArrayList<Meta>): List<Meta> {
        try {
            // Failures while recording genres are swallowed so that the filter below still runs.
            Bkx.noteGenres(context, list.flatMap { it.genres }.toSet())
        } catch (e: Throwable) {}
        try {
            for (meta in list) {
                val title = meta.item.title
                val show = meta.item.show
                val genres = meta.genres
                if (genres.isEmpty()) continue
                Ideas.titleGenres[Ideas.key(title)] = genres
                // The title key is overwritten each time, but a show keeps the genres of its first
                // title.
                if (show != null) Ideas.titleGenres.putIfAbsent(Ideas.key(show), genres)
            }
        } catch (e: Throwable) {}
        val off = context.getSharedPreferences("bookoo_free", 0).getStringSet("bkx_goff", emptySet())!!
        if (off.isEmpty()) return list
        // A title is dropped only when every genre it has is switched off. With Horror off,
        // [Horror, Comedy] stays and [Horror] goes.
        return list.filter { meta -> meta.genres.isEmpty() || meta.genres.any { it !in off } }
    }

    @JvmStatic
    fun xml(s: String): String = s.replace("<![CDATA[", "").replace("]]>", "").replace("&amp;", "&")
        .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").trim()

    // Saved YouTube channels as (id, name).
    @JvmStatic
    fun ytAll(c: Context): List<Pair<String, String>> = try {
        val array = JSONArray(c.getSharedPreferences("bookoo_free", 0).getString("us_yt", "[]"))
        (0 until array.length()).map { array.getJSONObject(it) }
            .map { Pair(it.getString("id"), it.getString("n")) }
    } catch (e: Throwable) {
        emptyList()
    }

    // Top Internet Archive items of the user's ad collection, one item per identifier; items
    // already cached under a unique id are handed to iaItem for reuse.
    fun adsLoad(context: Context): List<RetroItem> {
        val collection = adsName(context)
        if (collection.isEmpty()) return emptyList()
        // Only ids that occur exactly once are reused. Duplicated ids are left out of the map.
        val prior: Map<String, RetroItem> = cached.firstOrNull { it.key == "uads" }?.items
            ?.groupBy { it.id }
            ?.filterValues { it.size == 1 }
            ?.mapValues { it.value[0] }
            ?: emptyMap()
        val resp = req(
            "GET",
            "https://archive.org/advancedsearch.php?q=" +
                URLEncoder.encode("collection:$collection AND mediatype:movies", "UTF-8") +
                "&fl%5B%5D=identifier&fl%5B%5D=title&sort%5B%5D=downloads+desc&rows=40&output=json",
            timeout = 10000
        )
        val docs = if (resp.ok) JSONObject(resp.cache as String).optJSONObject("response")?.optJSONArray("docs") else null
        val out = ArrayList<RetroItem>()
        if (docs != null && docs.length() > 0) {
            for (i in 0 until docs.length()) {
                val doc = docs.getJSONObject(i)
                try {
                    val identifier = doc.optString("identifier")
                    val title = doc.optString("title")
                    // Only the first item per identifier is kept, and a document that throws is
                    // skipped.
                    out += iaItem(identifier, title.ifBlank { null }, prior, 10, 300).take(1)
                } catch (e: Throwable) {}
            }
        } else {
            // When the search fails or finds nothing, the collection name itself is treated as a
            // single identifier.
            out += iaItem(collection, null, emptyMap(), 10, 300)
        }
        return out
    }

}
