/*
 * STAND-IN (tests and the start only, not shipped): the user's own TV servers that the personal sources talk
 * to, each on the example host its plugin form is given (plain http reaches the stand-in through its proxy,
 * see StandIn.install). Each holds a few channels or videos and answers from them:
 * - panel.example: an Xtream panel (account viewer/secret): player_api (sign-in, live categories and
 *   streams, short EPG), xmltv.php and the live streams, all checking the account.
 * - lists.example/family.m3u: an M3U list; ersatztv.example (/iptv/channels.m3u) and tunarr.example
 *   (/api/channels.m3u): channel servers.
 * - channels.example (Channels DVR), tvh.example (TVHeadend): their M3U playlists; tablo.example: a Tablo
 *   (channel list, channel details, watch) and its cloud lookup api.tablotv.com; npvr.example: NextPVR
 *   (md5 session sign-in with PIN 4321, channel list, live); hdhr.example: an HDHomeRun (lineup.json, one
 *   channel with DRM) and its discover lookup ipv4-api.hdhomerun.com.
 * - kodi.example: Kodi's JSON-RPC (Basic kodi/couch; Ping, movies, episodes with the asked properties) and
 *   its /vfs files.
 * - dlna.example: a DLNA media server: it answers SSDP M-SEARCH on a UDP port of 127.0.0.1 (the app's
 *   "ssdp.address" property points there), its device description and ContentDirectory Browse.
 * - smb.example: the share \\smb.example:<smbPort()>\Videos, served by Samba's smbd (stubs/smb.conf) from a
 *   copy of stubs/data/smb.example; jcifs finds the name through the lmhosts file written beside it.
 * Every stream answers with a short HLS playlist named after its channel. A bare http://host:port (no path)
 * can't reach the stand-in through the proxy (the JDK's server refuses an empty path): give at least "/".
 */
package stubs

import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.nio.file.Files
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.UUID
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import stubs.StandIn.Answer
import stubs.StandIn.Call

object TvServers {
    private fun ok(o: Any) = Answer(200, o.toString())
    private fun no(code: Int) = Answer(code, JSONObject().put("stat", "fail").toString())
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** A live stream: a short HLS playlist named after its channel. */
    private fun stream(name: String?) = name?.let { Answer(200, "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6.0,$it\n${it.replace(' ', '_')}-1.ts\n", "application/vnd.apple.mpegurl") }
    /** An M3U playlist of (attributes, name, url). */
    private fun m3u(chs: List<Triple<String, String, String>>) =
        Answer(200, "#EXTM3U\n" + chs.joinToString("") { (a, n, u) -> "#EXTINF:-1$a,$n\n$u\n" }, "audio/x-mpegurl")

    // ---- the Xtream panel ----
    private class Xt(val id: String, val name: String, val cat: String, val epg: String, val shows: List<String>)
    private val XT_CATS = mapOf("1" to "News", "2" to "Movies")
    private val XT = listOf(Xt("101", "Panel News", "1", "panel.news", listOf("Early Report", "Midday Desk")),
        Xt("102", "Panel Movies", "2", "", listOf("Matinee Classic", "Double Bill")))
    private const val SLOT = 30 * 60_000L
    /** [shows] in turn, one a slot, from the slot on now: (start ms, stop ms, title). */
    private fun sched(shows: List<String>, n: Int) = (0 until n).map { i ->
        val s = System.currentTimeMillis() / SLOT * SLOT + i * SLOT
        Triple(s, s + SLOT, shows[i % shows.size])
    }

    private fun xtream(c: Call): Answer? {
        val p = StandIn.form(c.query)
        val live = Regex("^/live/([^/]+)/([^/]+)/(\\w+)\\.ts$").find(c.path)?.groupValues
        val signed = (live?.get(1) ?: p["username"]) == "viewer" && (live?.get(2) ?: p["password"]) == "secret"
        if (live != null) return if (signed) stream(XT.find { it.id == live[3] }?.name) else no(401)
        if (c.path == "/player_api.php" && p["action"] == null)
            return ok(JSONObject().put("user_info", JSONObject().put("username", p["username"]).put("auth", if (signed) 1 else 0)))
        if (!signed) return no(401)
        return when {
            c.path == "/xmltv.php" -> Answer(200, xmltv(XT.filter { it.epg.isNotEmpty() }.map { it.epg to it.shows }), "application/xml")
            c.path != "/player_api.php" -> null
            p["action"] == "get_live_categories" -> ok(JSONArray(XT_CATS.map { JSONObject().put("category_id", it.key).put("category_name", it.value) }))
            p["action"] == "get_live_streams" -> ok(JSONArray(XT.map {
                JSONObject().put("stream_id", it.id).put("name", it.name).put("category_id", it.cat).put("epg_channel_id", it.epg).put("stream_type", "live")
            }))
            p["action"] == "get_short_epg" -> XT.find { it.id == p["stream_id"] }?.let { s ->
                ok(JSONObject().put("epg_listings", JSONArray(sched(s.shows, 4).map { (a, b, t) ->
                    JSONObject().put("title", b64(t)).put("description", b64("$t on ${s.name}")).put("start_timestamp", "${a / 1000}").put("stop_timestamp", "${b / 1000}")
                })))
            } ?: no(404)
            else -> no(400)
        }
    }

    /** XMLTV of (channel id, shows) for the next twelve hours. */
    private fun xmltv(chs: List<Pair<String, List<String>>>): String {
        val f = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n" +
            chs.joinToString("") { "<channel id=\"${it.first}\"><display-name>${it.first}</display-name></channel>\n" } +
            chs.joinToString("") { (id, shows) -> sched(shows, 24).joinToString("") { (a, b, t) ->
                "<programme channel=\"$id\" start=\"${f.format(a)}\" stop=\"${f.format(b)}\"><title>${esc(t)}</title></programme>\n" } } + "</tv>\n"
    }

    // ---- M3U lists and channel servers: (stream path, name), the list's group in the M3U list ----
    private val LIST = listOf("/live/cartoon-corner.m3u8" to "Cartoon Corner", "/live/family-matinee.m3u8" to "Family Matinee")
    private val LIST_GROUPS = listOf("Kids", "Movies")
    private val ERSATZ = listOf("/iptv/channel/1.m3u8" to "Ersatz Classics", "/iptv/channel/2.m3u8" to "Ersatz Cartoons")
    private val TUNARR = listOf("/stream/channels/1.m3u8" to "Tunarr Westerns", "/stream/channels/2.m3u8" to "Tunarr Sitcoms")

    /** A channel server: its page, its playlist at [list] (stream URLs relative when [relative]) and its streams. */
    private fun chServer(c: Call, list: String, chs: List<Pair<String, String>>, relative: Boolean): Answer? = when (c.path) {
        "/" -> Answer(200, "<html><title>${c.host}</title></html>", "text/html")
        list -> m3u(chs.mapIndexed { i, (p, n) -> Triple(" tvg-chno=\"${i + 1}\"", n, if (relative) p else "http://${c.host}$p") })
        else -> stream(chs.find { it.first == c.path }?.second)
    }

    // ---- DVR boxes and the antenna tuner ----
    private val CHANNELS_DVR = listOf("/devices/ANY/channels/2.1/stream.mpg" to "Channels News", "/devices/ANY/channels/2.2/stream.mpg" to "Channels Weather")
    private val TVH = listOf("/stream/channelid/301" to "TVH One", "/stream/channelid/302" to "TVH Two")
    private class Tablo(val id: Int, val major: Int, val minor: Int, val sign: String)
    private val TABLO = listOf(Tablo(100, 7, 1, "KTAB"), Tablo(101, 7, 2, "KTAB Kids"))
    private val NPVR = listOf(Triple("7", "7.1", "NPVR Seven"), Triple("8", "8.1", "NPVR Eight"))
    private const val NPVR_PIN = "4321"
    private val npvrSessions = ConcurrentHashMap<String, Pair<String, Boolean>>()   // sid -> (salt, signed in)
    private class Tuned(val num: String, val name: String, val drm: Int)
    private val HDHR = listOf(Tuned("4.1", "WHDR", 0), Tuned("4.2", "WHDR Weather", 0), Tuned("9.1", "PayNet", 1))

    private fun tablo(c: Call): Answer? {
        if (c.path == "/guide/channels") return ok(JSONArray(TABLO.map { "/guide/channels/${it.id}" }))
        if (c.path.startsWith("/stream/")) return stream(TABLO.find { c.path == "/stream/${it.id}.m3u8" }?.sign)
        val m = Regex("^/guide/channels/(\\d+)(/watch)?$").find(c.path) ?: return null
        val t = TABLO.find { "${it.id}" == m.groupValues[1] } ?: return no(404)
        return if (m.groupValues[2].isEmpty()) ok(JSONObject().put("object_id", t.id).put("channel", JSONObject().put("major", t.major).put("minor", t.minor).put("call_sign", t.sign)))
        else if (c.method == "POST") ok(JSONObject().put("playlist_url", "http://tablo.example:8885/stream/${t.id}.m3u8")) else no(405)
    }

    private fun npvr(c: Call): Answer? {
        val p = StandIn.form(c.query)
        val sess = p["sid"]?.let { npvrSessions[it] }
        val signed = sess?.second == true
        if (c.path == "/live") return if (signed) stream(NPVR.find { it.first == p["channeloid"] }?.third) else no(401)
        if (c.path != "/service") return null
        return when (p["method"]) {
            "session.initiate" -> { val sid = UUID.randomUUID().toString(); val salt = UUID.randomUUID().toString()
                npvrSessions[sid] = salt to false; ok(JSONObject().put("sid", sid).put("salt", salt).put("stat", "ok")) }
            "session.login" ->
                if (sess != null && p["md5"] == md5(":" + md5(NPVR_PIN) + ":" + sess.first)) { npvrSessions[p["sid"]!!] = sess.first to true; ok(JSONObject().put("stat", "ok")) }
                else ok(JSONObject().put("stat", "fail"))
            "channel.list" -> if (!signed) no(401) else ok(JSONObject().put("channels", JSONArray(NPVR.map { (id, num, name) ->
                JSONObject().put("channelId", id.toInt()).put("channelNumber", num.substringBefore('.').toInt()).put("channelNumberFormated", num).put("channelName", name) })))
            else -> no(400)
        }
    }

    private fun hdhr(c: Call): Answer? = when {
        c.path == "/lineup.json" -> ok(JSONArray(HDHR.map { t ->
            JSONObject().put("GuideNumber", t.num).put("GuideName", t.name).put("URL", "http://hdhr.example:5004/auto/v${t.num}").apply { if (t.drm > 0) put("DRM", t.drm) } }))
        c.path.startsWith("/auto/v") -> stream(HDHR.find { c.path == "/auto/v${it.num}" && it.drm == 0 }?.name)
        else -> null
    }

    // ---- Kodi ----
    private val KODI_AUTH = "Basic " + b64("kodi:couch")
    private val KODI = listOf(
        mapOf("title" to "Harbor Lights", "file" to "/media/movies/Harbor Lights (2011).mkv", "runtime" to 5400, "year" to 2011, "genre" to JSONArray(listOf("Drama")), "plot" to "A keeper's last winter."),
        mapOf("title" to "Trailer Reel", "file" to "/media/movies/Trailer Reel.mkv", "runtime" to 45, "year" to 2020, "genre" to JSONArray(listOf("Drama"))),
        mapOf("title" to "Pilot", "showtitle" to "Ridge Patrol", "file" to "/media/tv/Ridge Patrol/S01E01.mkv", "runtime" to 1800, "year" to 2019, "genre" to JSONArray(listOf("Crime"))))

    private fun kodi(c: Call): Answer? {
        if (c.path.startsWith("/vfs/")) return KODI.find { it["file"] == URLDecoder.decode(c.path.removePrefix("/vfs/"), "UTF-8") }
            ?.let { Answer(200, "KODI ${it["file"]}", "video/x-matroska") } ?: no(404)
        if (c.path != "/jsonrpc") return null
        if (c.auth != KODI_AUTH) return no(401)
        val rq = c.json()
        val props = rq.optJSONObject("params")?.optJSONArray("properties")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
        fun list(shows: Boolean) = JSONArray(KODI.filter { ("showtitle" in it) == shows }.mapIndexed { i, v ->
            JSONObject().put(if (shows) "episodeid" else "movieid", i + 1).put("label", v["title"]).apply { props.forEach { k -> v[k]?.let { put(k, it) } } } })
        val result: Any = when (rq.optString("method")) {
            "JSONRPC.Ping" -> "pong"
            "VideoLibrary.GetMovies" -> JSONObject().put("movies", list(false))
            "VideoLibrary.GetEpisodes" -> JSONObject().put("episodes", list(true))
            else -> return ok(JSONObject().put("jsonrpc", "2.0").put("id", rq.opt("id")).put("error", JSONObject().put("code", -32601).put("message", "Method not found.")))
        }
        return ok(JSONObject().put("jsonrpc", "2.0").put("id", rq.opt("id")).put("result", result))
    }

    // ---- the DLNA media server: folders (id, parent, title) and videos (id, parent, title, seconds) ----
    private val DLNA_DIRS = listOf(Triple("1", "0", "Home Videos"))
    private val DLNA_VIDEOS = listOf(listOf("01", "0", "Welcome", "30"), listOf("11", "1", "Lake Day", "2520"), listOf("12", "1", "Birthday Party", "1500"))
    private const val DLNA_LOCATION = "http://dlna.example:8200/rootDesc.xml"

    private fun dlna(c: Call): Answer? = when (c.path) {
        "/rootDesc.xml" -> Answer(200, "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>" +
            "<deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType><friendlyName>Den Media Server</friendlyName><serviceList>" +
            "<service><serviceType>urn:schemas-upnp-org:service:ConnectionManager:1</serviceType><controlURL>/ctl/ConnectionMgr</controlURL></service>" +
            "<service><serviceType>urn:schemas-upnp-org:service:ContentDirectory:1</serviceType><controlURL>/ctl/ContentDir</controlURL></service>" +
            "</serviceList></device></root>", "text/xml")
        "/ctl/ContentDir" -> {
            val id = Regex("<ObjectID>([^<]*)</ObjectID>").find(c.body)?.groupValues?.get(1)?.replace("&amp;", "&")
            if (c.method != "POST" || id == null || "BrowseDirectChildren" !in c.body) Answer(500, "<s:Envelope/>", "text/xml") else {
                val dirs = DLNA_DIRS.filter { it.second == id }; val vids = DLNA_VIDEOS.filter { it[1] == id }
                val didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
                    dirs.joinToString("") { (d, p, t) -> "<container id=\"$d\" parentID=\"$p\" restricted=\"1\"><dc:title>${esc(t)}</dc:title><upnp:class>object.container.storageFolder</upnp:class></container>" } +
                    vids.joinToString("") { (v, p, t, s) -> "<item id=\"$v\" parentID=\"$p\" restricted=\"1\"><dc:title>${esc(t)}</dc:title><upnp:class>object.item.videoItem</upnp:class>" +
                        "<res duration=\"${s.toInt() / 3600}:%02d:%02d.000\" protocolInfo=\"http-get:*:video/mp4:*\">http://dlna.example:8200/MediaItems/$v.mp4</res></item>".format(s.toInt() / 60 % 60, s.toInt() % 60) } +
                    "</DIDL-Lite>"
                val n = dirs.size + vids.size
                Answer(200, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" +
                    "<u:BrowseResponse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\"><Result>${esc(didl)}</Result>" +
                    "<NumberReturned>$n</NumberReturned><TotalMatches>$n</TotalMatches><UpdateID>1</UpdateID></u:BrowseResponse></s:Body></s:Envelope>", "text/xml")
            }
        }
        else -> stream(DLNA_VIDEOS.find { c.path == "/MediaItems/${it[0]}.mp4" }?.get(2))
    }

    /** Answers SSDP searches for a media server (or for all devices) sent to 127.0.0.1 with the device's location. */
    private fun ssdp() {
        val sock = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
        System.setProperty("ssdp.address", "127.0.0.1:${sock.localPort}")
        Thread({
            val buf = ByteArray(2048)
            while (true) {
                val p = DatagramPacket(buf, buf.size)
                runCatching { sock.receive(p) }.onFailure { return@Thread }
                val m = String(p.data, 0, p.length)
                val st = Regex("(?im)^ST:\\s*(\\S+)").find(m)?.groupValues?.get(1)
                if (!m.startsWith("M-SEARCH * HTTP/1.1") || !m.contains("\"ssdp:discover\"") ||
                    st !in listOf("ssdp:all", "upnp:rootdevice", "urn:schemas-upnp-org:device:MediaServer:1")) continue
                val r = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: $DLNA_LOCATION\r\nST: $st\r\nUSN: uuid:den-media::$st\r\n\r\n".toByteArray()
                runCatching { sock.send(DatagramPacket(r, r.size, p.socketAddress)) }
            }
        }, "standin-ssdp").apply { isDaemon = true }.start()
    }

    // ---- the SMB share ----
    @Volatile private var smb: Int? = null

    /** Starts smbd once (on a free port of 127.0.0.1) and returns its port; null where Samba isn't installed. */
    @Synchronized fun smbPort(): Int? {
        smb?.let { return it }
        val smbd = listOf("/usr/sbin/smbd", "/usr/bin/smbd").map(::File).firstOrNull { it.canExecute() } ?: return null
        val dir = Files.createTempDirectory("standin-smb").toFile()
        File("stubs/data/smb.example").copyRecursively(dir.resolve("share"))
        // Samba serves the guest as "nobody", who must be able to read the copy.
        dir.walkTopDown().forEach { it.setReadable(true, false); if (it.isDirectory) it.setExecutable(true, false) }
        listOf("state", "cache", "lock", "private", "run").forEach { dir.resolve(it).mkdirs() }
        val port = ServerSocket(0).use { it.localPort }
        val conf = dir.resolve("smb.conf").apply { writeText(File("stubs/smb.conf").readText().replace("@DIR@", dir.path).replace("@PORT@", "$port")) }
        dir.resolve("lmhosts").writeText("127.0.0.1 SMB.EXAMPLE\n")
        System.setProperty("jcifs.netbios.lmhosts", dir.resolve("lmhosts").path)
        val p = ProcessBuilder(smbd.path, "--foreground", "-s", conf.path)   // its own process group: smbd ends its group when it stops
            .redirectErrorStream(true).redirectOutput(dir.resolve("smbd.out")).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        repeat(100) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return port.also { smb = it }
            if (!p.isAlive) return null
            Thread.sleep(100)
        }
        p.destroy()
        return null
    }

    fun start() {
        StandIn.route("panel.example/") { xtream(it) }
        StandIn.route("lists.example/") { c -> if (c.path == "/family.m3u" || c.path == "/family" && c.query == "output=m3u")
            m3u(LIST.mapIndexed { i, (p, n) -> Triple(" tvg-id=\"lists.$i\" group-title=\"${LIST_GROUPS[i]}\"", n, "http://lists.example$p") }) else stream(LIST.find { it.first == c.path }?.second) }
        StandIn.route("ersatztv.example/") { chServer(it, "/iptv/channels.m3u", ERSATZ, false) }
        StandIn.route("tunarr.example/") { chServer(it, "/api/channels.m3u", TUNARR, true) }
        StandIn.route("channels.example/") { c -> if (c.path == "/devices/ANY/channels.m3u")
            m3u(CHANNELS_DVR.map { (p, n) -> Triple(" channel-id=\"${p.split('/')[4]}\"", n, "http://channels.example:8089$p") }) else stream(CHANNELS_DVR.find { it.first == c.path }?.second) }
        StandIn.route("tvh.example/") { c -> if (c.path == "/playlist/channels.m3u")
            m3u(TVH.map { (p, n) -> Triple("", n, "http://tvh.example:9981$p?profile=pass") }) else stream(TVH.find { it.first == c.path }?.second) }
        StandIn.route("tablo.example/") { tablo(it) }
        StandIn.route("api.tablotv.com/assocserver/getipinfo/") {
            ok(JSONObject().put("success", true).put("cpes", JSONArray().put(JSONObject().put("serverid", "SID_TABLO1").put("name", "Living Room").put("private_ip", "tablo.example"))))
        }
        StandIn.route("npvr.example/") { npvr(it) }
        StandIn.route("ipv4-api.hdhomerun.com/discover") {
            ok(JSONArray().put(JSONObject().put("DeviceID", "10A1B2C3").put("LocalIP", "hdhr.example").put("BaseURL", "http://hdhr.example").put("LineupURL", "http://hdhr.example/lineup.json")))
        }
        StandIn.route("hdhr.example/") { hdhr(it) }
        StandIn.route("kodi.example/") { kodi(it) }
        StandIn.route("dlna.example/") { dlna(it) }
        ssdp()
    }
}
