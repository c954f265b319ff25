/*
 * STAND-IN (tests and the start only, not shipped): the servers and sites that the personal-source loaders
 * (UserSources.loader 23 to 25) and their forms' checks call, registered through StandIn.route. Each works on
 * the media it holds below:
 * - abs.example: an Audiobookshelf server. POST /login checks the stored password and issues a token;
 *   /api/libraries, /api/libraries/<id>/items?limit= and /api/items/<id>/file/<ino>?token= answer only tokens it issued.
 * - peertube.example: a PeerTube site: channel (/c/), account (/a/) and site pages, /api/v1/[video-channels/<c>/ |
 *   accounts/<a>/]videos?count=&sort= and /videos/embed/<uuid>.
 * - odysee.com and api.na-backend.odysee.com: channel pages, claim_search by channel (release_time, page_size), embeds.
 * - www.mixcloud.com and api.mixcloud.com: user pages, /<user>/cloudcasts/?limit= (newest first) and the widget player.
 * - podcasts.example: an RSS feed per show made from its episodes, and the episode files.
 * - www.dropbox.com and drive.google.com: share pages, and the files themselves on their direct-download links.
 * - vimeo.com, player.vimeo.com, www.dailymotion.com, rumble.com: video and embed pages, and oEmbed for the videos held.
 */
package stubs

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import stubs.StandIn.Answer
import stubs.StandIn.Call

/**
 * Install routes each host prefix to its handler and must run before any call reaches those hosts.
 * Every handler answers from its fixed list of M records and falls back to a 404 from none. Only
 * Audiobookshelf keeps state: login adds a token to absTokens, and every other path there requires
 * that token, as a bearer header or a token query value.
 */
object PersonalServers {
    /** One held video, episode, track or file: [group] is its channel, account, show, user or library. */
    private class M(val id: String, val title: String, val secs: Int, val date: String, val group: String = "", val by: String = "")

    private fun page(title: String) = Answer(200, "<!doctype html><html><head><title>$title</title></head><body>$title</body></html>", "text/html")
    private fun file(m: M, type: String) = Answer(200, "${m.id}:${m.title}:${m.secs}s", type)
    private fun none() = Answer(404, JSONObject().put("error", "not found").toString())
    private fun q(c: Call, k: String) = StandIn.form(c.query)[k]

    // ---- Audiobookshelf: a user, the tokens issued at sign-in and one library of books (audio files: ino to seconds) ----
    private val ABS_USERS = mapOf("reader" to "pages")
    private val absTokens = ConcurrentHashMap.newKeySet<String>()
    private val BOOKS = listOf(M("li_moby", "Moby Dick", 0, "1851", by = "Herman Melville") to listOf("101" to 1520.5, "102" to 1710.0),
        M("li_time", "The Time Machine", 0, "1895", by = "H. G. Wells") to listOf("201" to 2300.0))

    private fun abs(c: Call): Answer {
        if (c.path == "/login" && c.method == "POST") {
            val b = c.json(); val user = b.optString("username")
            if (ABS_USERS[user] != b.optString("password")) return Answer(401, "Unauthorized", "text/plain")
            val t = "abs-" + UUID.randomUUID(); absTokens.add(t)
            return Answer(200, JSONObject().put("user", JSONObject().put("id", "usr_$user").put("username", user).put("token", t)).toString())
        }
        if ((c.auth?.removePrefix("Bearer ") ?: q(c, "token")) !in absTokens) return Answer(401, "Unauthorized", "text/plain")
        val p = c.path.trim('/').split('/')
        return when {
            c.path == "/api/libraries" -> Answer(200, JSONObject().put("libraries", JSONArray().put(JSONObject().put("id", "lib1").put("name", "Audiobooks").put("mediaType", "book"))).toString())
            c.path == "/api/libraries/lib1/items" -> Answer(200, JSONObject().put("results", JSONArray(BOOKS.take(q(c, "limit")?.toInt() ?: BOOKS.size).map { (b, files) ->
                JSONObject().put("id", b.id).put("libraryId", "lib1").put("media", JSONObject()
                    .put("metadata", JSONObject().put("title", b.title).put("authorName", b.by).put("publishedYear", b.date))
                    .put("audioFiles", JSONArray(files.map { (ino, s) -> JSONObject().put("ino", ino).put("duration", s) })))
            })).put("total", BOOKS.size).toString())
            p.size == 5 && p[0] == "api" && p[1] == "items" && p[3] == "file" -> BOOKS.firstOrNull { it.first.id == p[2] }?.let { (b, files) ->
                files.firstOrNull { it.first == p[4] }?.let { file(M(p[4], b.title, it.second.toInt(), b.date), "audio/mpeg") } } ?: none()
            else -> none()
        }
    }

    // ---- PeerTube: videos with their channel and account ----
    private val PT = listOf(M("9c1f2a4e-0001", "Spring Meadow", 615, "2024-04-02T10:00:00.000Z", "nature", "alice"),
        M("9c1f2a4e-0002", "River Otters", 842, "2024-05-11T09:30:00.000Z", "nature", "alice"),
        M("9c1f2a4e-0003", "Night Trams", 530, "2024-03-20T21:00:00.000Z", "city", "bob"))

    private fun peertube(c: Call): Answer {
        val p = c.path.trim('/').split('/')
        fun of(list: List<M>) = if (list.isEmpty()) none() else {
            val sorted = if (q(c, "sort") == "publishedAt") list.sortedBy { it.date } else list.sortedByDescending { it.date }
            Answer(200, JSONObject().put("total", list.size).put("data", JSONArray(sorted.take(q(c, "count")?.toInt() ?: 15).map { v ->
                JSONObject().put("uuid", v.id).put("name", v.title).put("duration", v.secs).put("publishedAt", v.date)
                    .put("thumbnailPath", "/lazy-static/thumbnails/${v.id}.jpg").put("embedPath", "/videos/embed/${v.id}")
                    .put("channel", JSONObject().put("name", v.group)).put("account", JSONObject().put("name", v.by))
            })).toString())
        }
        return when {
            c.path == "/api/v1/videos" -> of(PT)
            p.size == 5 && p[2] == "video-channels" && p[4] == "videos" -> of(PT.filter { it.group == p[3] })
            p.size == 5 && p[2] == "accounts" && p[4] == "videos" -> of(PT.filter { it.by == p[3] })
            c.path == "/" -> page("PeerTube")
            p.size == 2 && p[0] in listOf("c", "video-channels") -> PT.firstOrNull { it.group == p[1] }?.let { page(it.group) } ?: none()
            p.size == 2 && p[0] in listOf("a", "accounts") -> PT.firstOrNull { it.by == p[1] }?.let { page(it.by) } ?: none()
            p.size == 3 && p[0] == "videos" && p[1] == "embed" -> PT.firstOrNull { it.id == p[2] }?.let { page(it.title) } ?: none()
            else -> none()
        }
    }

    // ---- Odysee: claims (name, claim id) of each channel, release time in seconds ----
    private val ODY = listOf(M("apollo-11-landing", "Apollo 11 Landing", 1245, "1700000000", "@SpaceClips", "a1b2c3d4e5"),
        M("mars-rover-tour", "Mars Rover Tour", 905, "1710000000", "@SpaceClips", "f6e5d4c3b2"))

    private fun odyseeApi(c: Call): Answer {
        val b = c.json(); val prm = b.optJSONObject("params") ?: JSONObject()
        if (b.optString("method") != "claim_search") return Answer(200, JSONObject().put("error", JSONObject().put("message", "unknown method")).toString())
        val items = ODY.filter { it.group == prm.optString("channel") }.sortedByDescending { it.date.toLong() }.take(prm.optInt("page_size", 20)).map { o ->
            JSONObject().put("name", o.id).put("claim_id", o.by).put("canonical_url", "lbry://${o.group}/${o.id}").put("value", JSONObject()
                .put("title", o.title).put("release_time", o.date).put("video", JSONObject().put("duration", o.secs)))
        }
        return Answer(200, JSONObject().put("jsonrpc", "2.0").put("result", JSONObject().put("items", JSONArray(items)).put("page", 1).put("page_size", items.size)).toString())
    }

    private fun odysee(c: Call): Answer {
        val p = c.path.trim('/').split('/')
        return if (p[0] == "\$" && p.getOrNull(1) == "embed") ODY.firstOrNull { it.id == p.getOrNull(2) && it.by == p.getOrNull(3) }?.let { page(it.title) } ?: none()
        else ODY.firstOrNull { it.group == p[0].substringBefore(':') }?.let { page(it.group) } ?: none()
    }

    // ---- Mixcloud: each user's shows (slug), newest first ----
    private val MXC = listOf(M("sunday-deep-house-session", "Sunday Deep House Session", 3605, "2024-06-02T18:00:00Z", "HarbourRadio"),
        M("late-night-jazz", "Late Night Jazz", 2710, "2024-06-09T22:00:00Z", "HarbourRadio"))

    private fun mixcloudApi(c: Call): Answer {
        val p = c.path.trim('/').split('/')
        if (p.size != 2 || p[1] != "cloudcasts") return none()
        val mine = MXC.filter { it.group == p[0] }.ifEmpty { return none() }.sortedByDescending { it.date }.take(q(c, "limit")?.toInt() ?: 20)
        return Answer(200, JSONObject().put("data", JSONArray(mine.map { m ->
            JSONObject().put("key", "/${m.group}/${m.id}/").put("url", "https://www.mixcloud.com/${m.group}/${m.id}/").put("name", m.title)
                .put("audio_length", m.secs).put("created_time", m.date).put("pictures", JSONObject().put("medium", "https://thumbnailer.mixcloud.com/${m.id}.jpg"))
        })).toString())
    }

    private fun mixcloud(c: Call): Answer {
        if (c.path.startsWith("/widget/iframe")) return MXC.firstOrNull { q(c, "feed") == "/${it.group}/${it.id}/" }?.let { page(it.title) } ?: none()
        return MXC.firstOrNull { it.group == c.path.trim('/').substringBefore('/') }?.let { page(it.group) } ?: none()
    }

    // ---- podcasts.example: shows and their episodes (file name, title, seconds, date) ----
    private val SHOWS = mapOf("garden" to "The Garden Hour")
    private val EPISODES = listOf(M("ep1-tomatoes", "Growing Tomatoes", 1810, "Mon, 03 Jun 2024 08:00:00 GMT", "garden"),
        M("ep2-compost", "Compost Basics", 1475, "Mon, 10 Jun 2024 08:00:00 GMT", "garden"))

    private fun hms(s: Int) = "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)

    private fun podcasts(c: Call): Answer {
        val (show, f) = c.path.trim('/').split('/').let { (it.getOrNull(0) ?: "") to (it.getOrNull(1) ?: "") }
        val title = SHOWS[show] ?: return none()
        if (f == "feed.xml") return Answer(200, "<?xml version=\"1.0\"?>\n<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>$title</title>" +
            EPISODES.filter { it.group == show }.joinToString("") { e ->
                "<item><title>${e.title}</title><guid>${e.id}</guid><pubDate>${e.date}</pubDate><itunes:duration>${hms(e.secs)}</itunes:duration>" +
                    "<enclosure url=\"https://podcasts.example/$show/${e.id}.mp3\" type=\"audio/mpeg\" length=\"${e.secs * 16000}\"/></item>"
            } + "</channel></rss>", "application/rss+xml")
        return EPISODES.firstOrNull { it.group == show && "${it.id}.mp3" == f }?.let { file(it, "audio/mpeg") } ?: none()
    }

    // ---- cloud links: files shared from Dropbox (id and name) and Google Drive (id) ----
    private val DROPBOX = listOf(M("k3j2h1g0", "holiday-2023.mp4", 754, ""))
    private val DRIVE = listOf(M("1AbCdEfGhIj", "garden-tour.mp4", 1322, ""))

    private fun dropbox(c: Call): Answer {
        val p = c.path.trim('/').split('/')
        val f = DROPBOX.firstOrNull { p.size == 3 && p[0] == "s" && p[1] == it.id && p[2] == it.title } ?: return none()
        // With dl=1 this stub returns the file in its own answer, where Dropbox answers with a
        // redirect to its content host.
        return if (q(c, "dl") == "1") file(f, "video/mp4") else page(f.title)
    }

    private fun drive(c: Call): Answer {
        val p = c.path.trim('/').split('/')
        if (c.path == "/uc") return DRIVE.firstOrNull { it.id == q(c, "id") && q(c, "export") == "download" }?.let { file(it, "video/mp4") } ?: none()
        return DRIVE.firstOrNull { p.size >= 3 && p[0] == "file" && p[1] == "d" && p[2] == it.id }?.let { page(it.title) } ?: none()
    }

    // ---- video sites: each site's videos by id; a page or embed names the id in its path, oEmbed in its url ----
    private val SITES = mapOf("vimeo" to listOf(M("76979871", "Mountain Timelapse", 312, "")),
        "dailymotion" to listOf(M("x8q2w3e", "Harbour Boats", 248, "")), "rumble" to listOf(M("v4kx9a", "Forest Walk", 480, "")))

    private fun site(name: String, oembed: String, c: Call): Answer {
        fun find(s: String) = SITES.getValue(name).firstOrNull { Regex("(^|[/=])${it.id}([/?&#]|$)").containsMatchIn(s) }
        if (c.path == oembed) return find(q(c, "url").orEmpty())?.let { v ->
            Answer(200, JSONObject().put("type", "video").put("version", "1.0").put("provider_name", name).put("title", v.title).put("duration", v.secs)
                .put("thumbnail_url", "https://i.$name.example/${v.id}.jpg").toString())
        } ?: none()
        return find(c.path)?.let { page(it.title) } ?: none()
    }

    fun install() {
        StandIn.route("abs.example/") { abs(it) }
        StandIn.route("peertube.example/") { peertube(it) }
        StandIn.route("api.na-backend.odysee.com/api/v1/proxy") { odyseeApi(it) }
        StandIn.route("odysee.com/") { odysee(it) }
        StandIn.route("api.mixcloud.com/") { mixcloudApi(it) }
        StandIn.route("www.mixcloud.com/") { mixcloud(it) }
        StandIn.route("podcasts.example/") { podcasts(it) }
        StandIn.route("www.dropbox.com/") { dropbox(it) }
        StandIn.route("drive.google.com/") { drive(it) }
        StandIn.route("vimeo.com/") { site("vimeo", "/api/oembed.json", it) }
        StandIn.route("player.vimeo.com/") { site("vimeo", "/api/oembed.json", it) }
        StandIn.route("www.dailymotion.com/") { site("dailymotion", "/services/oembed", it) }
        StandIn.route("rumble.com/") { site("rumble", "/api/Media/oembed.json", it) }
    }
}
