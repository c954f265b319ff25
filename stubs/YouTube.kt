/*
 * STAND-IN (tests and the start only, not shipped): www.youtube.com as far as the app's calls reach it, on the
 * few channels, videos and the playlist held below:
 * - feeds/videos.xml?channel_id=<UC…> or ?playlist_id=<PL…>: the Atom feed of that channel's or playlist's videos;
 * - channel/<UC…>/live and @<handle>/live: the live page; it names the live video only while the channel holds one;
 * - results?search_query=…: the held videos that share words with the query, most shared words first;
 * - watch?v=<id>: the watch page with the video's length and description.
 * Unknown channels, playlists and videos answer 404. Hooked into StandIn by one line in its init.
 */
package stubs

import org.json.JSONObject

/**
 * Routes each call by path alone, matching ids against the fixed CHANNELS and PLAYLISTS; the feed,
 * search and watch branches share one flattened video list, and any miss gives the shared 404
 * answer.
 */
object YouTube {
    class Video(val id: String, val title: String, val sec: Int, val desc: String)
    class Chan(val id: String, val handle: String, val name: String, val live: String?, val videos: List<Video>)

    val CHANNELS = listOf(
        Chan("UCkitchenStandIn00000001", "kitchenhour", "Kitchen Hour", null, listOf(
            Video("kitchenVid1", "Bread from Scratch", 1500, "Flour, water, salt and a slow rise."),
            Video("kitchenVid2", "Soup for a Cold Night", 1320, "A pot of bean soup in forty minutes."),
            Video("kitchenVid3", "Pie Crust Basics", 1680, "Cold butter, light hands."))),
        Chan("UCnewsdeskStandIn0000001", "newsdesk", "Newsdesk", "newsdeskLv1", listOf(
            Video("newsdeskLv1", "Newsdesk Live", 0, "The rolling news, live."),
            Video("newsdeskVd1", "The Week in Review", 2700, "What happened this week."))),
        Chan("UCtrailersStandIn0000001", "trailers", "Trailer Vault", null, listOf(
            Video("trailerVd01", "Classic Feature (1954) Official Trailer", 140, "The trailer of Classic Feature."),
            Video("trailerVd02", "Late Movie Official Trailer", 125, "The trailer of Late Movie."),
            Video("trailerVd03", "Late Movie Trailer Reaction", 610, "We watch the Late Movie trailer."))))
    val PLAYLISTS = mapOf("PLstandinWeeknight01" to listOf("kitchenVid2", "newsdeskVd1"))

    private val videos get() = CHANNELS.flatMap { it.videos }
    private fun html(s: String) = StandIn.Answer(200, "<!DOCTYPE html><html><head>$s</html>", "text/html; charset=utf-8")
    private fun xml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    private fun arg(query: String, k: String) = StandIn.form(query)[k]
    private fun words(s: String) = s.lowercase().split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }.toSet()
    private val none = StandIn.Answer(404, "<html>404 Not Found</html>", "text/html")

    fun answer(c: StandIn.Call): StandIn.Answer {
        val p = c.path
        return when {
            p == "/feeds/videos.xml" -> {
                val ch = CHANNELS.firstOrNull { it.id == arg(c.query, "channel_id") }
                val list = ch?.videos ?: PLAYLISTS[arg(c.query, "playlist_id")]?.mapNotNull { id -> videos.firstOrNull { it.id == id } }
                    ?: return none
                // Each entry holds only id, title, link and description, whereas YouTube's feed
                // entries also carry published and updated times, author, channel id and
                // thumbnails.
                StandIn.Answer(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\" " +
                    "xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns=\"http://www.w3.org/2005/Atom\">\n<title>${xml(ch?.name ?: "Playlist")}</title>\n" +
                    list.joinToString("") { v -> "<entry><yt:videoId>${v.id}</yt:videoId><title>${xml(v.title)}</title>" +
                        "<link rel=\"alternate\" href=\"https://www.youtube.com/watch?v=${v.id}\"/>" +
                        "<media:group><media:description>${xml(v.desc)}</media:description></media:group></entry>\n" } + "</feed>\n",
                    "application/atom+xml")
            }
            p.endsWith("/live") -> {
                val who = p.removeSuffix("/live")
                val ch = CHANNELS.firstOrNull { who == "/channel/${it.id}" || who == "/@${it.handle}" } ?: return none
                html(if (ch.live != null) "<link rel=\"canonical\" href=\"https://www.youtube.com/watch?v=${ch.live}\"></head><body><script>var d={\"isLive\":true};</script></body>"
                    else "<link rel=\"canonical\" href=\"https://www.youtube.com/channel/${ch.id}\"></head><body></body>")
            }
            p == "/results" -> {
                val q = words(arg(c.query, "search_query").orEmpty())
                val hits = videos.map { it to (words(it.title) intersect q).size }.filter { it.second > 0 }.sortedByDescending { it.second }
                // Hits sit in a flat contents array here; YouTube nests each videoRenderer several
                // renderers deep inside ytInitialData.
                html("</head><body><script>var ytInitialData={\"contents\":[" + hits.joinToString(",") { (v, _) ->
                    "{\"videoRenderer\":{\"videoId\":\"${v.id}\",\"title\":{\"runs\":[{\"text\":${JSONObject.quote(v.title)}}]}," +
                        "\"lengthText\":{\"simpleText\":\"${v.sec / 60}:${"%02d".format(v.sec % 60)}\"}}}" } + "]};</script></body>")
            }
            p == "/watch" -> {
                val v = videos.firstOrNull { it.id == arg(c.query, "v") } ?: return none
                html("<title>${xml(v.title)}</title></head><body><script>var ytInitialPlayerResponse={\"videoDetails\":{\"videoId\":\"${v.id}\"," +
                    "\"title\":${JSONObject.quote(v.title)},\"lengthSeconds\":\"${v.sec}\",\"shortDescription\":${JSONObject.quote(v.desc)}}};</script></body>")
            }
            else -> none
        }
    }
}
