/*
 * Fetches current weather and a daytime forecast for a US ZIP code from public web services and
 * caches the result as JSON in shared preferences. load is the entry point. It reads the ZIP with
 * zip and hands back any good cached Snapshot at once. Unless that cache is fresh and complete, it
 * runs fetch on a single background thread, stores the result with save and posts it to the main
 * thread. fetch chains lookups through http: ZIP to coordinates, coordinates to an NWS point, then
 * that point's station observation and forecast, which parseDays turns into per-day entries.
 * cached and parseDaysJson read back the keys that save writes, tagged with CACHE_SCHEMA_VERSION.
 */
package com.renlator.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import kotlin.math.roundToInt

object Weather {
    /**
     * One forecast day, built by parseDays and rebuilt from the cache by parseDaysJson: dayKey is
     * the local yyyy-MM-dd date, dayName the short US weekday, and temperatures are Fahrenheit.
     */
    data class DayForecast(
        val dayKey: String,
        val dayName: String,
        val shortForecast: String?,
        val highF: Int?,
        val lowF: Int?
    )

    /**
     * Temperatures are whole Fahrenheit degrees, and fetchedAt and observedAt are epoch
     * milliseconds. A non-null error marks a failed fetch, which may still carry older readings
     * when a cached copy was reused. stale is set by cached and load, never by fetch.
     */
    data class Snapshot(
        val zip: String,
        val place: String,
        val tempF: Int? = null,
        val conditions: String? = null,
        val highF: Int? = null,
        val lowF: Int? = null,
        val fetchedAt: Long = 0L,
        val error: String? = null,
        val stale: Boolean = false,
        val lat: Double? = null,
        val lon: Double? = null,
        val observedAt: Long? = null,
        /** First forecast day's NWS daytime short forecast ("Mostly Cloudy") */
        val tomorrowShort: String? = null,
        val tomorrowHighF: Int? = null,
        val tomorrowLowF: Int? = null,
        /** Daytime forecast days, up to 7; see [save] / [cached] */
        val days: List<DayForecast> = emptyList()
    )

    /**
     * Key of the JSON string inside the "bookoo" preferences file.
     */
    private const val PREF_WEATHER_CACHE = "weatherCache"
    /** Cache format version; older caches are treated as stale */
    private const val CACHE_SCHEMA_VERSION = 4

    /**
     * One daemon thread, so fetches run one after another in submission order and never keep the
     * process alive.
     */
    private val io = Executors.newSingleThreadExecutor { Thread(it, "weather").apply { isDaemon = true } }
    /**
     * Posts load callbacks back to the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Returns the stored ZIP trimmed, or a fixed default when none is stored or it is blank. A
     * stored value that is not five digits is returned unchanged and rejected later by load.
     */
    fun zip(c: Context): String =
        c.getSharedPreferences("bookoo", Context.MODE_PRIVATE)
            .getString("weatherZip", "")?.trim().orEmpty().ifEmpty { "15401" }

    /**
     * Exactly five characters, all digits: "12345" passes, while "1234" and "1234a" fail.
     */
    fun validZip(s: String): Boolean = s.length == 5 && s.all { it.isDigit() }

    /**
     * Rebuilds the last saved Snapshot, or returns null when nothing is saved.
     */
    fun cached(c: Context): Snapshot? {
        val sp = c.getSharedPreferences("bookoo", Context.MODE_PRIVATE)
        val raw = sp.getString(PREF_WEATHER_CACHE, "").orEmpty()
        if (raw.isBlank()) return null
        return try {
            val o = JSONObject(raw)
            val days = parseDaysJson(o.optJSONArray("days"))
            // Empty strings written by save come back as null, and JSON nulls become null numbers.
            // stale is true when the save is over 1,200,000 ms (20 minutes) old or its cacheV is
            // below 4, with a missing cacheV counting as 0.
            Snapshot(
                zip = o.getString("zip"),
                place = o.optString("place"),
                tempF = if (o.isNull("tempF")) null else o.getInt("tempF"),
                conditions = o.optString("conditions").ifBlank { null },
                highF = if (o.isNull("highF")) null else o.getInt("highF"),
                lowF = if (o.isNull("lowF")) null else o.getInt("lowF"),
                fetchedAt = o.getLong("at"),
                error = o.optString("error").ifBlank { null },
                stale = (System.currentTimeMillis() - o.getLong("at")) > 20 * 60 * 1000L ||
                    o.optInt("cacheV", 0) < CACHE_SCHEMA_VERSION,
                lat = if (o.has("lat") && !o.isNull("lat")) o.getDouble("lat") else null,
                lon = if (o.has("lon") && !o.isNull("lon")) o.getDouble("lon") else null,
                observedAt = if (o.has("obsAt") && o.getLong("obsAt") > 0L) o.getLong("obsAt") else null,
                tomorrowShort = o.optString("tomShort").ifBlank { null },
                tomorrowHighF = if (o.isNull("tomHigh")) null else o.getInt("tomHigh"),
                tomorrowLowF = if (o.isNull("tomLow")) null else o.getInt("tomLow"),
                days = days
            )
        } catch (_: Exception) {
            // Unparseable JSON or a missing required key such as zip or at lands here, so a
            // damaged cache acts like no cache and forces a fetch.
            null
        }
    }

    /**
     * May call done twice: first synchronously with the cached snapshot, then on the main thread
     * after a background fetch. With a fresh cache it is called only once, and with an invalid ZIP
     * it gets a single "Set ZIP" error snapshot.
     */
    fun load(c: Context, force: Boolean = false, done: (Snapshot) -> Unit) {
        val z = zip(c)
        if (!validZip(z)) {
            done(Snapshot(zip = "", place = "", error = "Set ZIP"))
            return
        }
        // A cache saved for a different ZIP is ignored, so changing the ZIP always refetches.
        val had = cached(c)?.takeIf { it.zip == z }
        // Only error-free cached data is shown early. Here stale is also true when the snapshot
        // has no forecast day at all.
        if (had != null && had.error == null) {
            done(had.copy(stale = (System.currentTimeMillis() - had.fetchedAt) > 20 * 60 * 1000L || !hasTomorrow(had)))
        }
        // The fetch is skipped only when not forced and the good cache is under 20 minutes old,
        // carries the current schema version and holds at least 7 days.
        if (!force && had != null && had.error == null) {
            val stale = (System.currentTimeMillis() - had.fetchedAt) >= 20 * 60 * 1000L
            // Re-reads the raw JSON because Snapshot does not carry the cache version; any read or
            // parse failure counts as outdated.
            val cacheVerOk = try {
                val o = JSONObject(
                    c.getSharedPreferences("bookoo", Context.MODE_PRIVATE)
                        .getString(PREF_WEATHER_CACHE, "").orEmpty()
                )
                o.optInt("cacheV", 0) >= CACHE_SCHEMA_VERSION
            } catch (_: Exception) {
                false
            }
            val daysComplete = had.days.size >= 7
            if (!stale && cacheVerOk && daysComplete && had.days.size >= 5) return
        }
        Log.i(
            "BooKooWeather",
            "refresh zip=$z force=$force hadCache=${had != null} hadTom=${had?.let { hasTomorrow(it) }}"
        )
        // Everything below runs on the io thread, including save.
        io.execute {
            val snap = try {
                fetch(z)
            } catch (e: Exception) {
                Log.w("BooKooWeather", "fetch fail: ${e.message}")
                // On failure, existing cached data is kept, marked stale and given the error
                // message. Without a cache, an error-only snapshot stamped with the current time
                // is built.
                if (had != null) had.copy(error = e.message ?: "Weather unavailable", stale = true)
                else Snapshot(zip = z, place = "", error = e.message ?: "Weather unavailable", fetchedAt = System.currentTimeMillis())
            }
            // Good results always overwrite the cache. An error is written only when no cached
            // snapshot for this ZIP existed, so a failed refresh leaves earlier data in place.
            if (snap.error == null) {
                save(c, snap)
            } else if (had == null || had.zip != z) {
                save(c, snap)
            }
            // Builds a summary used only in the log below. For example, short "Mostly Sunny" with
            // 80 and 60 gives "Tomorrow: Mostly Sunny 80°/60°". The text is cut to 28 characters,
            // and "Tomorrow: —" is used when nothing is available.
            val tom = if (hasTomorrow(snap)) {
                val temps = listOfNotNull(
                    snap.tomorrowHighF?.let { "${it}°" },
                    snap.tomorrowLowF?.let { "${it}°" }
                ).joinToString("/")
                val short = snap.tomorrowShort?.trim()?.replace("  ", " ")?.take(28)
                val seg = listOf(short ?: "", temps).filter { it.isNotBlank() }.joinToString(" ")
                if (seg.isNotBlank()) "Tomorrow: $seg" else "Tomorrow: —"
            } else "Tomorrow: —"
            Log.i(
                "BooKooWeather",
                "fetched zip=$z temp=${snap.tempF} tom=$tom short=${snap.tomorrowShort} hi=${snap.tomorrowHighF} lo=${snap.tomorrowLowF} err=${snap.error}"
            )
            // The callback runs on the main thread whether the fetch succeeded or not.
            main.post { done(snap) }
        }
    }

    /**
     * True when any forecast day or any of the first-day fields is present.
     */
    fun hasTomorrow(s: Snapshot): Boolean =
        s.days.isNotEmpty() ||
            !s.tomorrowShort.isNullOrBlank() ||
            s.tomorrowHighF != null ||
            s.tomorrowLowF != null

    /**
     * Any failure before the forecast step throws, and load turns it into an error snapshot.
     * Forecast problems only leave the highs, lows and days empty.
     */
    private fun fetch(zip: String): Snapshot {
        if (!validZip(zip)) throw IllegalArgumentException("Enter a 5-digit US ZIP")
        // The ZIP lookup service gives place name, state and coordinates; only the first place
        // entry is used.
        val zipJson = JSONObject(http("https://api.zippopotam.us/us/$zip"))
        val places = zipJson.optJSONArray("places") ?: throw IllegalStateException("ZIP not found")
        if (places.length() == 0) throw IllegalStateException("ZIP not found")
        val p = places.getJSONObject(0)
        // For example, "Springfield" and "IL" give "Springfield, IL"; a blank part is dropped.
        val place = listOf(p.optString("place name").ifBlank { null }, p.optString("state abbreviation").ifBlank { null })
            .mapNotNull { it }
            .joinToString(", ")
        val lat = p.getString("latitude").toDouble()
        val lon = p.getString("longitude").toDouble()

        // The NWS points lookup maps the coordinates to the station-list and forecast URLs used
        // below.
        val pointsJson = JSONObject(http("https://api.weather.gov/points/$lat,$lon"))
        val props = pointsJson.getJSONObject("properties")
        val stUrl = props.getString("observationStations")
        val stJson = JSONObject(http(stUrl))
        val feats = stJson.optJSONArray("features") ?: throw IllegalStateException("No weather station")
        if (feats.length() == 0) throw IllegalStateException("No weather station")
        // The first listed station supplies the latest observation; its id is itself a URL, so the
        // path is appended.
        val obsId = feats.getJSONObject(0).getString("id")
        val obs = JSONObject(http("$obsId/observations/latest"))
        val op = obs.getJSONObject("properties")
        var tempF: Int? = null
        // The observation value is Celsius and may be null, which becomes NaN and leaves tempF
        // null. For example, 21.5 gives 21.5 × 9 / 5 + 32 = 70.7, rounded to 71.
        val cVal = op.optJSONObject("temperature")?.optDouble("value", Double.NaN) ?: Double.NaN
        if (!cVal.isNaN()) tempF = (cVal * 9 / 5 + 32).roundToInt()
        val cond = op.optString("textDescription").ifBlank { null }
        var observedAt: Long? = null
        // An unparseable timestamp just leaves observedAt null.
        try {
            val ts = op.optString("timestamp")
            if (ts.isNotBlank()) {
                observedAt = Instant.parse(ts).toEpochMilli()
            }
        } catch (_: Exception) {}

        // High/low from the first forecast periods, plus the daytime days list and its first day for the guide card
        var todayHigh: Int? = null
        var todayLow: Int? = null
        var days: List<DayForecast> = emptyList()
        // Without a forecast URL this block is skipped, leaving the highs, lows and days empty.
        val fUrl = props.optString("forecast")
        if (fUrl.isNotBlank()) {
            var ps: JSONArray? = null
            val temps = mutableListOf<Int>()
            try {
                val f = JSONObject(http(fUrl))
                ps = f.getJSONObject("properties").getJSONArray("periods")
                // Only the first four periods feed the high and low. For example, temperatures 75,
                // 58, 80 and 60 give high 80 and low 58.
                for (i in 0 until minOf(ps.length(), 4)) {
                    val pd = ps.getJSONObject(i)
                    if (pd.has("temperature")) temps.add(pd.getInt("temperature"))
                }
            } catch (_: Exception) {
                // Any failure discards the periods, so neither highs nor days come from a partial
                // response.
                ps = null
            }
            if (ps != null) {
                if (temps.isNotEmpty()) {
                    todayHigh = temps.maxOrNull()
                    todayLow = temps.minOrNull()
                }
                // A parse failure leaves days empty without losing the high and low.
                try {
                    days = parseDays(ps)
                } catch (_: Exception) {}
            }
        }
        // The first-day fields mirror days[0], which is the first day after today.
        val tomShort = days.firstOrNull()?.shortForecast
        val tomHigh = days.firstOrNull()?.highF
        val tomLow = days.firstOrNull()?.lowF

        return Snapshot(
            zip = zip,
            place = place,
            tempF = tempF,
            conditions = cond,
            highF = todayHigh,
            lowF = todayLow,
            lat = lat,
            lon = lon,
            observedAt = observedAt,
            tomorrowShort = tomShort,
            tomorrowHighF = tomHigh,
            tomorrowLowF = tomLow,
            days = days,
            fetchedAt = System.currentTimeMillis()
        )
    }

    /**
     * Formats a moment as yyyy-MM-dd in the device's current time zone. These keys sort as strings
     * in date order, which the comparison in parseDays relies on.
     */
    private fun localDateKey(epochMs: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = TimeZone.getDefault()
        }.format(Date(epochMs))

    /** One entry per calendar day after today, up to 7. Daytime periods only; the following night period supplies the low. */
    private fun parseDays(ps: JSONArray): ArrayList<DayForecast> {
        // anchor is today's key; only days strictly after it are kept.
        val anchor = localDateKey(System.currentTimeMillis())
        val dayFmt = SimpleDateFormat("EEE", Locale.US).apply { timeZone = TimeZone.getDefault() }
        val out = ArrayList<DayForecast>()
        val seen = HashSet<String>()
        for (i in 0 until ps.length()) {
            if (out.size >= 7) break
            val pd = ps.optJSONObject(i) ?: continue
            // A period without isDaytime is treated as daytime.
            if (!pd.optBoolean("isDaytime", true)) continue
            val name0 = pd.optString("name")
            val nameLower = name0.lowercase(Locale.ROOT)
            // Skips today's and tonight's named periods, so the first entry is a later day.
            if (nameLower == "today" || nameLower == "tonight" ||
                nameLower.startsWith("this ") || nameLower == "overnight" ||
                nameLower.startsWith("rest of")
            ) continue
            val startStr = pd.optString("startTime")
            // startTime is tried as an offset date-time, then as a UTC instant. A period whose
            // start cannot be parsed is skipped by the continue below.
            val startMs: Long? = if (startStr.isNotBlank()) {
                try {
                    OffsetDateTime.parse(startStr).toInstant().toEpochMilli()
                } catch (_: Exception) {
                    try {
                        Instant.parse(startStr).toEpochMilli()
                    } catch (_: Exception) {
                        null
                    }
                }
            } else null
            val key = (startMs ?: continue).let { localDateKey(it) }
            // Keeps only later days, and only the first daytime period for each date.
            if (key <= anchor || !seen.add(key)) continue
            // Falls back to the period name when there is no short forecast.
            val short = pd.optString("shortForecast").ifBlank { name0.ifBlank { null } }
            val hi = if (pd.has("temperature")) pd.getInt("temperature") else null
            var lo: Int? = null
            // The low comes only from the very next period, and only when it is a night period.
            // "Monday" followed by "Monday Night" gives Monday both a high and a low, while a
            // final daytime period with no night after it gets a null low.
            val np = ps.optJSONObject(i + 1)
            if (np != null && !np.optBoolean("isDaytime", true) && np.has("temperature")) {
                lo = np.getInt("temperature")
            }
            out.add(DayForecast(key, dayFmt.format(Date(startMs)), short, hi, lo))
        }
        return out
    }

    /**
     * Reverses the days part of save: non-object entries are skipped, and a missing or null hi or
     * lo reads as null.
     */
    private fun parseDaysJson(arr: JSONArray?): List<DayForecast> {
        if (arr == null) return emptyList()
        val out = ArrayList<DayForecast>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out.add(
                DayForecast(
                    dayKey = o.optString("key"),
                    dayName = o.optString("name"),
                    shortForecast = o.optString("short").ifBlank { null },
                    highF = if (o.isNull("hi")) null else o.getInt("hi"),
                    lowF = if (o.isNull("lo")) null else o.getInt("lo")
                )
            )
        }
        return out
    }

    /**
     * Writes the snapshot as one JSON string, applied asynchronously. Null numbers become JSON
     * null, null strings become "", and a null observedAt becomes 0; cached maps all of these back
     * to null. stale is not stored, because cached recomputes it.
     */
    private fun save(c: Context, s: Snapshot) {
        val daysArr = JSONArray()
        for (d in s.days) {
            daysArr.put(
                JSONObject()
                    .put("key", d.dayKey)
                    .put("name", d.dayName)
                    .put("short", d.shortForecast ?: "")
                    .put("hi", d.highF ?: JSONObject.NULL)
                    .put("lo", d.lowF ?: JSONObject.NULL)
            )
        }
        // cacheV stamps the current schema, so cached and load treat entries written under an
        // older version as stale.
        val raw = JSONObject()
            .put("zip", s.zip)
            .put("place", s.place)
            .put("tempF", s.tempF ?: JSONObject.NULL)
            .put("conditions", s.conditions ?: "")
            .put("highF", s.highF ?: JSONObject.NULL)
            .put("lowF", s.lowF ?: JSONObject.NULL)
            .put("at", s.fetchedAt)
            .put("error", s.error ?: "")
            .put("lat", s.lat ?: JSONObject.NULL)
            .put("lon", s.lon ?: JSONObject.NULL)
            .put("obsAt", s.observedAt ?: 0L)
            .put("tomShort", s.tomorrowShort ?: "")
            .put("tomHigh", s.tomorrowHighF ?: JSONObject.NULL)
            .put("tomLow", s.tomorrowLowF ?: JSONObject.NULL)
            .put("days", daysArr)
            .put("cacheV", CACHE_SCHEMA_VERSION)
            .toString()
        c.getSharedPreferences("bookoo", Context.MODE_PRIVATE).edit().putString(PREF_WEATHER_CACHE, raw).apply()
    }

    /**
     * GETs a URL and returns the whole body as text. Connecting times out after 8 s and reading
     * after 10 s. Any status outside 200–299 disconnects and throws, which reaches load as a
     * message such as "Weather HTTP 404".
     */
    private fun http(url: String): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000
            readTimeout = 10_000
            setRequestProperty(
                "User-Agent",
                "RenlaTor/5.19 (Android TV guide weather; +https://www.tvguide-app.example)"
            )
            // Asks for GeoJSON or plain JSON.
            setRequestProperty("Accept", "application/geo+json, application/json")
            instanceFollowRedirects = true
        }
        val code = conn.responseCode
        if (code !in 200..299) { conn.disconnect(); throw IllegalStateException("Weather HTTP $code") }
        return conn.inputStream.bufferedReader().use { it.readText() }
    }
}
