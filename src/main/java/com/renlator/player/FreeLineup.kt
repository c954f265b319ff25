package com.renlator.player

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The built-in free channel lineup, read from the bundled asset free_lineup.json, plus the
 * "No EPG" channels from the lineup's noEpg array or the bundled asset no_epg.json.
 */
object FreeLineup {

    /**
     * The whole trimmed yt value must match this pattern. A value that matches replaces the u
     * field with a yt:live: URL.
     */
    private val ytCid = Regex("UC[\\w-]{22}")

    class Parsed(
        val channels: List<Channel>,        // the bundled list, plus OfficialLive channels once merged
        val epg: List<String>,              // https XMLTV URLs from the lineup
        val ll: Map<String, DoubleArray>,   // streamId -> latitude/longitude
        val radiusMi: Double,
        val version: Int,
        val guide: String,                  // XMLTV guide URL
        val noEpg: List<Channel>?,          // null means read assets/no_epg.json lazily
    )

    fun current(ctx: Context): Parsed {
        // Remove the old cached-lineup keys if present.
        ctx.getSharedPreferences("bookoo_free", 0).let {
            if (it.contains("json")) try {
                it.edit().remove("json").remove("at").remove("fail_at").apply()
            } catch (_: Throwable) {}
        }
        val text = ctx.assets.open("free_lineup.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
        // Reuse the last parse when the asset text is unchanged; a failed parse is not cached.
        val parsed = run {
            val m = memo
            // Equal asset text returns the same Parsed instance. The identity check on liveMemo
            // depends on that.
            if (m != null && m.first == text) return@run m.second
            val fresh = try {
                val root = JSONObject(text)
                val ch = root.getJSONArray("channels")
                val seen = HashSet<String>(); val coords = HashMap<String, DoubleArray>(); val out = ArrayList<Channel>()
                for (i in 0 until ch.length()) {
                    val o = ch.optJSONObject(i) ?: continue
                    val name = o.optString("n").trim()
                    val yt = o.optString("yt").trim()
                    val url = if (ytCid.matches(yt)) "yt:live:$yt" else o.optString("u").trim()
                    // An entry is dropped if it has a blank name, a URL with an unsupported
                    // scheme (web, or a "yt:" channel such as yt:live:<id> and yt:localnews), or a blank e.
                    if (name.isEmpty() || (!url.startsWith("https://") && !url.startsWith("http://") && !url.startsWith("yt:")) || o.optString("e").isBlank()) continue
                    // The id comes from the normalized name, or from the URL hash when that is
                    // empty. The first entry with a given id wins.
                    val norm = normName(name); val id = "f-" + (norm.ifEmpty { url.hashCode().toString() })
                    if (!seen.add(id)) continue
                    // Coordinates are kept only when ll has exactly two entries. A non-numeric
                    // entry throws, and the whole lineup then fails as damaged.
                    o.optJSONArray("ll")?.takeIf { it.length() == 2 }?.let { coords[id] = doubleArrayOf(it.getDouble(0), it.getDouble(1)) }
                    out.add(Channel(name, url, o.optString("l").ifBlank { null }, o.optString("g").ifBlank { "More" }, o.optString("e").ifBlank { null }, id, null))
                }
                // Non-https EPG entries are dropped. A missing array gives an empty list.
                val epg = root.optJSONArray("epg")?.let { a -> (0 until a.length()).map { idx -> a.optString(idx) }.filter { it.startsWith("https://") } } ?: emptyList()
                // An empty noEpg array becomes null, so the no_epg.json asset is used instead.
                Parsed(out, epg, coords, root.optDouble("localsRadiusMiles", 75.0), root.optInt("version", 0), root.optString("guide").let { if (it.startsWith("https://")) it else "https://lineup.example/renlator-free-guide.xml" }, root.optJSONArray("noEpg")?.let(::noEpgList)?.takeIf { it.isNotEmpty() })
            } catch (t: Throwable) { Log.w("BooKooFree", "parse: ${t.message}"); null }
            // A failed parse is not stored, so the next call parses the text again.
            if (fresh != null) memo = text to fresh
            fresh
        } ?: throw SourceError("Built-in lineup is damaged")
        // Append the OfficialLive channels whose URLs the lineup doesn't already have; memoized on
        // the parsed lineup's identity.
        val lm = liveMemo
        // The merge is redone only when the parsed lineup changes identity. Later changes to
        // OfficialLive.channels are not seen until then.
        val merged = if (lm != null && lm.first === parsed) lm.second else run {
            val seen = parsed.channels.mapTo(HashSet()) { it.url }
            // Lineup channels come first. An OfficialLive channel with the same URL is skipped.
            val live = parsed.channels + OfficialLive.getChannels().filter { it.url !in seen }
            val result = Parsed(live, parsed.epg, parsed.ll, parsed.radiusMi, parsed.version, parsed.guide, parsed.noEpg)
            liveMemo = parsed to result
            result
        }
        Log.i("BooKooFree", "using built-in lineup v${merged.version}: ${merged.channels.size} channels")
        return merged
    }

    // Locals channels are kept only within radiusMi of the cached weather location for the current
    // ZIP (or a default point), then No EPG channels whose names aren't already in the lineup are
    // added under the same radius rule when they carry coordinates.
    fun forZip(ctx: Context, p: Parsed): ArrayList<Channel> {
        val zip = Weather.zip(ctx)
        // The cached weather location only counts when it was fetched for the current ZIP.
        val cached = Weather.cached(ctx)?.takeIf { it.zip == zip }
        val zlat = cached?.lat; val zlon = cached?.lon
        val here = if (zlat != null && zlon != null) doubleArrayOf(zlat, zlon) else doubleArrayOf(40.44, -80.0)
        val lat = here[0]; val lon = here[1]
        val out = ArrayList<Channel>()
        for (ch in p.channels) {
            // A Locals channel without coordinates is dropped. The !(<=) form also drops a NaN
            // distance.
            if (ch.group == "Locals") { val c = p.ll[ch.streamId] ?: continue; if (!(miles(lat, lon, c[0], c[1]) <= p.radiusMi)) continue }
            out.add(ch)
        }
        // All lineup names are included, even Locals the radius filtered out, so those are not
        // brought back as No EPG entries.
        val haveNames = p.channels.mapTo(HashSet()) { normName(it.name) }
        // An asset failure caches an empty list, so the asset is not read again.
        val nxList = p.noEpg ?: noEpgCache ?: (try {
            ctx.assets.open("no_epg.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
                .let(::JSONObject).getJSONArray("channels").let(::noEpgList)
        } catch (t: Throwable) { Log.w("BooKooFree", "no_epg: ${t.message}"); emptyList() }).also { noEpgCache = it }
        for (ch in nxList) {
            if (normName(ch.name) in haveNames) continue
            val c = noEpgLl[ch.streamId]
            // A No EPG channel without coordinates is always kept, unlike Locals.
            if (c != null && !(miles(lat, lon, c[0], c[1]) <= p.radiusMi)) continue
            out.add(ch)
        }
        return ArrayList(out)
    }
    @Volatile private var memo: Pair<String, Parsed>? = null
    @Volatile private var liveMemo: Pair<Parsed, Parsed>? = null
    @Volatile private var noEpgCache: List<Channel>? = null; private val noEpgLl = ConcurrentHashMap<String, DoubleArray>()
    /**
     * Coordinates are recorded here as a side effect, keyed by the f-nx- streamId. Of duplicate
     * streamIds, only the first channel is kept.
     */
    fun noEpgList(a: JSONArray): ArrayList<Channel> = ArrayList(ArrayList<Channel>().apply { for (j in 0 until a.length()) { val o = a.optJSONObject(j) ?: continue; val name = o.optString("n").trim(); val url = o.optString("u").trim(); val ok = name.isNotEmpty() && (url.startsWith("https://") || url.startsWith("http://")); val ch = if (!ok) null else o.optString("l").let { Channel(name, url, it.ifBlank { null }, "No EPG", null, "f-nx-" + normName(name).ifEmpty { url.hashCode().toString() }, null) }.also { c -> o.optJSONArray("ll")?.takeIf { a2 -> a2.length() == 2 }?.let { a2 -> noEpgLl[c.streamId!!] = doubleArrayOf(a2.getDouble(0), a2.getDouble(1)) } }; if (ch != null) add(ch) } }.distinctBy { it.streamId })
    // Haversine distance in miles (7917.6 = Earth's diameter in miles).
    fun miles(la1: Double, lo1: Double, la2: Double, lo2: Double): Double { val r = 0.017453292519943295; val sLat = sin((la2 - la1) * r / 2); val sLon = sin((lo2 - lo1) * r / 2); val h = sLon * sLon * (cos(la2 * r) * cos(la1 * r)) + sLat * sLat; return asin(min(1.0, sqrt(h))) * 7917.6 }
}
