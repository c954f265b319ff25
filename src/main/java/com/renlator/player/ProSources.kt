/*
 * Holds the Pro channel lineup in memory and works out two group labels for each channel. The
 * stored settings decide access, give the Xtream credentials and give a fingerprint that checks
 * the disk cache. cachedOrDisk fills the volatile cache from pro_channels.json only when the saved
 * fingerprint matches. It indexes the list before publishing it, so autoGroup and provGroup are
 * filled whenever cache is. parseM3u turns playlist text into channels. index picks a category for
 * each channel from its provider group, then from its name.
 */
package com.renlator.player

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.RegexOption
import org.json.JSONObject

/** Pro channel sources: the user's Xtream credentials and their M3U playlist. */
object ProSources {
    /**
     * Empty means not loaded yet, so cachedOrDisk reads the disk again on every call until a list
     * is published.
     */
    @Volatile var cache: List<Channel> = emptyList()
    /**
     * Keyed by Layout.key; holds the category that index picked for each channel.
     */
    val autoGroup = ConcurrentHashMap<String, String>()
    /**
     * Same keys as autoGroup, but holds each channel's raw group string as given.
     */
    val provGroup = ConcurrentHashMap<String, String>()

    /**
     * Unlocked users always pass; signed-in users pass only when they have saved a non-blank
     * playlist URL.
     */
    fun allowed(context: Context): Boolean =
        Pro.unlocked(context) || (Pro.signedIn(context) &&
            context.getSharedPreferences("bookoo_free", 0).getString("pro_pl_url", "").orEmpty().isNotBlank())

    // Fingerprint of the configured sources; a disk cache written for other settings is ignored.
    fun sig(context: Context): String {
        val p = context.getSharedPreferences("bookoo_free", 0)
        return listOf("pro_xt_url","pro_xt_user","pro_xt_pass","pro_pl_url")
            .joinToString("\u0001") { p.getString(it, "") ?: "" }.hashCode().toString()
    }
    fun creds(context: Context): Triple<String,String,String>? {
        // Unlike allowed, being signed in is not enough here.
        if (!Pro.unlocked(context)) return null
        val p = context.getSharedPreferences("bookoo_free", 0)
        val u = p.getString("pro_xt_url", "").orEmpty().trim()
        val n = p.getString("pro_xt_user", "").orEmpty().trim()
        // The URL and user name are trimmed but the password is kept exactly as typed; an empty
        // value in any of the three gives null.
        val w = p.getString("pro_xt_pass", "").orEmpty()
        return if (u.isNotEmpty() && n.isNotEmpty() && w.isNotEmpty()) Triple(u, n, w) else null
    }

    fun cachedOrDisk(context: Context): List<Channel> {
        if (cache.isNotEmpty()) return cache
        return try {
            val f = File(context.filesDir, "pro_channels.json")
            if (!f.exists()) return emptyList()
            val o = JSONObject(f.readText())
            // A missing "sig" reads as an empty string, which does not equal the hash string, so
            // older files are ignored.
            if (o.optString("sig") != sig(context)) return emptyList()
            val a = o.getJSONArray("channels")
            val list = ArrayList<Channel>(a.length())
            for (i in 0 until a.length()) {
                val c = a.getJSONObject(i)
                // The one-letter JSON keys map to the Channel constructor arguments by position;
                // blank optional fields become null.
                list += Channel(c.optString("n"), c.optString("u"), c.optString("l").ifBlank { null },
                    c.optString("g"), c.optString("e").ifBlank { null }, c.optString("s").ifBlank { null }, c.optString("d").ifBlank { null })
            }
            // index runs before cache is assigned, so anyone who sees a non-empty cache also finds
            // the group maps filled.
            index(list); cache = list; list
        } catch (t: Throwable) {
            // A parse or read error of any kind is logged and treated as no cache.
            Log.w("BooKooPro", "read cache: $t")
            emptyList()
        }
    }

    fun parseM3u(text: String): ArrayList<Channel> {
        val attr = Regex("([\\w-]+)=\"([^\"]*)\"")
        val out = ArrayList<Channel>()
        var meta: String? = null
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            // Only the latest #EXTINF line is kept; it applies to the next http(s) line, and other
            // lines are skipped.
            if (line.startsWith("#EXTINF")) { meta = line; continue }
            if (!line.startsWith("http://") && !line.startsWith("https://")) continue
            val extinf = meta ?: ""
            // Cleared after use, so a URL with no #EXTINF line just before it gets no attributes.
            meta = null
            val a = HashMap<String, String>()
            for (m in attr.findAll(extinf)) a[m.groupValues[1].lowercase()] = m.groupValues[2]
            // The name comes from text after the last comma, then tvg-name, then the last URL path
            // segment; for example "#EXTINF:-1,News One" gives "News One".
            var raw2 = extinf.substringAfterLast(',', "").trim()
            if (raw2.isEmpty()) raw2 = a["tvg-name"].orEmpty()
            if (raw2.isEmpty()) raw2 = line.substringAfterLast('/', line)
            out += Channel(cleanName(raw2), line, a["tvg-logo"]?.ifBlank { null },
                "Playlist \u2022 " + (a["group-title"]?.ifBlank { null } ?: "Channels"),
                a["tvg-id"]?.ifBlank { null }, null, null)
        }
        return out
    }

    // ---------- auto-grouping ----------

    // Ordered: the first matching rule wins.
    val RULES: List<Pair<String, Regex>> = listOf(
        "Sports & Outdoors" to Regex("\\b(nfl|nba|mlb|nhl|ncaa|wnba|mls|ufc|wwe|aew|boxing|mma|ppv|pay per view|sport|sports|espn|dazn|soccer|football|baseball|basketball|hockey|golf|racing|nascar|f1|formula|tennis|fight|outdoor|hunting|fishing|bein|fubo)\\b"),
        "News & Weather" to Regex("\\b(news|weather|cnn|msnbc|cnbc|bloomberg|business|politic|newsmax|c span|nbc news|abc news|cbs news|fox news|headline)\\b"),
        "Movies" to Regex("\\b(movie|movies|film|films|cinema|cine|hbo|showtime|starz|cinemax|premium|premiere|vod|box office|4k)\\b"),
        "Kids & Family" to Regex("\\b(kids|kid|cartoon|cartoons|disney|nick|nickelodeon|junior|child|children|family|boomerang|pbs kids|baby|anime)\\b"),
        "Music" to Regex("\\b(music|mtv|vevo|radio|concert|hits|vh1|cmt|karaoke|jazz|rock|country music)\\b"),
        "Docs & Learning" to Regex("\\b(doc|docs|documentary|documentaries|discovery|history|nat geo|national geographic|science|learn|learning|education|animal|nature|crime|investigation|biography|smithsonian)\\b"),
        "Food, Home & Travel" to Regex("\\b(food|cook|cooking|chef|travel|home|garden|hgtv|lifestyle|tlc|diy|tasty|recipe|fashion|design)\\b"),
        "Classic TV" to Regex("\\b(classic|classics|retro|oldies|vintage|western|westerns|sitcom|sitcoms|70s|80s|90s|nostalgia)\\b"),
    )

    /**
     * Lowercases the text and turns each run of other characters into one space; for example
     * "C-SPAN 2" becomes "c span 2", which is why the rules spell "c span".
     */
    internal fun classify(value: String): String = value.lowercase()
        .replace(Regex("[^a-z0-9]+"), " ").trim()

    // ---------- live-TV language filter ----------
    // Non-English markers: language/country tokens, 2-letter country prefixes
    // and non-Latin script.
    val NON_EN_WORD = Regex("\\b(spanish|espanol|latino|latin|french|francais|german|deutsch|italian|italiano|portuguese|brasil|brazil|arabic|turkish|turk|hindi|indian|urdu|bangla|bengali|tamil|telugu|punjabi|pakistan|russian|polish|polska|dutch|nederland|greek|albania|albanian|romanian|bulgarian|serbian|croatian|bosnian|hungarian|czech|slovak|ukrain|persian|farsi|iran|israel|hebrew|korean|japan|japanese|chinese|mandarin|cantonese|vietnam|thai|filipino|tagalog|indonesia|malay|swedish|norwegian|danish|finnish|afrikaans|africa|latam|mexico|colombia|argentina|chile|peru)\\b")
    /**
     * Matches a leading two-letter code followed by a separator, such as "ES: Noticias" or "[fr]
     * ..."; a code with no separator does not match.
     */
    val NON_EN_CODE = Regex("^\\W*(es|fr|de|it|pt|br|tr|ar|ru|pl|nl|gr|al|ro|bg|rs|hr|ba|hu|cz|sk|ua|ir|il|kr|jp|cn|vn|th|ph|id|my|se|no|dk|fi|za|mx|co|ar|cl|pe|in|pk|bd|lk|ng|ke)\\s*[|:\\-/\\]]", RegexOption.IGNORE_CASE)
    val NON_LATIN = Regex("[\\u0370-\\u03FF\\u0400-\\u04FF\\u0590-\\u06FF\\u0700-\\u08FF\\u0900-\\u0DFF\\u0E00-\\u0EFF\\u1100-\\u11FF\\u3040-\\u30FF\\u3400-\\u9FFF\\uAC00-\\uD7AF]")

    fun index(channels: List<Channel>) {
        val a = HashMap<String, String>()
        val p = HashMap<String, String>()
        for (c in channels) {
            val k = Layout.key(c)
            val raw = c.group
            val name = c.name
            // Only the text after the bullet is checked, so "Playlist • US Sports" becomes "us
            // sports" and falls under the sports rule.
            val gTail = classify(if ("\u2022 " in raw) raw.substringAfter("\u2022 ") else raw)
            val cName = classify(name)
            a[k] = when {
                // Local channel names come before any category rule.
                "pittsburgh" in cName -> "Locals"
                // Provider groups named "local"/"locals".
                Regex("\\blocals?\\b").containsMatchIn(gTail) -> "Locals"
                // Rules are tried against the provider group before the channel name, so a sports
                // group wins over a name that looks like a movie.
                RULES.firstOrNull { (_, r) -> r.containsMatchIn(gTail) } != null -> RULES.first { r -> r.second.containsMatchIn(gTail) }.first
                RULES.firstOrNull { (_, r) -> r.containsMatchIn(cName) } != null -> RULES.first { r -> r.second.containsMatchIn(cName) }.first
                else -> "Comedy & Entertainment"
            }
            p[Layout.key(c)] = raw
        }
        // The maps are built locally first, then copied into the shared maps.
        autoGroup.clear(); autoGroup.putAll(a)
        provGroup.clear(); provGroup.putAll(p)
    }

    /** Live-TV channels dropped from the Pro lineup: non-English ones (SharedValueFns kind 15). */
    fun isRetiredProContent(ch: Channel): Boolean = SharedValueFns(15)(ch) as Boolean

    /** Writes the fetched Pro channels to pro_channels.json (FieldReader kind 6). */
    fun saveCache(context: Context, fetched: ProLineup) { FieldReader(context, 6, fetched).invoke() }

}
