/*
 * Turns a plug-in's form values (field name to typed text) into settings in the bookoo_free
 * preferences, returning null on success or else the message to show. Most functions first reach
 * the server or device with the typed details and keep the setting only when it answers with
 * something usable. Several write their key first so that a UserSources call given only the
 * context can use it, then remove the key again if that call fails or finds nothing. They make
 * blocking network calls, which Android refuses on the main thread. PluginActivators gives each
 * one a shared (context, form, force) shape, and PluginCounts reads the stored keys back as
 * counts.
 */
package com.renlator.player

import android.content.Context
import android.net.Uri
import android.net.wifi.WifiManager
import android.util.Base64
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * kind picks the box type. 3 and 4 have their own branches. 0 and 1 build a playlist URL on a
 * default port. Any other kind uses the typed address as the playlist link itself.
 */
fun Plugins.saveBoxSource(context: Context, v: Map<String, String>): String? {
    // A missing or non-numeric kind counts as 0.
    val kind = v["kind"]?.toIntOrNull() ?: 0
    var addr = v["addr"].orEmpty()
    // Only kind 3 may leave the address blank, because it can look the box up instead.
    if (addr.isBlank() && kind != 3) return "Type the box's address"
    if (kind == 3) {
        try {
            // with no address, ask the Tablo cloud for the box's LAN address
            val ip = addr.trim().removePrefix("http://").trimEnd('/').substringBefore(':')
                .ifEmpty {
                    // Reached only when the typed address reduces to nothing. The first entry of
                    // the lookup's cpes array supplies private_ip. A failed request or an empty
                    // array gives an empty string, which is rejected just below.
                    val info = UserSources.req("GET",
                        "https://api.tablotv.com/assocserver/getipinfo/")
                    val cpes = if (info.ok) JSONObject(info.body).optJSONArray("cpes") else null
                    cpes?.optJSONObject(0)?.optString("private_ip").orEmpty()
                }
            if (ip.isEmpty()) return "No Tablo was found on this network. Type its address instead."
            // The guide answer is a JSON array of channel paths, fetched with a 6 s timeout. A
            // non-ok answer reports its code.
            val guide = UserSources.req("GET", "http://$ip:8885/guide/channels", null, null, 6000)
            if (!guide.ok) return "The Tablo answered ${guide.code}"
            val arr = JSONArray(guide.body)
            val pairs = mutableListOf<Pair<String, String>>()
            // Each channel path costs its own request, and at most the first 80 are read.
            for (i in 0 until minOf(arr.length(), 80)) {
                val path = arr.getString(i)
                // runCatching skips one failed or malformed channel without ending the loop. Major
                // 7, minor 1 and call sign ABC give the label "7.1 ABC". With no channel object
                // the label is "0.0".
                runCatching {
                    val r = UserSources.req("GET", "http://$ip:8885$path", null, null, 5000)
                    if (r.ok) {
                        val ch = JSONObject(r.body).optJSONObject("channel")
                        val num = "${ch?.optInt("major") ?: 0}.${ch?.optInt("minor") ?: 0} ${ch?.optString("call_sign").orEmpty()}".trim()
                        pairs.add(num to path)
                    }
                }
            }
            if (pairs.isEmpty()) return "That Tablo has no channels yet"
            // The address is stored only after at least one channel was read, and the label/path
            // pairs become the cache.
            context.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
                .edit().putString("us_tablo", ip).apply()
            UserSources.savePairs(context, "us_tablo_cache", pairs)
            return null
        } catch (e: Throwable) {
            Log.w("BooKooSrc", "tablo: $e")
            return "Couldn't reach the Tablo. Check the address."
        }
    }
    if (kind == 4) {
        // A blank or missing PIN falls back to "0000".
        val pin = v["pin"]?.trim().orEmpty().ifBlank { "0000" }
        try {
            val host = addr.trim().removePrefix("http://").trimEnd('/')
            if (host.isEmpty()) return "Enter the NextPVR address"
            context.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
                .edit().putString("us_npvr", JSONObject()
                    .put("host", if (host.contains(':')) host else "$host:8866")
                    .put("pin", pin).toString()).apply()
            // When no session comes back, the settings just written are removed again, so nothing
            // is kept for an address or PIN that failed.
            val sid = UserSources.npvrSid(context)
                ?: return run {
                    context.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
                        .edit().remove("us_npvr").apply()
                    "Couldn't sign in to NextPVR. Check the address and PIN."
                }
            // sid pairs the host to call with the session value that goes into the channel.list
            // query.
            val h = sid.first
            val sess = sid.second
            val resp = UserSources.req("GET",
                "http://$h/service?format=json&method=channel.list&sid=$sess", null, null, 8000)
            val chans = if (resp.ok) JSONObject(resp.body).optJSONArray("channels") else null
            // A missing channels array gives an empty range, so chans!! is only reached when it is
            // non-null. Each label prefers the formatted number: "5.1" and "News" give "5.1 News".
            // Entries with a blank channelId are dropped.
            val pairs = (0 until (chans?.length() ?: 0)).map { chans!!.getJSONObject(it) }
                .map {
                    val num = it.optString("channelNumberFormated").ifBlank { it.optString("channelNumber") }
                    ("$num ${it.optString("channelName")}".trim()) to it.optString("channelId")
                }.filter { it.second.isNotBlank() }
            // An empty list also removes the stored settings, as does any exception below,
            // including an answer that isn't JSON.
            if (pairs.isEmpty()) {
                context.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
                    .edit().remove("us_npvr").apply()
                return "NextPVR returned no channels"
            }
            UserSources.savePairs(context, "us_npvr_cache", pairs)
            return null
        } catch (e: Throwable) {
            Log.w("BooKooSrc", "nextpvr: $e")
            context.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
                .edit().remove("us_npvr").apply()
            return "Couldn't reach NextPVR. Check the address."
        }
    }
    // Every kind except 3 and 4 reaches here. Their boxes share the us_dvr list of label/URL
    // pairs, capped at 5.
    try {
        val host = addr.trim().trimEnd('/')
        if (host.isEmpty()) return "Enter the box's address"
        val bare = host.removePrefix("http://").removePrefix("https://")
        val url = when (kind) {
            0 -> "http://" + (if (bare.contains(':')) bare else "$bare:8089") + "/devices/ANY/channels.m3u"
            1 -> "http://" + (if (bare.contains(':')) bare else "$bare:9981") + "/playlist/channels.m3u"
            else -> if (host.startsWith("http")) host else "http://$host"
        }
        val r = UserSources.req("GET", url, mapOf("Accept" to "*/*"), null, 8000)
        // 401 and 403 add a hint about putting credentials in the link. Every other code just ends
        // the sentence.
        if (!r.ok) return "The box answered ${r.code}. Check the address" + when (r.code) {
            401, 403 -> " (it may need a username and password in the link)."
            else -> "."
        }
        // The body must yield at least one M3U entry before anything is saved.
        if (UserSources.m3u(r.body).isEmpty()) return "No channels were found at that address"
        // kind is clamped only to choose the label, so any kind above 2 is labelled Playlist.
        val name = listOf("Channels DVR", "TVHeadend", "Playlist")[kind.coerceIn(0, 2)]
        // An entry with the same URL is dropped before the new one is appended. Re-saving a box
        // therefore moves it last instead of counting it twice. With 5 stored, a sixth distinct
        // URL makes 6 and is refused, while re-saving one of the 5 stays at 5.
        val dvr = (UserSources.pairs(context, "us_dvr").filterNot { it.second == url } + (name to url))
        if (dvr.size > 5) return "You can add up to 5"
        UserSources.savePairs(context, "us_dvr", dvr)
        return null
    } catch (e: Throwable) {
        Log.w("BooKooSrc", "dvr: $e")
        return "Couldn't reach that box. Check the address."
    }
}

/**
 * The login is checked by calling player_api.php with the URL-encoded username and password. The
 * answer must contain "auth" followed by 1, quoted or not. Only then are the URL, trimmed username
 * and untrimmed password stored under pro_xt_*.
 */
fun Plugins.xtreamLogin(context: Context, v: Map<String, String>): String? {
    val url = v["url"].orEmpty().trim().trimEnd('/')
    val user = v["user"].orEmpty().trim()
    val pass = v["pass"].orEmpty()
    try {
        val con = java.net.URL("$url/player_api.php?username=" +
            java.net.URLEncoder.encode(user, "UTF-8") +
            "&password=" + java.net.URLEncoder.encode(pass, "UTF-8"))
            .openConnection() as java.net.HttpURLConnection
        // Connecting fails after 10 s and reading after 15 s. A 4xx or 5xx answer makes
        // inputStream throw, which ends in the same catch message.
        con.connectTimeout = 10000
        con.readTimeout = 15000
        val txt = con.inputStream.bufferedReader().use { it.readText() }
        if (!Regex("\"auth\"\\s*:\\s*\"?1").containsMatchIn(txt))
            return "Wrong username or password"
        context.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).edit()
            .putString("pro_xt_url", url).putString("pro_xt_user", user)
            .putString("pro_xt_pass", pass).apply()
        return null
    } catch (_: Throwable) { return "Couldn't reach that server. Check the address." }
}

/**
 * Signs in by POSTing JSON credentials to /login at the address srvAddr gives. Success needs an ok
 * answer and a non-blank user.token. The stored name is the trimmed username, " @ ", and the host
 * part of the address.
 */
fun Plugins.audiobookshelfLogin(context: Context, v: Map<String, String>): String? =
    try {
        val host = UserSources.srvAddr(v["addr"].orEmpty())
        val r = UserSources.req("POST", "$host/login", mapOf("Content-Type" to "application/json"),
            JSONObject().put("username", v["user"].orEmpty().trim())
                .put("password", v["pass"].orEmpty()).toString())
        if (!r.ok) "Couldn't sign in (Audiobookshelf answered ${r.code}). Check the address, username and password."
        else {
            val tok = JSONObject(r.body).optJSONObject("user")?.optString("token").orEmpty()
            if (tok.isBlank()) "Signed in, but no access token came back"
            else {
                context.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
                    .edit().putString("us_abs", JSONObject().put("url", host)
                        .put("token", tok).put("name", "${v["user"].orEmpty().trim()} @ ${Uri.parse(host).host}").toString()).apply()
                null
            }
        }
    } catch (_: Throwable) { "Couldn't reach that Audiobookshelf server" }

/**
 * The password is not sent or stored. A 12-character salt (a UUID with dashes removed, cut to 12)
 * and UserSources.md5 of password plus salt go in the query instead. That whole query q, with its
 * fixed salt and token, is what gets stored for later calls.
 */
fun Plugins.subsonicLogin(context: Context, v: Map<String, String>): String? =
    try {
        val host = UserSources.srvAddr(v["addr"].orEmpty())
        val user = v["user"].orEmpty()
        val pass = v["pass"].orEmpty()
        val salt = java.util.UUID.randomUUID().toString().replace("-", "").take(12)
        val q = "u=${java.net.URLEncoder.encode(user.trim(), "UTF-8")}" +
            "&t=${UserSources.md5(pass + salt)}&s=$salt" +
            "&v=1.16.1&c=BooKooTV&f=json"
        val r = UserSources.req("GET", "$host/rest/ping?$q")
        // Success needs subsonic-response.status to equal "ok". A body that isn't JSON throws and
        // gets the catch message instead.
        val ok = r.ok && JSONObject(r.body).optJSONObject("subsonic-response")
            ?.optString("status") == "ok"
        if (!ok) "Couldn't sign in. Check the address, username and password."
        else {
            context.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
                .edit().putString("us_navi", JSONObject().put("url", host)
                    .put("q", q).put("name", "${user.trim()} @ ${Uri.parse(host).host}").toString()).apply()
            null
        }
    } catch (_: Throwable) { "Couldn't reach that music server" }

// with no address, the user field is taken as an Emby Connect login
fun Plugins.embyLogin(context: Context, v: Map<String, String>): String? {
    val addr = v["addr"].orEmpty()
    val user = v["user"].orEmpty()
    val pass = v["pass"].orEmpty()
    return try {
        // A blank user is checked first, so a blank address with a blank user asks for the user
        // rather than trying the address-less sign-in. Whatever embyConnect or embyDirect returns
        // is this function's message.
        when {
            user.isBlank() -> "Enter your Emby Connect email or Emby username"
            addr.isBlank() -> UserSources.embyConnect(context, user.trim(), pass)
            else -> UserSources.embyDirect(context, UserSources.cleanBase(addr), user.trim(), pass, false)
        }
    } catch (e: Throwable) {
        Log.w("BooKooSrc", "emby sign-in: $e")
        "Couldn't reach Emby. Check the address and your connection."
    }
}

/**
 * An empty link is accepted only if the saved pro_pl_url already starts with "file:", and that
 * saved value is kept. Otherwise Plugins.reach gets the link and "#EXTINF", the tag that opens
 * each M3U entry. Any message it returns is shown and nothing is saved.
 */
fun Plugins.savePlaylist(context: Context, v: Map<String, String>): String? {
    val link = v["link"].orEmpty().trim()
    val saved = context.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
        .getString("pro_pl_url", "").orEmpty()
    if (link.isEmpty()) {
        // an empty link is fine when a local file was already chosen
        if (!saved.startsWith("file:")) return "Paste a playlist link or choose a file"
    } else {
        val problem = Plugins.reach(link, "#EXTINF")
        if (problem != null) return problem
        context.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
            .edit().putString("pro_pl_url", link).apply()
    }
    return null
}

/**
 * Both address and username must be non-blank, while the password may be empty. It uses the same
 * embyDirect call as embyLogin's direct path but passes true as the last argument where embyLogin
 * passes false.
 */
fun Plugins.jellyfinLogin(context: Context, v: Map<String, String>): String? {
    val addr = v["addr"].orEmpty()
    val user = v["user"].orEmpty()
    val pass = v["pass"].orEmpty()
    return try {
        if (!addr.isBlank() && !user.isBlank())
            UserSources.embyDirect(context, UserSources.cleanBase(addr), user.trim(), pass, true)
        else "Enter your Jellyfin server address and username"
    } catch (e: Throwable) {
        Log.w("BooKooSrc", "jellyfin sign-in: $e")
        "Couldn't reach Jellyfin. Check the address and your connection."
    }
}

fun Plugins.kodiLogin(context: Context, v: Map<String, String>): String? {
    val host = v["host"].orEmpty()
    val user = v["user"].orEmpty()
    val pass = v["pass"].orEmpty()
    var base = host.trim().trimEnd('/')
    if (base.isEmpty()) return "Enter your Kodi box's address, like 192.168.1.50:8080"
    if (!base.startsWith("http")) base = "http://$base"
    // Kodi's web server listens on 8080 unless a port is given
    if (!Regex(":\\d+$").containsMatchIn(base)) base = "$base:8080"
    // The Authorization header is sent only when a username is given. Its value is "Basic " plus
    // Base64 of user:pass with no line breaks.
    val auth = if (user.isBlank()) ""
        else "Basic " + Base64.encodeToString("$user:$pass".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    return try {
        // A JSON-RPC Ping checks the address and credentials. Only r.ok is looked at; the answer
        // body is not read.
        val r = UserSources.req("POST", "$base/jsonrpc",
            if (auth.isEmpty()) mapOf("Content-Type" to "application/json")
            else mapOf("Content-Type" to "application/json", "Authorization" to auth),
            "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"JSONRPC.Ping\"}")
        if (!r.ok) "Kodi answered ${r.code}. Check the address, the port and the username and password."
        else {
            context.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
                .edit().putString("us_kodi", JSONObject().put("base", base)
                    .put("user", user).put("pass", pass).toString()).apply()
            null
        }
    } catch (_: Throwable) {
        "Kodi couldn't be reached at $base. Turn on Allow remote control via HTTP in Kodi and check the address."
    }
}

fun Plugins.tunerLogin(context: Context, v: Map<String, String>): String? {
    val addr = v["addr"].orEmpty()
    return try {
        // with no address, ask the HDHomeRun discovery service for a tuner on this network
        val host = addr.trim().removePrefix("http://").removePrefix("https://").trimEnd('/')
            .ifEmpty {
                val r = UserSources.req("GET", "https://ipv4-api.hdhomerun.com/discover")
                val arr = if (r.ok) JSONArray(r.body) else JSONArray()
                (0 until arr.length()).map { arr.getJSONObject(it).optString("LocalIP") }
                    .firstOrNull { !it.isBlank() }.orEmpty()
            }
        if (host.isEmpty()) return "No HDHomeRun was found on this network. Type its address instead."
        // us_hdhr is written before tunerFetch, which is given only the context. An empty fetch or
        // any exception removes it again.
        context.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
            .edit().putString("us_hdhr", host).apply()
        if (UserSources.tunerFetch(context).isEmpty()) {
            context.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
                .edit().remove("us_hdhr").apply()
            "That tuner has no channels yet. Run its channel scan first."
        } else null
    } catch (e: Throwable) {
        Log.w("BooKooSrc", "tuner: $e")
        context.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
            .edit().remove("us_hdhr").apply()
        "Couldn't reach the tuner. Check the address."
    }
}

fun Plugins.saveYoutubeChannel(context: Context, v: Map<String, String>): String? {
    val link = v["link"].orEmpty()
    val name = v["name"].orEmpty()
    val text = link.trim()
    val id = Regex("[?&]list=([A-Za-z0-9_-]{10,})").find(text)?.groupValues?.get(1)
        ?: Regex("channel/(UC[A-Za-z0-9_-]{22})").find(text)?.groupValues?.get(1)
        ?: Regex("^(UC[A-Za-z0-9_-]{22}|(?:PL|UU|FL|OL)[A-Za-z0-9_-]{10,})$").find(text)?.groupValues?.get(1)
    return when {
        id == null -> "That link has no playlist or channel ID in it. Use a playlist link, or a channel link with the UC\u2026 ID. @name links won't work."
        name.isBlank() -> "Give the channel a name"
        else -> {
            // Dropping the same id first lets a re-save replace its name and move it last. The
            // limit counts the list without that id: with 30 others stored, a new id is refused,
            // but re-saving one of them leaves 29 kept and is allowed. Names are trimmed and cut
            // to 40 characters.
            val kept = UserSources.ytAll(context).filter { it.first != id }
            if (kept.size >= 30) "You can add up to 30"
            else {
                val all = kept + (id to name.trim().take(40))
                val arr = JSONArray()
                for (p in all) arr.put(JSONObject().put("id", p.first).put("n", p.second))
                context.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
                    .edit().putString("us_yt", arr.toString()).apply()
                null
            }
        }
    }
}

/**
 * Saves nothing. It only reports whether UserSources.twitchName returns a non-empty name;
 * checkPlex and checkLocalFiles below work the same way.
 */
fun Plugins.checkTwitch(context: Context, v: Map<String, String>): String? =
    if (UserSources.twitchName(context).isEmpty())
        "Twitch isn't linked. Press Get code and enter it at twitch.tv/activate." else null

/**
 * Works in two stages. An SSDP multicast search gathers each answering device's LOCATION URL, then
 * each device description is fetched and its ContentDirectory control URL kept. Up to 5 distinct
 * name/control-URL pairs are saved under us_dlna.
 */
fun Plugins.findMediaServers(context: Context, v: Map<String, String>): String? {
    val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    // multicast replies are dropped on many devices without this lock
    val lock = wifi?.let {
        try {
            it.createMulticastLock("bktv-dlna")?.apply {
                setReferenceCounted(false)
                acquire()
            }
        } catch (_: Throwable) { null }
    }
    // The set keeps first-seen order and drops a LOCATION repeated by the second probe or by
    // several replies.
    val locations = LinkedHashSet<String>()
    try {
        // SSDP search: collect the LOCATION of every media server that answers within a few seconds
        DatagramSocket().use { socket ->
            socket.soTimeout = 1500
            // The probe asks only for MediaServer:1 devices, and MX 2 lets them delay their answer
            // up to 2 seconds. Sending it twice gives a second chance if one datagram is lost.
            val probe = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: urn:schemas-upnp-org:device:MediaServer:1\r\n\r\n"
                .toByteArray(Charsets.UTF_8)
            // The SSDP group, unless the "ssdp.address" property (host:port) points the search elsewhere.
            val to = System.getProperty("ssdp.address") ?: "239.255.255.250:1900"
            repeat(2) {
                socket.send(DatagramPacket(probe, probe.size, InetAddress.getByName(to.substringBeforeLast(':')), to.substringAfterLast(':').toInt()))
            }
            val buf = ByteArray(4096)
            // Replies are read for 4 s in total. Each receive waits at most 1.5 s and a timeout
            // just loops back to check the deadline, so the loop can run up to about 5.5 s.
            val until = System.currentTimeMillis() + 4000
            while (System.currentTimeMillis() < until) {
                try {
                    // buf is reused: each reply is decoded before the next receive overwrites it,
                    // and longer than 4096 bytes is cut. The LOCATION header is matched
                    // case-insensitively at any line start, up to the first whitespace.
                    val packet = DatagramPacket(buf, 4096)
                    socket.receive(packet)
                    val reply = String(packet.data, 0, packet.length, Charsets.UTF_8)
                    Regex("(?im)^location:\\s*(\\S+)").find(reply)?.groupValues?.get(1)
                        ?.let { locations.add(it) }
                } catch (_: SocketTimeoutException) {}
            }
        }
    } catch (e: Throwable) {
        Log.i("BooKooSrc", "ssdp: $e")
    } finally {
        try { lock?.release() } catch (_: Throwable) {}
    }
    val found = mutableListOf<Pair<String, String>>()
    for (loc in locations) {
        // Each description gets a 5 s timeout. A failure, a non-ok answer, or no ContentDirectory
        // service with a controlURL gives null, and the device is skipped.
        val entry = try {
            val r = UserSources.req("GET", loc, null, null, 5000)
            val xml = r.body
            if (r.ok) {
                // friendlyName is passed through UserSources.xml, and a missing one becomes "Media
                // server". The label is later cut to 40 characters.
                val name = Regex("<friendlyName>([^<]*)</friendlyName>").find(xml)?.groupValues?.get(1)
                    ?.let { UserSources.xml(it) } ?: "Media server"
                // DOT_MATCHES_ALL lets a service block span lines. The lazy .*? stops at the first
                // closing tag, so each service is read on its own and only the first naming
                // ContentDirectory is used.
                val service = Regex("<service>(.*?)</service>", RegexOption.DOT_MATCHES_ALL).findAll(xml)
                    .map { it.groupValues[1] }.firstOrNull { it.contains("ContentDirectory") }
                val control = service?.let {
                    Regex("<controlURL>([^<]*)</controlURL>").find(it)?.groupValues?.get(1)
                }
                if (control != null) {
                    val base = Regex("<URLBase>([^<]*)</URLBase>").find(xml)?.groupValues?.get(1)
                        ?.takeIf { it.isNotBlank() } ?: loc
                    name.take(40) to URL(URL(base), control).toString()
                } else null
            } else null
        } catch (_: Throwable) { null }
        if (entry != null) found.add(entry)
    }
    // Devices with the same control URL keep only the first, and the first 5 left replace us_dlna.
    // When none are found, the stored list is left as it was.
    val unique = found.distinctBy { it.second }
    var msg = if (unique.isEmpty()) {
        "No home media servers answered on this network. Check the server is running and on the same Wi-Fi."
    } else {
        UserSources.savePairs(context, "us_dlna", unique.take(5))
        null
    }
    // After a save, us_dlna is read back, and an empty list still reports that no servers were
    // found.
    if (msg == null) {
        msg = if (UserSources.pairs(context, "us_dlna").isEmpty())
            "No media servers were found on this Wi-Fi" else null
    }
    return msg
}

fun Plugins.checkLocalFiles(context: Context, v: Map<String, String>): String? =
    if (UserSources.locals(context).isEmpty()) "No files were picked" else null

fun Plugins.smbLogin(context: Context, v: Map<String, String>): String? {
    val addr = v["addr"].orEmpty()
    val user = v["user"].orEmpty()
    val pass = v["pass"].orEmpty()
    return try {
        if (addr.isBlank()) "Enter the shared folder, for example \\\\MYPC\\Videos"
        else {
            val path = addr.trim().replace('\\', '/').removePrefix("smb:").trimStart('/').trimEnd('/')
            // us_smb_files is removed in the same edit, so no file list from an earlier folder
            // stays next to the new settings.
            context.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).edit()
                .putString("us_smb", JSONObject().put("url", "smb://$path/")
                    .put("user", user.trim()).put("pass", pass).toString())
                .remove("us_smb_files").apply()
            // smbScan's result is a count. Zero makes smbSignOut run before the message, and so
            // does any exception, whose message is shown cut to 120 characters.
            if (UserSources.smbScan(context) == 0) {
                UserSources.smbSignOut(context)
                "No videos of 1 minute or longer were found in that folder"
            } else null
        }
    } catch (e: Throwable) {
        Log.w("BooKooSrc", "smb: $e")
        UserSources.smbSignOut(context)
        "Couldn't open that shared folder: " + (e.message ?: "check the address, name and password").take(120)
    }
}

fun Plugins.checkPlex(context: Context, v: Map<String, String>): String? =
    if (UserSources.plexName(context).isEmpty())
        "Plex isn't linked. Press Get code and enter it at plex.tv/link." else null

/** The save functions of the plug-in catalogue, in the (context, form, force) shape its entries take. */
internal object PluginActivators {
    /**
     * Each adapter passes the context and form values to one Plugins function and returns its
     * message unchanged.
     */
    fun m3uPlaylist(c: Context, v: Map<String, String>, force: Boolean) = Plugins.savePlaylist(c, v)
    fun xtream(c: Context, v: Map<String, String>, force: Boolean) = Plugins.xtreamLogin(c, v)
    fun emby(c: Context, v: Map<String, String>, force: Boolean) = Plugins.embyLogin(c, v)
    fun plex(c: Context, v: Map<String, String>, force: Boolean) = Plugins.checkPlex(c, v)
    fun jellyfin(c: Context, v: Map<String, String>, force: Boolean) = Plugins.jellyfinLogin(c, v)
    fun kodiAddon(c: Context, v: Map<String, String>, force: Boolean) = Plugins.kodiLogin(c, v)
    fun hdhrAddon(c: Context, v: Map<String, String>, force: Boolean) = Plugins.tunerLogin(c, v)
    fun dvrAddon(c: Context, v: Map<String, String>, force: Boolean) = Plugins.saveBoxSource(c, v)
    fun yt(c: Context, v: Map<String, String>, force: Boolean) = Plugins.saveYoutubeChannel(c, v)
    fun twitchPlugin(c: Context, v: Map<String, String>, force: Boolean) = Plugins.checkTwitch(c, v)
    fun upnpAddon(c: Context, v: Map<String, String>, force: Boolean) = Plugins.findMediaServers(c, v)
    fun mediaDirs(c: Context, v: Map<String, String>, force: Boolean) = Plugins.checkLocalFiles(c, v)
    fun networkAddon(c: Context, v: Map<String, String>, force: Boolean) = Plugins.smbLogin(c, v)
    fun audiobookshelf(c: Context, v: Map<String, String>, force: Boolean) = Plugins.audiobookshelfLogin(c, v)
    fun navidrome(c: Context, v: Map<String, String>, force: Boolean) = Plugins.subsonicLogin(c, v)
}

/** The counts ([Plugins.Plugin.n]) of the plug-ins whose settings live in one place each. */
internal object PluginCounts {
    /**
     * Plug-ins with one stored value are counted with Plugins.countIfSet of that value.
     * List-backed ones give the size of their stored list.
     */
    private fun sp(c: Context) = c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
    fun m3uPlaylist(c: Context) = Plugins.countIfSet(sp(c).getString("pro_pl_url", ""))
    fun kodiAddon(c: Context) = Plugins.countIfSet(UserSources.obj(c, "us_kodi")?.optString("base"))
    fun hdhrAddon(c: Context) = Plugins.countIfSet(UserSources.tunerName(c))
    /**
     * The DVR count adds the entries in us_dvr to countIfSet of the two single-box settings that
     * saveBoxSource writes for kinds 3 and 4 (us_tablo and the host in us_npvr).
     */
    fun dvrAddon(c: Context) = UserSources.pairs(c, "us_dvr").size + Plugins.countIfSet(sp(c).getString("us_tablo", "")) +
        Plugins.countIfSet(UserSources.obj(c, "us_npvr")?.optString("host"))
    fun channelServers(c: Context) = UserSources.pairs(c, "us_chsrv").size
    fun cameras(c: Context) = UserSources.pairs(c, "us_cam").size
    fun playlistOrFallback(c: Context) = UserSources.ytAll(c).size
    fun twitchPlugin(c: Context) = Plugins.countIfSet(UserSources.twitchName(c))
    fun owncast(c: Context) = UserSources.pairs(c, "us_own").size
    fun radio(c: Context) = UserSources.pairs(c, "us_radio").size
    fun upnpAddon(c: Context) = UserSources.pairs(c, "us_dlna").size
    fun mediaDirs(c: Context) = UserSources.locals(c).size
    fun networkAddon(c: Context) = UserSources.smbFiles(c).size
}
