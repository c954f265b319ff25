/*
 * Maps the viewer's ZIP to LocalNow news stations and picks one of them by a stored index. The
 * first three digits of the ZIP are looked up in MARKETS to get a city slug. Pittsburgh prefixes,
 * and any ZIP that is not five characters, return the fixed PITTSBURGH list. Other markets get one
 * generated "Local Now <City>" station. A ZIP missing from the table falls back to a slug built
 * from the cached weather place name, and station() loads the stored index through ensureIdx
 * before choosing.
 */
package com.renlator.player

import android.content.Context

/**
 * LOCAL NEWS — picks the right "local now" feed for the viewer's market via its ZIP.
 * Pittsburgh gets hand-curated CBS + NBC + Very Pittsburgh feeds; every other covered US
 * metro gets its LocalNow "Local Now <City>" channel.
 */
object LocalNews {

    data class Station(val name: String, val url: String, val match: String)
    /** Pittsburgh ZIP3 prefixes. */
    val PGH_ZIP3 = setOf("150", "151", "152", "153", "154", "156", "160", "161", "162")
    /**
     * Writes each integer of every range as a zero-padded three-digit key, so 70..76 yields "070"
     * through "076"; a later call overwrites any key an earlier call set.
     */
    private fun addMarket(map: MutableMap<String, String>, slug: String, vararg ranges: IntRange) {
        for (r in ranges) for (r3 in r) map["%03d".format(r3)] = slug
    }

    /** ZIP3 → LocalNow "Local Now <City>" slug. Built once. */
    val MARKETS: Map<String, String> = buildMap {
        // Ranges below 100 depend on that padding, e.g. 68 becomes key "068".
        addMarket(this, "new-york", 100..104, 105..119, 70..76, 78..79, 68..69)
        addMarket(this, "philadelphia", 80..86, 189..191, 193..196, 197..199)
        addMarket(this, "boston", 17..27, 30..34)
        addMarket(this, "hartford", 60..63, 67..67)
        addMarket(this, "providence", 28..29)
        addMarket(this, "washington-dc", 200..205, 206..208, 220..223)
        addMarket(this, "baltimore", 210..212, 214..214, 217..217)
        addMarket(this, "buffalo", 140..143)
        addMarket(this, "cleveland", 440..443, 446..447)
        addMarket(this, "columbus", 430..432)
        addMarket(this, "cincinnati", 450..452)
        addMarket(this, "detroit", 480..483)
        addMarket(this, "chicago", 600..608)
        addMarket(this, "milwaukee", 530..532)
        addMarket(this, "minneapolis", 550..554)
        addMarket(this, "st-louis", 620..620, 622..622, 630..631)
        addMarket(this, "kansas-city", 640..641, 660..662)
        addMarket(this, "indianapolis", 460..462)
        addMarket(this, "louisville", 400..402)
        addMarket(this, "nashville", 370..372)
        addMarket(this, "memphis", 380..381)
        addMarket(this, "atlanta", 300..303, 305..306)
        addMarket(this, "birmingham", 350..352)
        addMarket(this, "charlotte", 280..282)
        addMarket(this, "raleigh", 275..277)
        addMarket(this, "miami", 330..332)
        addMarket(this, "tampa", 335..338, 346..346)
        addMarket(this, "orlando", 327..329, 347..347)
        addMarket(this, "new-orleans", 700..701)
        addMarket(this, "dallas", 750..753, 760..762)
        addMarket(this, "houston", 770..775)
        addMarket(this, "san-antonio", 780..782)
        addMarket(this, "austin", 786..787)
        addMarket(this, "oklahoma-city", 730..731)
        addMarket(this, "omaha", 680..681)
        addMarket(this, "denver", 800..806)
        addMarket(this, "albuquerque", 870..871)
        addMarket(this, "phoenix", 850..853)
        addMarket(this, "las-vegas", 889..891)
        addMarket(this, "salt-lake-city", 840..841)
        addMarket(this, "los-angeles", 900..918, 930..935)
        addMarket(this, "san-diego", 919..921)
        addMarket(this, "san-francisco", 940..951)
        addMarket(this, "sacramento", 956..958)
        addMarket(this, "portland", 970..972)
        addMarket(this, "seattle", 980..984)
        // Added last, so a Pittsburgh prefix wins over any earlier range that contains it.
        for (z in PGH_ZIP3) put(z, "pittsburgh")
    }

    val PITTSBURGH = listOf(
        Station("CBS News Pittsburgh", "https://localnow.com/channels/cbs-news-pittsburgh-hyperlocal", "CBS News Pittsburgh"),
        Station("Very Pittsburgh (WTAE)", "https://localnow.com/channels/epg-wtae-hyperlocal-puttsburgh-pa", "Very Pittsburgh"),
        Station("WPXI News 11 (NBC)", "https://localnow.com/channels/epg-wpxi-hyperlocal-pittsburgh", "WPXI"),
        Station("Local Now Pittsburgh", "https://localnow.com/channels/epg-local-now-pittsburgh", "Local Now Pittsburgh")
    )

    @Volatile
    var idx = -1
    /**
     * Reads only while idx is negative; a missing or non-numeric stored string gives 0.
     */
    fun ensureIdx(c: Context) { if (idx < 0) idx = c.getSharedPreferences("bookoo", Context.MODE_PRIVATE).getString("localNewsIdx", "")?.toIntOrNull() ?: 0 }

    /** The page a market without its own Local Now page falls back to: Pittsburgh's. */
    fun liveUrl(c: Context): String = PITTSBURGH.last().url

    /**
     * Recognises the local-news channel only by this exact URL value.
     */
    fun isLocal(ch: Channel?): Boolean = ch?.url == "yt:localnews"

    /**
     * An empty or malformed ZIP (length other than five) counts as Pittsburgh, so an unset ZIP
     * shows the curated list.
     */
    fun isPittsburgh(c: Context): Boolean { val z = Weather.zip(c); return z.length != 5 || z.take(3) in PGH_ZIP3 }

    /** LocalNow city slug for the viewer's market; falls back to "pittsburgh" when nothing can be derived. */
    fun slug(c: Context): String {
        // A five-character ZIP is looked up by its first three characters, e.g. "94110" gives
        // "san-francisco"; a miss or any other length goes on to the place-name guess.
        val z = Weather.zip(c)
        (if (z.length == 5) MARKETS[z.take(3)] else null)?.let { return it }
        // Unknown ZIP: derive the "Local Now <City>" slug from the weather-resolved place name.
        val place = Weather.cached(c)?.takeIf { it.zip == z }?.place?.substringBefore(',')?.trim().orEmpty()
        // The cached place is used only when it was resolved for this same ZIP; text before the
        // first comma is lowercased and each non-alphanumeric run becomes one hyphen, so "Fort
        // Wayne, IN" gives "fort-wayne".
        val guess = place.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
        // Blank when no matching cached place exists or the name has no letters or digits.
        return guess.ifBlank { "pittsburgh" }
    }
    /**
     * idx.mod keeps the index in range as the list size changes: with four Pittsburgh stations idx
     * 5 picks index 1, and with one generated station any idx picks 0.
     */
    fun station(c: Context): Station { ensureIdx(c); val l = stations(c); return l[idx.mod(l.size)] }

    fun stations(c: Context): List<Station> {
        if (isPittsburgh(c)) return PITTSBURGH
        val s = slug(c)
        // Other slugs get each hyphen-separated word capitalised, e.g. "salt-lake-city" becomes
        // "Salt Lake City".
        val city = when (s) { "washington-dc" -> "Washington DC"; "st-louis" -> "St. Louis"; else -> s.split('-').joinToString(" ") { p -> p.replaceFirstChar(Char::uppercaseChar) } }
        // Generated stations carry an empty match string, and slug(c) is computed a second time
        // for the URL.
        return listOf(Station("Local Now $city", "https://localnow.com/channels/epg-local-now-${slug(c)}", ""))
    }
}
