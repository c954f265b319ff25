/*
 * STAND-IN (tests and the start only, not shipped): the media servers and services the personal sources talk to,
 * on the example hosts their forms are given, answered through StandIn (its init adds ROUTES). One account,
 * USERS, signs in everywhere; each service checks the tokens it issued and the password it holds.
 * - plex.tv: PIN sign-in (plexLink() approves a code as the user does at plex.tv/link) and the account's resources;
 *   plex-home.example: the account's Plex server (identity, sections, items, HLS transcoder start);
 *   epg.provider.plex.tv / vod.provider.plex.tv: Plex's free live channels and free movie hubs.
 * - connect.emby.media: Emby Connect (sign-in, the account's servers); emby-home.example (under /emby) and
 *   jellyfin.example: sign-in by name, the Connect exchange, the user's items, streams and playback info.
 * - navidrome.example: the Subsonic API (ping, random songs, stream) with its salted md5 token.
 * - funkwhale.example: the track list (filtered, ordered, paged) and the tracks' listen URLs.
 * - archive.org: advancedsearch, metadata, details (of an item or a collection) and downloads of the items held below.
 * - id.twitch.tv / api.twitch.tv / player.twitch.tv: device-code sign-in (twitchActivate() enters the code as the
 *   user does at twitch.tv/activate), the user, the followed channels that are live, the player page.
 */
package stubs

import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject
import stubs.StandIn.Answer
import stubs.StandIn.Call

/**
 * Answers each routed call from the handler that ROUTES pairs with its host prefix, and a handler
 * returns null for paths it does not know. Every sign-in goes through issue, which records a
 * random token under a realm: plex, plexsrv, connect, the media host, or twitch plus the client
 * id. who accepts a token only in the realm it was issued for, so the home Plex server refuses a
 * plex.tv token until resources has handed out the plexsrv one. PIN and device-code sign-ins stay
 * pending, and polls return no token until plexLink or twitchActivate marks the entry.
 */
object MediaServers {
    private val USERS = mapOf("viewer" to "letmein")
    private val tokens = ConcurrentHashMap<String, String>()   // token -> "realm user"
    private fun issue(realm: String, user: String) = UUID.randomUUID().toString().replace("-", "").also { tokens[it] = "$realm $user" }
    private fun who(realm: String, tok: String?) = tokens[tok ?: ""]?.takeIf { it.startsWith("$realm ") }?.substringAfter(' ')
    private fun json(o: Any, code: Int = 200) = Answer(code, o.toString())
    private fun no(code: Int, m: String) = Answer(code, JSONObject().put("message", m).toString())
    private fun media(name: String, type: String = "video/mp4") = Answer(200, "stand-in media: $name", type)
    private fun hls(name: String) = Answer(200, "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\n$name-0.ts\n#EXT-X-ENDLIST\n", "application/vnd.apple.mpegurl")
    private fun page(title: String) = Answer(200, "<!doctype html><title>$title</title>", "text/html")
    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun code(n: Int) = (1..n).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")

    // ---- the home library that the Plex, Emby and Jellyfin servers hold ----
    private class Video(val id: String, val title: String, val show: String?, val year: Int, val secs: Int, val genre: String)
    private val LIBRARY = listOf(Video("101", "Harbor Lights", null, 1998, 5400, "Drama"), Video("102", "The Quiet Field", null, 2004, 6120, "Comedy"),
        Video("201", "Pilot", "Ridge Station", 2019, 2640, "Drama"), Video("202", "Second Shift", "Ridge Station", 2019, 2580, "Drama"),
        Video("103", "Station Ident", null, 2020, 20, "Short"))

    // ---- Plex ----
    private class Pin(val id: Int, val code: String, val client: String) { @Volatile var token: String? = null }
    private val pins = ConcurrentHashMap<Int, Pin>()
    private val pinIds = AtomicInteger(7000)
    private val serverTokens = ConcurrentHashMap<String, String>()

    /** plex.tv/link: [user], signed in with [pass], enters the [code] the app shows; false for a wrong password or code. */
    fun plexLink(code: String, user: String, pass: String): Boolean {
        if (USERS[user] != pass) return false
        val p = pins.values.firstOrNull { it.code == code.trim().uppercase() && it.token == null } ?: return false
        p.token = issue("plex", user)
        return true
    }

    private fun plexToken(c: Call) = c.header("X-Plex-Token") ?: StandIn.form(c.query)["X-Plex-Token"]
    private fun pin(p: Pin) = json(JSONObject().put("id", p.id).put("code", p.code).put("authToken", p.token ?: JSONObject.NULL))

    private fun plexTv(c: Call): Answer? {
        val client = c.header("X-Plex-Client-Identifier") ?: return no(400, "X-Plex-Client-Identifier missing")
        return when {
            c.path == "/api/v2/pins" && c.method == "POST" -> Pin(pinIds.incrementAndGet(), code(4), client).also { pins[it.id] = it }.let(::pin)
            c.path.startsWith("/api/v2/pins/") -> pins[c.path.substringAfterLast('/').toIntOrNull()]?.takeIf { it.client == client }?.let(::pin) ?: no(404, "no such pin")
            c.path == "/api/v2/resources" -> {
                val user = who("plex", plexToken(c)) ?: return no(401, "unauthorized")
                val tok = serverTokens.getOrPut(user) { issue("plexsrv", user) }
                json(JSONArray().put(JSONObject().put("name", "Home Server").put("provides", "server").put("accessToken", tok)
                    .put("connections", JSONArray().put(JSONObject().put("uri", "https://plex-home.example").put("local", true).put("relay", false)))))
            }
            else -> null
        }
    }

    private fun plexItem(v: Video) = JSONObject().put("ratingKey", v.id).put("title", v.title).put("type", if (v.show == null) "movie" else "episode")
        .putOpt("grandparentTitle", v.show).put("year", v.year).put("duration", v.secs * 1000L).put("Genre", JSONArray().put(JSONObject().put("tag", v.genre)))

    private fun plexServer(c: Call): Answer? {
        if (c.path == "/identity") return json(JSONObject().put("MediaContainer", JSONObject().put("machineIdentifier", "home-server")))
        who("plexsrv", plexToken(c)) ?: return no(401, "unauthorized")
        val section = Regex("/library/sections/([12])/all").matchEntire(c.path)?.groupValues?.get(1)
        val mc = when {
            c.path == "/library/sections" -> JSONObject().put("Directory", JSONArray()
                .put(JSONObject().put("key", "1").put("type", "movie").put("title", "Movies")).put(JSONObject().put("key", "2").put("type", "show").put("title", "TV Shows")))
            section != null -> JSONObject().put("Metadata", JSONArray(LIBRARY.filter { (it.show == null) == (section == "1") }.map(::plexItem)))
            c.path == "/video/:/transcode/universal/start.m3u8" -> {
                val rk = StandIn.form(c.query)["path"]?.removePrefix("/library/metadata/")
                return LIBRARY.firstOrNull { it.id == rk }?.let { hls("plex-$rk") } ?: no(404, "no such item")
            }
            else -> return null
        }
        return json(JSONObject().put("MediaContainer", mc))
    }

    // Plex's free live channels (one not in English, one with DRM) and movie hubs (one in Spanish).
    private class Free(val id: String, val title: String, val lang: String = "en", val drm: Boolean = false)
    private val FREE_TV = listOf(Free("news-now", "Plex News Now"), Free("cartoon-vault", "Cartoon Vault"), Free("cine-latino", "Cine Latino", "es"), Free("premium-box", "Premium Box", drm = true))
    private val FREE_HUBS = mapOf("classics" to ("Classic Movies" to listOf(Video("f1", "The Lantern Road", null, 1951, 5100, "Drama"),
        Video("f2", "Seven Bridges", null, 1949, 4980, "Crime"), Video("f3", "Moon Over Dover", null, 1956, 5640, "Comedy"))),
        "espanol" to ("Cine en Español" to listOf(Video("f4", "La Ruta", null, 1960, 5000, "Drama"),
            Video("f5", "El Puerto", null, 1962, 5200, "Drama"), Video("f6", "Noche", null, 1963, 5300, "Drama"))))
    private fun part(c: Call, ids: Collection<String>): Answer? {
        val id = Regex("/library/parts/([^/]+)\\.m3u8").matchEntire(c.path)?.groupValues?.get(1) ?: return null
        return if (id in ids) hls("free-$id") else no(404, "no such part")
    }

    private fun plexFreeTv(c: Call): Answer? {
        who("plex", plexToken(c)) ?: return no(401, "unauthorized")
        if (c.path != "/lineups/plex/channels") return part(c, FREE_TV.filter { !it.drm }.map { it.id })
        return json(JSONObject().put("MediaContainer", JSONObject().put("Channel", JSONArray(FREE_TV.map { f ->
            JSONObject().put("id", f.id).put("slug", f.id).put("title", f.title).put("language", f.lang).put("thumb", "https://provider-static.plex.tv/epg/${f.id}.png")
                .put("Media", JSONArray().put(JSONObject().put("drm", f.drm).put("Part", JSONArray().put(JSONObject().put("key", "/library/parts/${f.id}.m3u8")))))
        }))))
    }

    private fun plexFreeMovies(c: Call): Answer? {
        who("plex", plexToken(c)) ?: return no(401, "unauthorized")
        val all = FREE_HUBS.values.flatMap { it.second }
        val mc = when {
            c.path == "/hubs" -> JSONObject().put("Hub", JSONArray(FREE_HUBS.map { (k, h) -> JSONObject().put("key", "/hubs/sections/movies/$k").put("title", h.first) }))
            c.path.startsWith("/hubs/sections/movies/") -> JSONObject().put("Metadata", JSONArray((FREE_HUBS[c.path.substringAfterLast('/')]?.second ?: return no(404, "no such hub"))
                .take(StandIn.form(c.query)["count"]?.toIntOrNull() ?: 20).map { v ->
                    plexItem(v).put("Media", JSONArray().put(JSONObject().put("protocol", "hls").put("drm", false)
                        .put("Part", JSONArray().put(JSONObject().put("key", "/library/parts/${v.id}.m3u8")))))
                }))
            else -> return part(c, all.map { it.id })
        }
        return json(JSONObject().put("MediaContainer", mc))
    }

    // ---- Emby Connect, Emby and Jellyfin ----
    private val PREFIX = mapOf("emby-home.example" to "/emby", "jellyfin.example" to "")
    private const val ACCESS_KEY = "ak-emby-home"   // the key Emby Connect hands out for emby-home.example

    private fun embyConnect(c: Call): Answer? = when (c.path) {
        "/service/user/authenticate" -> StandIn.form(c.body).let { f ->
            val user = f["nameOrEmail"].orEmpty()
            if (USERS[user] == null || USERS[user] != f["rawpw"]) no(401, "wrong name or password")
            else json(JSONObject().put("User", JSONObject().put("Id", "c-$user")).put("AccessToken", issue("connect", user)))
        }
        "/service/servers" -> {
            val user = who("connect", c.header("X-Connect-UserToken"))
            if (user == null || StandIn.form(c.query)["userId"] != "c-$user") no(401, "unauthorized")
            else json(JSONArray().put(JSONObject().put("Name", "Home Emby").put("Url", "https://emby-home.example").put("LocalAddress", "").put("AccessKey", ACCESS_KEY)))
        }
        else -> null
    }

    private fun signedIn(host: String, user: String) = JSONObject().put("User", JSONObject().put("Id", "u-$user")).put("AccessToken", issue(host, user))

    private fun mediaServer(c: Call): Answer? {
        val p = c.path.removePrefix(PREFIX.getValue(c.host)).takeIf { it != c.path || PREFIX[c.host] == "" } ?: return null
        val q = StandIn.form(c.query)
        when (p) {
            "/Users/AuthenticateByName" -> return c.json().let { b ->
                if (USERS[b.optString("Username")] != b.optString("Pw")) no(401, "wrong name or password") else json(signedIn(c.host, b.optString("Username")))
            }
            "/Connect/Exchange" -> {
                val user = q["ConnectUserId"]?.removePrefix("c-")
                if (c.host != "emby-home.example" || c.header("X-Emby-Token") != ACCESS_KEY || user !in USERS) return no(401, "unauthorized")
                return json(signedIn(c.host, user!!).let { JSONObject().put("LocalUserId", "u-$user").put("AccessToken", it.getString("AccessToken")) })
            }
        }
        val user = who(c.host, c.header("X-Emby-Token") ?: q["api_key"]) ?: return no(401, "unauthorized")
        val id = Regex("/(?:Users|Videos|Items)/([^/]+)/").find(p)?.groupValues?.get(1)
        val v = LIBRARY.firstOrNull { it.id == id }
        return when {
            p == "/Users/u-$user/Items" -> {
                val types = q["IncludeItemTypes"]?.split(',')
                json(JSONObject().put("Items", JSONArray(LIBRARY.filter { types == null || (if (it.show == null) "Movie" else "Episode") in types }
                    .take(q["Limit"]?.toIntOrNull() ?: 100).map {
                        JSONObject().put("Id", it.id).put("Name", it.title).put("Type", if (it.show == null) "Movie" else "Episode").putOpt("SeriesName", it.show)
                            .put("RunTimeTicks", it.secs * 10_000_000L).put("ProductionYear", it.year).put("Genres", JSONArray().put(it.genre))
                    })))
            }
            p == "/Videos/ActiveEncodings" -> Answer(204, "")
            v == null -> no(404, "no such item")
            p.endsWith("/stream.mp4") -> media(v.title)
            p.endsWith("/PlaybackInfo") -> json(JSONObject().put("MediaSources", JSONArray().put(JSONObject().put("Id", "ms-${v.id}"))).put("PlaySessionId", code(12)))
            else -> null
        }
    }

    // ---- Navidrome (Subsonic API) ----
    private class Song(val id: String, val title: String, val artist: String, val album: String, val year: Int, val secs: Int)
    private val SONGS = listOf(Song("s1", "Low Tide", "The Harbor Set", "Coastline", 2011, 214), Song("s2", "Night Ferry", "The Harbor Set", "Coastline", 2011, 187),
        Song("s3", "Ridge Road", "Pine Avenue", "Uphill", 2016, 242), Song("s4", "Jingle", "Station Idents", "Idents", 2020, 12))

    private fun subsonic(c: Call): Answer? {
        val q = StandIn.form(c.query)
        fun answer(o: JSONObject) = json(JSONObject().put("subsonic-response", o.put("version", "1.16.1")))
        fun failed(code: Int, m: String) = answer(JSONObject().put("status", "failed").put("error", JSONObject().put("code", code).put("message", m)))
        val pass = USERS[q["u"]]
        /**
         * Only the salted t and s pair is checked, so a password sent in p is refused here,
         * although the Subsonic API accepts it. Answers are always JSON, whatever f asks for,
         * where Subsonic answers XML unless f=json.
         */
        if (pass == null || q["s"].isNullOrEmpty() || q["t"] != md5(pass + q["s"])) return failed(40, "Wrong username or password")
        val ok = JSONObject().put("status", "ok")
        return when (c.path.removePrefix("/rest/").removeSuffix(".view")) {
            "ping" -> answer(ok)
            "getRandomSongs" -> answer(ok.put("randomSongs", JSONObject().put("song", JSONArray(SONGS.shuffled().take(q["size"]?.toIntOrNull() ?: 10).map {
                JSONObject().put("id", it.id).put("title", it.title).put("artist", it.artist).put("album", it.album).put("year", it.year)
                    .put("duration", it.secs).put("coverArt", "al-" + it.album.lowercase())
            }))))
            "stream" -> SONGS.firstOrNull { it.id == q["id"] }?.let { media(it.title, "audio/mpeg") } ?: failed(70, "Song not found")
            else -> null
        }
    }

    // ---- Funkwhale: public tracks; one has no upload yet, so it is not playable ----
    private class Track(val n: Int, val title: String, val album: String, val created: String, val secs: Int?) { val uuid = "trk-$n" }
    private val TRACKS = listOf(Track(1, "Morning Fog", "Fog", "2024-03-01", 201), Track(2, "Causeway", "Fog", "2024-05-12", 188),
        Track(3, "Unfinished", "Demos", "2024-06-01", null))

    private fun funkwhale(c: Call): Answer? {
        val q = StandIn.form(c.query)
        return when {
            c.path == "/" -> page("Funkwhale")
            c.path == "/api/v1/tracks/" -> {
                val key = q["ordering"].orEmpty()
                var l = TRACKS.filter { q["playable"] != "true" || it.secs != null }.sortedBy { if ("creation_date" in key) it.created else it.title }
                if (key.startsWith("-")) l = l.reversed()
                l = l.take(q["page_size"]?.toIntOrNull() ?: 25)
                // Here count is the number of tracks on this page after page_size cuts the list.
                // Funkwhale's paged lists give the total across all pages in count and add next
                // and previous links.
                json(JSONObject().put("count", l.size).put("results", JSONArray(l.map { t ->
                    JSONObject().put("id", t.n).put("uuid", t.uuid).put("title", t.title).put("artist", JSONObject().put("name", "Quiet Pines"))
                        .put("album", JSONObject().put("title", t.album).put("cover", JSONObject().put("urls", JSONObject().put("medium_square_crop", "/media/${t.album}.jpg"))))
                        .put("listen_url", "/api/v1/listen/${t.uuid}/").put("uploads", JSONArray(listOfNotNull(t.secs?.let { JSONObject().put("duration", it) })))
                })))
            }
            c.path.startsWith("/api/v1/listen/") -> TRACKS.firstOrNull { "/${it.uuid}/" in c.path && it.secs != null }?.let { media(it.title, "audio/mpeg") } ?: no(404, "no such track")
            else -> null
        }
    }

    // ---- the Internet Archive ----
    private class IaFile(val name: String, val format: String, val length: String?, val title: String? = null)
    private class IaItem(val id: String, val title: String, val year: String, val collection: String, val downloads: Int, val files: List<IaFile>)
    private val ARCHIVE = listOf(
        IaItem("night_patrol_1955", "Night Patrol", "1955", "classic_tv", 5200, listOf(IaFile("night_patrol_01.mp4", "MPEG4", "25:40", "The Harbor Job"),
            IaFile("night_patrol_02.mp4", "MPEG4", "1548.6", "Fog Over Pier 9"), IaFile("night_patrol.jpg", "JPEG", null))),
        IaItem("harbor_lights_1957", "Harbor Lights", "1957", "classic_tv", 3100, listOf(IaFile("harbor_lights.mp4", "MPEG4", "24:10"))),
        IaItem("soap_ad_1958", "Soap Ad (1958)", "1958", "vintage_ads", 900, listOf(IaFile("soap.mp4", "MPEG4", "0:45"))),
        IaItem("cola_ad_1961", "Cola Ad (1961)", "1961", "vintage_ads", 1200, listOf(IaFile("cola.mp4", "MPEG4", "1:00"))),
        IaItem("long_promo_1966", "Station Promo Reel", "1966", "vintage_ads", 300, listOf(IaFile("promo.mp4", "MPEG4", "12:00"))))

    private fun archive(c: Call): Answer? {
        val parts = c.path.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val item = ARCHIVE.firstOrNull { it.id == parts.getOrNull(1) }
        return when (parts[0]) {
            "advancedsearch.php" -> {
                val q = StandIn.form(c.query)
                val col = Regex("collection:(\\S+)").find(q["q"].orEmpty())?.groupValues?.get(1)
                // Here the order is always by downloads, and numFound is the number of rows
                // returned after rows cuts them. The Internet Archive sorts only as the request
                // asks and reports every match in numFound.
                val docs = ARCHIVE.filter { it.collection == col }.sortedByDescending { it.downloads }.take(q["rows"]?.toIntOrNull() ?: 50)
                json(JSONObject().put("response", JSONObject().put("numFound", docs.size).put("start", 0)
                    .put("docs", JSONArray(docs.map { JSONObject().put("identifier", it.id).put("title", it.title) }))))
            }
            "metadata" -> json(item?.let { i ->
                JSONObject().put("metadata", JSONObject().put("identifier", i.id).put("title", i.title).put("year", i.year).put("collection", i.collection))
                    .put("files", JSONArray(i.files.map { JSONObject().put("name", it.name).put("format", it.format).putOpt("length", it.length).putOpt("title", it.title) }))
            } ?: JSONObject())
            "details" -> (item?.title ?: parts.getOrNull(1)?.takeIf { id -> ARCHIVE.any { it.collection == id } })?.let { page(it) } ?: no(404, "Item cannot be found")
            "download" -> item?.files?.firstOrNull { it.name == parts.getOrNull(2) }?.let { media(it.name) } ?: no(404, "File not found")
            else -> null
        }
    }

    // ---- Twitch ----
    private val CLIENTS = setOf("renlator-viewer-app")   // the client ids registered at dev.twitch.tv
    private class Device(val code: String, val userCode: String, val client: String) { @Volatile var user: String? = null }
    private val devices = ConcurrentHashMap<String, Device>()
    private class Stream(val login: String, val name: String, val game: String, val title: String, val live: Boolean)
    private val CHANNELS = listOf(Stream("lakeside_games", "LakesideGames", "Chess", "Sunday blitz with viewers", true),
        Stream("harbor_radio", "HarborRadio", "Music", "Off air", false), Stream("quiet_coder", "QuietCoder", "Software and Game Development", "Building a tiny synth", true),
        Stream("loud_arena", "LoudArena", "Sports", "Finals night", true))
    private val FOLLOWS = mapOf("viewer" to listOf("lakeside_games", "harbor_radio", "quiet_coder"))

    /** twitch.tv/activate: [user], signed in with [pass], enters the [userCode] the app shows; false for a wrong password or code. */
    fun twitchActivate(userCode: String, user: String, pass: String): Boolean {
        if (USERS[user] != pass) return false
        devices.values.firstOrNull { it.userCode == userCode.trim().uppercase() && it.user == null }?.let { it.user = user; return true }
        return false
    }

    private fun twitchId(c: Call): Answer? {
        val f = StandIn.form(c.body)
        if (f["client_id"] !in CLIENTS) return json(JSONObject().put("status", 400).put("message", "invalid client"), 400)
        return when (c.path) {
            "/oauth2/device" -> Device(UUID.randomUUID().toString(), code(8), f.getValue("client_id")).also { devices[it.code] = it }.let {
                json(JSONObject().put("device_code", it.code).put("user_code", it.userCode).put("verification_uri", "https://www.twitch.tv/activate").put("expires_in", 1800).put("interval", 5))
            }
            "/oauth2/token" -> {
                // A device code stays valid here until it is redeemed, even though the device
                // answer states expires_in 1800. Twitch rejects a code once that time has passed.
                val d = devices[f["device_code"]]?.takeIf { it.client == f["client_id"] && f["grant_type"] == "urn:ietf:params:oauth:grant-type:device_code" }
                    ?: return json(JSONObject().put("status", 400).put("message", "invalid device code"), 400)
                val user = d.user ?: return json(JSONObject().put("status", 400).put("message", "authorization_pending"), 400)
                devices.remove(d.code)
                // The scope granted is always user:read:follows, whatever scopes the client asked
                // for. Twitch grants the scopes the device request named.
                json(JSONObject().put("access_token", issue("twitch:${d.client}", user)).put("refresh_token", issue("twitch-refresh:${d.client}", user))
                    .put("expires_in", 14400).put("scope", JSONArray().put("user:read:follows")).put("token_type", "bearer"))
            }
            else -> null
        }
    }

    private fun helix(c: Call): Answer? {
        val user = who("twitch:${c.header("Client-Id")}", c.auth?.removePrefix("Bearer ")) ?: return json(JSONObject().put("status", 401).put("message", "Invalid OAuth token"), 401)
        val q = StandIn.form(c.query)
        return when (c.path) {
            "/helix/users" -> json(JSONObject().put("data", JSONArray().put(JSONObject().put("id", "id-$user").put("login", user).put("display_name", user.replaceFirstChar { it.uppercase() }))))
            "/helix/streams/followed" -> if (q["user_id"] != "id-$user") json(JSONObject().put("status", 401).put("message", "user_id must match the token"), 401)
                else json(JSONObject().put("data", JSONArray(CHANNELS.filter { it.live && it.login in FOLLOWS[user].orEmpty() }.take(q["first"]?.toIntOrNull() ?: 20).map {
                    JSONObject().put("user_id", "id-${it.login}").put("user_login", it.login).put("user_name", it.name).put("game_name", it.game).put("type", "live")
                        .put("title", it.title).put("thumbnail_url", "https://static-cdn.jtvnw.net/previews-ttv/live_user_${it.login}-{width}x{height}.jpg")
                })))
            else -> null
        }
    }

    private fun twitchPlayer(c: Call): Answer? =
        CHANNELS.firstOrNull { it.login == StandIn.form(c.query)["channel"] }?.takeIf { it.live }?.let { page(it.name) } ?: no(404, "channel is offline")

    val ROUTES: List<Pair<String, (Call) -> Answer?>> = listOf("plex.tv/api/v2/" to ::plexTv, "plex-home.example/" to ::plexServer,
        "epg.provider.plex.tv/" to ::plexFreeTv, "vod.provider.plex.tv/" to ::plexFreeMovies, "connect.emby.media/service/" to ::embyConnect,
        "emby-home.example/" to ::mediaServer, "jellyfin.example/" to ::mediaServer, "navidrome.example/rest/" to ::subsonic,
        "funkwhale.example/" to ::funkwhale, "archive.org/" to ::archive, "id.twitch.tv/oauth2/" to ::twitchId, "api.twitch.tv/helix/" to ::helix,
        "player.twitch.tv/" to ::twitchPlayer)
}
