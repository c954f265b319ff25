/*
 * STAND-IN (tests and the start only, not shipped): the look-up services of the guide's crawl, its info strip
 * and the movie offer, answering from the small catalogue in stubs/data/lookups.json (titles, ZIPs, weather
 * offices with their stations and a week of weather by weekday). Every answer is matched to the call:
 * - api.zippopotam.us/us/<zip>: the held place of that ZIP, else 404.
 * - api.weather.gov: /points/<lat>,<lon> gives the grid cell of the nearest held office (within 1.5°) and its
 *   links; /gridpoints/<office>/<x>,<y>/stations lists the office's stations nearest first;
 *   /stations/<id>/observations/latest the station's weather; /gridpoints/…/forecast 14 day and night periods
 *   from now, by weekday from the office's week.
 * - api.tvmaze.com: /search/shows and /singlesearch/shows (…&embed=cast) over the held series.
 * - v3-cinemeta.strem.io: /catalog/<movie|series>/top/search=<q>.json and /meta/<type>/<imdb id>.json.
 * - apis.justwatch.com/graphql: popularTitles for the searchQuery variable, with scores and offers.
 * - itunes.apple.com/search: movies (with a preview clip) and TV seasons whose names hold the term, by media.
 */
package stubs

import java.io.File
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.hypot
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

object Lookups {
    private val data by lazy { JSONObject(File("stubs/data/lookups.json").readText()) }
    private fun list(a: JSONArray) = (0 until a.length()).map { a.get(it) }
    private val titles get() = list(data.getJSONArray("titles")).map { it as JSONObject }
    private val offices get() = list(data.getJSONArray("offices")).map { it as JSONObject }
    private const val WX = "https://api.weather.gov"

    private fun ok(o: Any) = StandIn.Answer(200, o.toString())
    private fun none(m: String) = StandIn.Answer(404, JSONObject().put("message", m).toString())
    private fun words(s: String) = s.lowercase(Locale.US).split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }

    /** How well a title's name answers a search: 3 same words, 2 all query words, else the share found (0 = no match). */
    private fun score(name: String, q: String): Double {
        val n = words(name); val w = words(q)
        if (w.isEmpty()) return 0.0
        if (n == w) return 3.0
        val found = w.count { it in n }.toDouble() / w.size
        return if (found == 1.0) 2.0 else if (found >= 0.5) found else 0.0
    }
    private fun search(q: String, type: String? = null) = titles.filter { type == null || it.getString("type") == type }
        .map { it to score(it.getString("name"), q) }.filter { it.second > 0 }.sortedByDescending { it.second }

    // ---- TVmaze: series only ----
    private fun show(t: JSONObject, cast: Boolean): JSONObject {
        // The show id is the last four digits of the IMDb id, not TVmaze's own numbering.
        val id = t.getString("imdb").takeLast(4).toInt()
        return JSONObject().put("id", id).put("name", t.getString("name")).put("type", "Scripted").put("language", "English")
            .put("url", "https://www.tvmaze.com/shows/$id/" + words(t.getString("name")).joinToString("-"))
            .put("genres", t.getJSONArray("genres")).put("premiered", "${t.getInt("year")}-09-01")
            .put("rating", JSONObject().put("average", t.opt("maze") ?: JSONObject.NULL)).put("image", JSONObject.NULL)
            .put("externals", JSONObject().put("imdb", t.getString("imdb"))).put("summary", "<p>${t.getString("summary")}</p>")
            .apply { if (cast) put("_embedded", JSONObject().put("cast", JSONArray(list(t.getJSONArray("cast")).map { JSONObject().put("person", JSONObject().put("name", it)) }))) }
    }
    private fun tvmaze(c: StandIn.Call): StandIn.Answer {
        val p = StandIn.form(c.query)
        val hits = search(p["q"].orEmpty(), "series")
        return when (c.path) {
            "/search/shows" -> ok(JSONArray(hits.take(10).map { (t, s) -> JSONObject().put("score", s / 3).put("show", show(t, false)) }))
            "/singlesearch/shows" -> hits.firstOrNull()?.let { ok(show(it.first, p["embed"] == "cast")) } ?: none("not found")
            else -> none("no such route")
        }
    }

    // ---- Cinemeta: catalog search and meta by IMDb id ----
    private fun cinemeta(c: StandIn.Call): StandIn.Answer {
        val m = Regex("/catalog/(movie|series)/top/search=(.*)\\.json").matchEntire(c.path)
        if (m != null) return ok(JSONObject().put("metas", JSONArray(search(URLDecoder.decode(m.groupValues[2], "UTF-8"), m.groupValues[1]).map { (t, _) ->
            JSONObject().put("id", t.getString("imdb")).put("imdb_id", t.getString("imdb")).put("type", m.groupValues[1])
                .put("name", t.getString("name")).put("releaseInfo", t.getInt("year").toString())
        })))
        val d = Regex("/meta/(movie|series)/(tt\\d+)\\.json").matchEntire(c.path) ?: return none("no such route")
        val t = titles.firstOrNull { it.getString("imdb") == d.groupValues[2] && it.getString("type") == d.groupValues[1] } ?: return none("no such title")
        return ok(JSONObject().put("meta", JSONObject().put("id", t.getString("imdb")).put("imdb_id", t.getString("imdb")).put("type", d.groupValues[1])
            .put("name", t.getString("name")).put("imdbRating", t.getDouble("imdbRating").toString()).put("releaseInfo", t.getInt("year").toString())
            .put("genres", t.getJSONArray("genres")).put("cast", t.getJSONArray("cast")).put("description", t.getString("summary"))))
    }

    // ---- JustWatch: popularTitles(first: n, filter: {searchQuery: $q}) ----
    private fun justwatch(c: StandIn.Call): StandIn.Answer {
        val b = c.json()
        val gql = b.optString("query")
        if ("popularTitles" !in gql) return StandIn.Answer(400, JSONObject().put("errors", JSONArray().put(JSONObject().put("message", "unknown query"))).toString())
        val first = Regex("first:\\s*(\\d+)").find(gql)?.groupValues?.get(1)?.toInt() ?: 10
        val edges = search(b.optJSONObject("variables")?.optString("q").orEmpty()).take(first).map { (t, _) ->
            JSONObject().put("node", JSONObject().put("objectType", if (t.getString("type") == "movie") "MOVIE" else "SHOW")
                .put("content", JSONObject().put("title", t.getString("name")).put("originalReleaseYear", t.getInt("year"))
                    .put("scoring", JSONObject().put("imdbScore", t.getDouble("imdbRating")).put("tmdbScore", t.getDouble("tmdb"))))
                .put("offers", JSONArray(list(t.getJSONArray("offers")).map { o -> (o as JSONArray).let {
                    JSONObject().put("monetizationType", it.getString(0)).put("package", JSONObject().put("clearName", it.getString(1))) } })))
        }
        return ok(JSONObject().put("data", JSONObject().put("popularTitles", JSONObject().put("edges", JSONArray(edges)))))
    }

    // ---- iTunes search: media=movie / tvShow / all ----
    private fun itunes(c: StandIn.Call): StandIn.Answer {
        val p = StandIn.form(c.query)
        val media = p["media"] ?: "all"
        // Only all, movie and tvShow give rows here; any other media value gives an empty result,
        // whereas iTunes also searches music and other media.
        val rows = search(p["term"].orEmpty()).filter { (t, _) -> media == "all" || (media == "movie") == (t.getString("type") == "movie") && media in setOf("movie", "tvShow") }
            .take(p["limit"]?.toIntOrNull() ?: 50).map { (t, _) ->
                val id = t.getString("imdb").takeLast(7).toLong()
                if (t.getString("type") == "movie") JSONObject().put("wrapperType", "track").put("kind", "feature-movie").put("trackId", id)
                    .put("trackName", t.getString("name")).put("releaseDate", "${t.getInt("year")}-06-01T07:00:00Z")
                    .put("contentAdvisoryRating", t.getString("rated")).put("primaryGenreName", t.getJSONArray("genres").getString(0))
                    .put("previewUrl", "https://video-ssl.itunes.apple.com/itunes-assets/Video/$id/preview.m4v")
                else JSONObject().put("wrapperType", "collection").put("collectionType", "TV Season").put("collectionId", id)
                    .put("artistName", t.getString("name")).put("collectionName", t.getString("name") + ", Season 1")
                    .put("releaseDate", "${t.getInt("year")}-09-01T07:00:00Z").put("contentAdvisoryRating", t.getString("rated"))
            }
        return ok(JSONObject().put("resultCount", rows.size).put("results", JSONArray(rows)))
    }

    // ---- ZIPs and the weather service ----
    private fun zip(c: StandIn.Call): StandIn.Answer {
        val z = list(data.getJSONArray("zips")).map { it as JSONArray }.firstOrNull { "/us/" + it.getString(0) == c.path } ?: return StandIn.Answer(404, "{}")
        return ok(JSONObject().put("post code", z.getString(0)).put("country", "United States").put("country abbreviation", "US")
            .put("places", JSONArray().put(JSONObject().put("place name", z.getString(1)).put("state abbreviation", z.getString(2))
                .put("latitude", z.getString(3)).put("longitude", z.getString(4)))))
    }

    private const val CELL = 0.025   // degrees per grid cell; cell 100,100 is the office itself
    private fun office(id: String) = offices.firstOrNull { it.getString("id") == id }

    private fun weather(c: StandIn.Call): StandIn.Answer {
        Regex("/points/(-?[\\d.]+),(-?[\\d.]+)").matchEntire(c.path)?.let { m ->
            val lat = m.groupValues[1].toDouble(); val lon = m.groupValues[2].toDouble()
            val o = offices.minByOrNull { hypot(it.getDouble("lat") - lat, it.getDouble("lon") - lon) }
                ?.takeIf { hypot(it.getDouble("lat") - lat, it.getDouble("lon") - lon) <= 1.5 } ?: return none("Unable to provide data for requested point $lat,$lon")
            val cell = "$WX/gridpoints/${o.getString("id")}/${((lon - o.getDouble("lon")) / CELL).roundToInt() + 100},${((lat - o.getDouble("lat")) / CELL).roundToInt() + 100}"
            return ok(JSONObject().put("properties", JSONObject().put("gridId", o.getString("id"))
                .put("forecast", "$cell/forecast").put("observationStations", "$cell/stations")))
        }
        Regex("/gridpoints/(\\w+)/(\\d+),(\\d+)/(stations|forecast)").matchEntire(c.path)?.let { m ->
            val o = office(m.groupValues[1]) ?: return none("no such office")
            // The cell only orders the office's stations, nearest first; every held station of
            // that office is listed.
            if (m.groupValues[4] == "stations") {
                val lat = o.getDouble("lat") + (m.groupValues[3].toInt() - 100) * CELL; val lon = o.getDouble("lon") + (m.groupValues[2].toInt() - 100) * CELL
                val st = list(o.getJSONArray("stations")).map { it as JSONArray }.sortedBy { hypot(it.getDouble(2) - lat, it.getDouble(3) - lon) }
                return ok(JSONObject().put("features", JSONArray(st.map { s -> JSONObject().put("id", "$WX/stations/${s.getString(0)}")
                    .put("properties", JSONObject().put("stationIdentifier", s.getString(0)).put("name", s.getString(1))) })))
            }
            return ok(JSONObject().put("properties", JSONObject().put("periods", periods(o.getJSONArray("week")))))
        }
        Regex("/stations/(\\w+)/observations/latest").matchEntire(c.path)?.let { m ->
            val s = offices.flatMap { list(it.getJSONArray("stations")) }.map { it as JSONArray }.firstOrNull { it.getString(0) == m.groupValues[1] }
                ?: return none("no such station")
            return ok(JSONObject().put("properties", JSONObject().put("station", "$WX/stations/${s.getString(0)}")
                .put("timestamp", Instant.now().minusSeconds(600).toString()).put("textDescription", s.getString(5))
                .put("temperature", JSONObject().put("unitCode", "wmoUnit:degC").put("value", s.getDouble(4)))))
        }
        return none("no such route")
    }

    /** Day (6:00) and night (18:00) periods from the one under way, local time, 14 in all. */
    private fun periods(week: JSONArray): JSONArray {
        val zone = ZoneId.systemDefault()
        val now = ZonedDateTime.now(zone)
        val out = JSONArray()
        var day = LocalDate.now(zone); var night = now.hour >= 18 || now.hour < 6
        if (now.hour < 6) day = day.minusDays(1)
        while (out.length() < 14) {
            val (short, hi, lo) = week.getJSONArray(day.dayOfWeek.value - 1).let { Triple(it.getString(0), it.getInt(1), it.getInt(2)) }
            val start = day.atTime(if (night) 18 else 6, 0).atZone(zone)
            val name = day.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.US).let { d ->
                when { out.length() == 0 -> if (night) "Tonight" else "Today"; night -> "$d Night"; else -> d } }
            out.put(JSONObject().put("number", out.length() + 1).put("name", name).put("startTime", (if (out.length() == 0) now.withNano(0) else start).toOffsetDateTime().toString())
                .put("endTime", start.plusHours(12).toOffsetDateTime().toString()).put("isDaytime", !night)
                .put("temperature", if (night) lo else hi).put("temperatureUnit", "F").put("shortForecast", if (night) short.replace("Sunny", "Clear") else short))
            if (night) day = day.plusDays(1)
            night = !night
        }
        return out
    }

    fun install() {
        StandIn.route("api.zippopotam.us/us/") { zip(it) }
        StandIn.route("api.weather.gov/") { weather(it) }
        StandIn.route("api.tvmaze.com/") { tvmaze(it) }
        StandIn.route("v3-cinemeta.strem.io/") { cinemeta(it) }
        StandIn.route("apis.justwatch.com/graphql") { justwatch(it) }
        StandIn.route("itunes.apple.com/search") { itunes(it) }
    }
}
