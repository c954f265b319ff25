/*
 * Builds one rating line for a programme after a short wait. It first tries JustWatch scores
 * through loadFree and asks Cinemeta only when that finds no title. It then adds the TVmaze and
 * iTunes results. Each source adds its piece to the shared parts list, and a failed request or
 * parse is swallowed so the other sources still run. The joined line is cached under cacheKey and
 * posted to the main thread inside a RatingDelivery, which checks the sequence number again before
 * calling done.
 */
package com.renlator.player

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Looks up a rating line for a programme name: IMDb/TMDB scores from JustWatch,
 * the Cinemeta IMDb rating as a fallback, the TVmaze score and the iTunes
 * content-advisory rating. Waits 500 ms first and gives up if a newer lookup
 * has been started in the meantime.
 */
class RatingLookup(
    val time: Long,
    val name: String,
    val year: String?,
    val cacheKey: String,
    val done: (String) -> Unit
) : Runnable {
    override fun run() {
        // The pause lets a quick series of lookups collapse into one: each carries its own time,
        // and only the one still matching Ratings.seq after 500 ms goes on.
        try { Thread.sleep(500) } catch (e: Throwable) {}
        if (Ratings.seq.get() != time) return
        val parts = mutableListOf<String>()
        // run is Kotlin's scope function here, so the block executes at once on the thread running
        // this lookup, with io only as the receiver.
        Ratings.io.run {
            // JustWatch first; Cinemeta is only asked when no title matched there
            // or its answer could not be read.
            val found = runCatching {
                val gql = JSONObject()
                    .put(
                        "query",
                        "query(\$q:String!){popularTitles(country:US,first:5,filter:{searchQuery:\$q}){edges{node{objectType content(country:US,language:en){title originalReleaseYear scoring{imdbScore tmdbScore}} offers(country:US,platform:WEB){monetizationType package{clearName}}}}}}"
                    )
                    .put("variables", JSONObject().put("q", name))
                    .toString()
                // A null body, a reply without the expected data path, or any thrown parse error
                // ends up as false, which sends the lookup on to Cinemeta.
                loadFree(Ratings.post(gql), parts)
            }.getOrDefault(false)
            if (!found) {
                // Movies are tried before series. A type is skipped when its search has no exact
                // name match (ignoring case) or its meta has a blank rating, and the first usable
                // rating ends the loop.
                for (mt in listOf("movie", "series")) {
                    try {
                        val sr = Ratings.get("https://v3-cinemeta.strem.io/catalog/$mt/top/search=${URLEncoder.encode(name, "UTF-8")}.json")
                        val metas = sr?.let { org.json.JSONObject(it).optJSONArray("metas") }
                        val hit = (0 until (metas?.length() ?: 0)).map { metas!!.getJSONObject(it) }
                            .firstOrNull { it.optString("name").equals(name, ignoreCase = true) }
                        if (hit != null) {
                            val mr = Ratings.get("https://v3-cinemeta.strem.io/meta/$mt/${hit.optString("imdb_id")}.json")
                            val rating = mr?.let { org.json.JSONObject(it).optJSONObject("meta") }?.optString("imdbRating")
                            if (rating != null) {
                                if (rating.isBlank()) continue
                                parts.add("IMDb $rating")
                                break
                            }
                        }
                    } catch (e: Throwable) {}
                }
            }
            var tvmazeScore: Double? = null
            runCatching {
                // A failed request falls back to an empty array, so no TVmaze part is added.
                val tvmaze = Ratings.get("https://api.tvmaze.com/search/shows?q=${URLEncoder.encode(name, "UTF-8")}") ?: "[]"
                val arr = JSONArray(tvmaze)
                var i = 0
                // Only the first three search results are checked. The first exact name match ends
                // the search even when its average is 0 or missing, and in that case nothing is
                // added.
                val cap = minOf(3, arr.length())
                while (i < cap) {
                    val show = arr.getJSONObject(i).getJSONObject("show")
                    if (show.optString("name").equals(name, ignoreCase = true)) {
                        val avg = show.optJSONObject("rating")?.optDouble("average", 0.0) ?: 0.0
                        if (avg > 0) tvmazeScore = avg
                        break
                    }
                    i++
                }
            }
            // The score is formatted to one decimal place in the default locale, so an average of
            // 7.26 shows as TVmaze 7.3.
            tvmazeScore?.let { parts.add("TVmaze %.1f".format(it)) }
            runCatching {
                val itunes = Ratings.get(
                    "https://itunes.apple.com/search?term=${URLEncoder.encode(name, "UTF-8")}&media=tvShow&entity=tvSeason&limit=5&country=us"
                ) ?: "{}"
                val results = org.json.JSONObject(itunes).optJSONArray("results")
                var advisory: String? = null
                val count = results?.length() ?: 0
                var i = 0
                while (i < count) {
                    val r = results!!.getJSONObject(i)
                    if (r.optString("artistName").equals(name, ignoreCase = true)) {
                        advisory = r.optString("contentAdvisoryRating").takeIf { it.isNotBlank() }
                        break
                    }
                    i++
                }
                // The advisory goes to the front, so a finished line might read TV-14  •  IMDb 8.1
                // •  TVmaze 8.5.
                advisory?.let { parts.add(0, it) }
            }
            val loaded = parts.joinToString("  •  ")
            // The line is cached even when it is empty, that is, when no source matched.
            Ratings.cache[cacheKey] = loaded
            // RatingDelivery drops the result if a newer lookup has changed Ratings.seq by the
            // time it runs.
            Ratings.main.post(RatingDelivery(time, done, loaded))
        }
    }

    // Adds JustWatch's IMDb and TMDB scores of the best matching title to parts;
    // returns false when no title matched.
    private fun loadFree(body: String?, parts: MutableList<String>): Boolean {
        // edges stays null only for a null body. A body missing data, popularTitles or edges
        // throws here, and the caller treats that as no match.
        val edges = body?.let {
            org.json.JSONObject(it).getJSONObject("data").getJSONObject("popularTitles").getJSONArray("edges")
        }
        var hit: org.json.JSONObject? = null
        if (edges != null) for (i in 0 until edges.length()) {
            val node = edges.getJSONObject(i).getJSONObject("node")
            val content = node.getJSONObject("content")
            if (content.optString("title").equals(name, ignoreCase = true)) {
                // When a year is given, the title must also match originalReleaseYear. A year that
                // is not a number never matches, since toIntOrNull gives null.
                if (year == null || content.optInt("originalReleaseYear") == year.toIntOrNull()) { hit = node; break }
            }
        }
        // When the year ruled out every title, the first result is still used if its title
        // matches. For example, a 2004 search whose first result is the same title from 2010 still
        // takes that 2010 entry.
        if (hit == null && edges != null && edges.length() > 0) {
            val first = edges.getJSONObject(0).getJSONObject("node")
            if (first.getJSONObject("content").optString("title").equals(name, ignoreCase = true)) hit = first
        }
        if (hit == null) return false
        val scoring = hit.getJSONObject("content").optJSONObject("scoring")
        // A missing or zero score is left out, so a title can add only one of IMDb and TMDB, or
        // neither, and still count as found.
        scoring?.optDouble("imdbScore", 0.0)?.takeIf { it > 0 }?.let { parts.add("IMDb %.1f".format(it)) }
        scoring?.optDouble("tmdbScore", 0.0)?.takeIf { it > 0 }?.let { parts.add("TMDB %.1f".format(it)) }
        val offers = hit.optJSONArray("offers")
        val fIn = linkedSetOf<String>()
        val fOut = linkedSetOf<String>()
        // Subscription offers go into fIn and free or ad-supported ones into fOut; any other
        // monetization type is ignored.
        if (offers != null) for (i in 0 until offers.length()) {
            val o = offers.getJSONObject(i)
            val svc = o.getJSONObject("package").optString("clearName"); val mt = o.optString("monetizationType")
            when (mt) { "FLATRATE" -> fIn.add(svc); "FREE", "ADS" -> fOut.add(svc) }
        }
        // Returns true once a title matched, even when it added no scores.
        return true
    }
}
