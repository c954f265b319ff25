/*
 * STAND-IN (tests and the start only, not shipped): one local HTTP server that answers for the outside
 * services the app calls by fixed https URLs, and the URL handler that routes those calls to it.
 * install() starts it on 127.0.0.1 once per JVM and routes every https://host/path to
 * http://127.0.0.1:<port>/host/path, so the app's own code and URLs stay as they are. Services:
 * - www.wixapis.com: the cloud data API (collections stored in memory, for real: insert, save, update,
 *   remove, query with filter/sort/paging) and its token call: visitor, password (accounts kept in memory,
 *   created on the create call) and refresh grants; pricing-plans answers every member "no Pro plan".
 * - accounts.example/licence/verify: the licence service, which refuses every key.
 * - lineup.example/renlator-free-guide.xml: the free guide, XMLTV made from the schedule held below.
 * - site.api.espn.com/apis/site/v2/sports/<sport>/<league>/scoreboard?dates=a-b: the games held below
 *   that fall in those days, on the days after the call.
 * - any other host: files under stubs/data/<host>/<path> (webchannels.example's channel lists).
 * - the media servers of the personal sources: MediaServers.kt.
 * - the media servers (free streams, library files): stubs/Streams.kt.
 * Plain http to a host under .example (the users' own servers) comes here through a proxy selector, as
 * the same host/path. TvServers (stubs/TvServers.kt) holds those servers.
 * Later steps add their services with route(). No paid switch exists here.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object StandIn {
    class Call(val method: String, val host: String, val path: String, val query: String, val auth: String?, val body: String,
               val header: (String) -> String? = { null }) {
        fun json(): JSONObject = if (body.isBlank()) JSONObject() else JSONObject(body)
    }
    class Answer(val code: Int, val body: String, val type: String = "application/json", val bytes: ByteArray = body.toByteArray(Charsets.UTF_8))

    private val routes = CopyOnWriteArrayList<Pair<String, (Call) -> Answer?>>()
    var port = 0; private set

    /** A query string or form body as its decoded name → value pairs. */
    fun form(s: String): Map<String, String> = s.split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    /** Adds a route for "host/path-prefix" (later routes win, a null answer passes the call on); returns its removal. */
    fun route(prefix: String, handler: (Call) -> Answer?): () -> Unit {
        val r = prefix to handler
        routes.add(0, r)
        return { routes.remove(r) }
    }

    /** Starts the server once per JVM and routes https to it; returns the port. */
    @Synchronized fun install(): Int {
        if (port != 0) return port
        System.getProperty("standin.port")?.let { port = it.toInt(); return port }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "standin").apply { isDaemon = true } }
        s.createContext("/") { ex -> serve(ex) }
        s.start()
        port = s.address.port
        URL.setURLStreamHandlerFactory { proto -> if (proto == "https") Https else null }
        val sys = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(u: URI): List<Proxy> = if (u.host?.endsWith(".example") == true) listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port))) else sys.select(u)
            override fun connectFailed(u: URI?, a: SocketAddress?, e: IOException?) {}
        })
        System.setProperty("standin.port", port.toString())
        return port
    }

    private object Https : URLStreamHandler() {
        private fun local(u: URL) = URL("http://127.0.0.1:$port/${u.host}${u.path.ifEmpty { "/" }}${u.query?.let { "?$it" } ?: ""}")
        override fun openConnection(u: URL): URLConnection = local(u).openConnection(Proxy.NO_PROXY)
        override fun openConnection(u: URL, p: Proxy): URLConnection = local(u).openConnection(Proxy.NO_PROXY)
    }

    private fun serve(ex: HttpExchange) {
        val a = try {
            val full = (ex.requestURI.host?.let { "$it/" } ?: "") + ex.requestURI.rawPath.removePrefix("/")
            val call = Call(ex.requestMethod, full.substringBefore('/'), "/" + full.substringAfter('/', ""),
                ex.requestURI.rawQuery.orEmpty(), ex.requestHeaders.getFirst("Authorization"),
                ex.requestBody.readBytes().toString(Charsets.UTF_8)) { ex.requestHeaders.getFirst(it) }
            routes.firstNotNullOfOrNull { (pre, h) -> if ("${call.host}${call.path}".startsWith(pre)) h(call) else null }
                ?: file(call) ?: Answer(404, "{\"message\":\"no such route\"}")
        } catch (t: Throwable) { Answer(400, JSONObject().put("message", t.toString()).toString()) }
        val bytes = a.bytes
        ex.responseHeaders.add("Content-Type", a.type)
        ex.sendResponseHeaders(a.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
    }

    private fun file(c: Call): Answer? {
        val f = File("stubs/data/${c.host}${c.path}")
        if (c.path.contains("..") || !f.isFile) return null
        return Answer(200, f.readText(), if (f.name.endsWith(".json")) "application/json" else "text/plain")
    }

    private fun ok(o: JSONObject) = Answer(200, o.toString())
    private fun err(code: Int, m: String) = Answer(code, JSONObject().put("message", m).toString())

    // ---- tokens and accounts: visitors and members (the sign-in service only as far as the app's code needs it) ----
    private val tokens = ConcurrentHashMap<String, String>()   // access token -> "visitor" or "member:<id>"
    private val accounts = ConcurrentHashMap<String, Pair<String, String>>()   // username -> (password, member id)
    private val refreshes = ConcurrentHashMap<String, String>()   // refresh token -> "member:<id>"

    private fun token(c: Call): Answer {
        val b = c.json()
        val who = when (b.optString("grantType")) {
            "anonymous" -> "visitor"
            "refresh_token" -> refreshes[b.optString("refreshToken")] ?: return err(400, "refresh token unknown")
            "password" -> {
                val user = b.optString("username").lowercase(Locale.US).ifEmpty { return err(400, "username missing") }
                val pass = b.optString("password").ifEmpty { return err(400, "password missing") }
                if (b.optBoolean("create")) {
                    if (accounts.putIfAbsent(user, pass to UUID.randomUUID().toString()) != null) return err(409, "username taken")
                } else if (accounts[user]?.first != pass) return err(401, "wrong username or password")
                "member:" + accounts.getValue(user).second
            }
            else -> return err(400, "unsupported grantType")
        }
        val t = "tk-" + UUID.randomUUID()
        tokens[t] = who
        val rt = if (who == "visitor") null else "rt-" + UUID.randomUUID()
        rt?.let { refreshes[it] = who }
        return ok(JSONObject().put("access_token", t).put("token_type", "Bearer").put("expires_in", 14400).putOpt("refresh_token", rt))
    }

    // ---- cloud data: collections of items kept in memory ----
    private val collections = ConcurrentHashMap<String, MutableMap<String, JSONObject>>()
    private val iso = ThreadLocal.withInitial { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") } }

    private fun item(col: String, d: JSONObject) = JSONObject().put("id", d.optString("_id")).put("dataCollectionId", col).put("data", d)

    private fun data(c: Call): Answer {
        val who = tokens[c.auth] ?: return err(401, "token missing or unknown")
        val b = c.json()
        val col = b.optString("dataCollectionId").ifEmpty { return err(400, "dataCollectionId missing") }
        val items = collections.getOrPut(col) { LinkedHashMap() }
        val op = c.path.removePrefix("/wix-data/v2/items").trim('/')
        synchronized(items) {
            if (op == "query") return ok(query(col, items.values.toList(), b.optJSONObject("query") ?: JSONObject()))
            if (op.endsWith("/remove")) return items.remove(op.removeSuffix("/remove"))?.let { ok(JSONObject().put("dataItem", item(col, it))) }
                ?: err(404, "no such item")
            val di = b.optJSONObject("dataItem") ?: return err(400, "dataItem missing")
            val id = op.takeIf { it.isNotEmpty() && it != "save" } ?: di.optString("id").ifEmpty { di.optJSONObject("data")?.optString("_id") }
                ?.ifEmpty { null } ?: UUID.randomUUID().toString()
            val old = items[id]
            when {
                op.isEmpty() && old != null -> return err(409, "an item with this id exists")
                op.isNotEmpty() && op != "save" && old == null -> return err(404, "no such item")
            }
            val now = JSONObject().put("\$date", iso.get().format(Date()))
            val d = JSONObject((di.optJSONObject("data") ?: JSONObject()).toString()).put("_id", id)
                .put("_createdDate", old?.opt("_createdDate") ?: now).put("_updatedDate", now)
                .put("_owner", old?.opt("_owner") ?: who)
            items[id] = d
            return ok(JSONObject().put("dataItem", item(col, d)))
        }
    }

    private fun query(col: String, all: List<JSONObject>, q: JSONObject): JSONObject {
        val filter = q.optJSONObject("filter") ?: JSONObject()
        var rows = all.filter { d -> filter.keys().asSequence().all { k -> matches(d.opt(k), filter.get(k)) } }
        q.optJSONArray("sort")?.optJSONObject(0)?.let { s ->
            val f = s.optString("fieldName")
            // Stable sorts: items stored in the same millisecond keep their order of arrival.
            rows = if (s.optString("order") == "DESC") rows.reversed().sortedWith { x, y -> cmp(y.opt(f), x.opt(f)) }
            else rows.sortedWith { x, y -> cmp(x.opt(f), y.opt(f)) }
        }
        val p = q.optJSONObject("paging")
        val page = rows.drop(p?.optInt("offset") ?: 0).take(p?.optInt("limit", 50) ?: 50)
        return JSONObject().put("dataItems", JSONArray(page.map { item(col, it) })).put("pagingMetadata", JSONObject().put("count", page.size))
    }

    private fun plain(v: Any?): Any? = if (v is JSONObject && v.has("\$date")) v.optString("\$date") else v
    private fun cmp(a: Any?, b: Any?): Int {
        val x = plain(a); val y = plain(b)
        return if (x is Number && y is Number) x.toDouble().compareTo(y.toDouble()) else (x?.toString() ?: "").compareTo(y?.toString() ?: "")
    }
    private fun matches(v: Any?, cond: Any?): Boolean {
        if (cond !is JSONObject || cond.has("\$date")) return cmp(v, cond) == 0 && v != null
        return cond.keys().asSequence().all { op ->
            val w = cond.get(op)
            when (op) {
                "\$eq" -> cmp(v, w) == 0; "\$ne" -> cmp(v, w) != 0
                "\$gt" -> v != null && cmp(v, w) > 0; "\$gte" -> v != null && cmp(v, w) >= 0
                "\$lt" -> v != null && cmp(v, w) < 0; "\$lte" -> v != null && cmp(v, w) <= 0
                "\$in" -> w is JSONArray && (0 until w.length()).any { cmp(v, w.get(it)) == 0 }
                else -> false
            }
        }
    }

    // ---- the free guide: XMLTV for the schedule held here, around the time of the call ----
    // Keyed by the EPG ids of the free lineup (assets/free_lineup.json), as the app asks for them.
    private val GUIDE = listOf("renla.news" to listOf("Morning News", "Weather Now", "Local Report"),
        "renla.movies" to listOf("Classic Feature", "Matinee", "Late Movie"),
        "renla.kids" to listOf("Cartoon Club", "Story Time"), "renla.local4" to listOf("Local 4 News", "Sports Desk"))

    private fun guide(): Answer {
        val f = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val slot = 30 * 60_000L
        val t0 = System.currentTimeMillis() / slot * slot - 4 * slot
        val sb = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv date=\"${f.format(Date())}\">\n")
        for ((id, _) in GUIDE) sb.append("<channel id=\"$id\"><display-name>$id</display-name></channel>\n")
        for ((id, shows) in GUIDE) for (i in 0 until 56) {
            val s = t0 + i * slot
            sb.append("<programme channel=\"$id\" start=\"${f.format(Date(s))}\" stop=\"${f.format(Date(s + slot))}\">" +
                "<title>${shows[i % shows.size]}</title></programme>\n")
        }
        return Answer(200, sb.append("</tv>\n").toString(), "application/xml")
    }

    // ---- the sports scoreboard: each league's games held here, game i on day i + 1 after today at 19:00 UTC ----
    private val GAMES = mapOf("football/nfl" to listOf("Harbor Gulls at Ridge Bears", "Ridge Bears at Lake Comets"),
        "basketball/nba" to listOf("Metro Kings vs Lake Comets"))

    private fun scoreboard(c: Call): Answer {
        val league = c.path.removePrefix("/apis/site/v2/sports/").removeSuffix("/scoreboard")
        val day = SimpleDateFormat("yyyyMMdd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val m = Regex("dates=(\\d{8})(?:-(\\d{8}))?").find(c.query) ?: return err(400, "dates missing")
        val from = day.parse(m.groupValues[1])!!.time
        val to = day.parse(m.groupValues[2].ifEmpty { m.groupValues[1] })!!.time + 86_400_000L
        val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val today = System.currentTimeMillis() / 86_400_000L * 86_400_000L
        val events = JSONArray()
        GAMES[league].orEmpty().forEachIndexed { i, name ->
            val t = today + (i + 1) * 86_400_000L + 19 * 3_600_000L
            if (t in from until to) events.put(JSONObject().put("name", name).put("date", utc.format(Date(t))))
        }
        return ok(JSONObject().put("events", events))
    }

    init {
        route("site.api.espn.com/apis/site/v2/sports/") { scoreboard(it) }
        route("www.wixapis.com/oauth2/token") { token(it) }
        route("www.wixapis.com/wix-data/v2/items") { data(it) }
        route("www.wixapis.com/pricing-plans/v2/member/orders") { c ->
            if (tokens[c.auth]?.startsWith("member:") == true) ok(JSONObject().put("orders", JSONArray())) else err(401, "members only")
        }
        route("accounts.example/licence/verify") { ok(JSONObject().put("valid", false)) }
        route("lineup.example/renlator-free-guide.xml") { guide() }
        PersonalServers.install()
        MediaServers.ROUTES.forEach { (p, h) -> route(p, h) }
        Lookups.install()
        TvServers.start()
        route("www.youtube.com/") { YouTube.answer(it) }
        Streams.routes()
    }
}
