package com.renlator.player

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL

/** The catalogue of sources the user can turn on, and which of them are selected. */
object Plugins {
    /** One input on a plug-in's form. [choices] gives a fixed list to pick from. */
    data class Field(
        val id: String,
        val label: String,
        val secret: Boolean = false,
        val optional: Boolean = false,
        val choices: List<String>? = null
    )

    /**
     * [key] is what the saved selection stores and what [get] looks up, so it has to be unique and
     * must not contain a comma.
     */
    data class Plugin(
        val key: String,
        val name: String,           // row title
        val linked: Boolean,
        val selectable: Boolean,
        val enabledByDefault: Boolean,
        val summary: String,
        val help: String,
        /** The input fields this plug-in needs. Drives its activation form. */
        val fields: List<Field>,
        /** How the form is laid out: "fields", "file", "files", "find", "plex" or "twitch". */
        val layout: String,
        /** A count for this device; plug-ins above zero are selected until the user picks a set. */
        val n: (Context) -> Int,
        val activate: (Context, Map<String, String>, Boolean) -> String?
    )

    /**
     * With no saved selection, [selected] returns keys in this order. Keys must be unique: [get]
     * returns the first match, and the saved selection holds only keys.
     */
    val all: List<Plugin> = listOf(

        // --- the easiest route people use: a playlist -----------------------
        Plugin(
            key = "pl",
            name = "Playlist (M3U)",
            linked = true, selectable = true, enabledByDefault = true,
            summary = "Live channels or a list of movies, shows or music files. Need: an .m3u link or file. Install: tick, paste the link or pick the file.",
            help = "Your provider or your own playlist gives you a link ending in .m3u or .m3u8 (or a file). Paste the link below, or press Choose file to pick the file from this device. Live channels go in the guide; movies, episodes and music files in it work too.",
            fields = listOf(Field("link", "Playlist link (https://…m3u)", optional = true)),
            layout = "file",
            n = ActivationPool::m3uPlaylist, activate = PluginsAll2::m3uPlaylist),

        // --- Xtream providers ----------------------------------------------
        Plugin(
            key = "xt",
            name = "Xtream codes",
            linked = false, selectable = true, enabledByDefault = true,
            summary = "Need: server address, username and password from your provider. Install: tick and type them in.",
            help = "Your IPTV provider sends you three things: a server address (like http://example.com:8080), a username and a password. Type them exactly as sent. Live TV goes in the guide; their movies and series come in too.",
            fields = listOf(Field("url", "Server address (http://host:port)"),
                            Field("user", "Username"), Field("pass", "Password", true)),
            layout = "fields",
            n = PluginsAll3::xtream, activate = PluginsAll2::xtream),

        // --- home media servers --------------------------------------------
        Plugin(
            key = "emby",
            name = "Emby",
            linked = false, selectable = true, enabledByDefault = true,
            summary = "Need: an Emby Connect account or a server address. Install: tick and sign in.",
            help = "Use your Emby Connect email (or username) and password, the same as the Emby app. If you'd rather sign in straight to a server, also fill in its address, like http://192.168.1.20:8096. Your libraries become channels and on-demand shows.",
            fields = listOf(Field("addr", "Server address (optional)", optional = true),
                            Field("user", "Emby Connect email or username"), Field("pass", "Password", true)),
            layout = "fields",
            n = PluginsAll3::emby, activate = PluginsAll2::emby),
        Plugin(
            key = "plex",
            name = "Plex",
            linked = false, selectable = true, enabledByDefault = true,
            summary = "Need: a Plex account with a server. Install: tick, then enter the code at plex.tv/link.",
            help = "Press Get code. On any phone or computer go to plex.tv/link, sign in to Plex and type the code shown here. This card turns green when Plex accepts it. You need a Plex Media Server running somewhere.",
            fields = emptyList(), layout = "plex",
            n = PluginsAll3::plex, activate = PluginsAll2::plex),
        Plugin(
            key = "jelly",
            name = "Jellyfin",
            linked = false, selectable = true, enabledByDefault = true,
            summary = "Need: your Jellyfin server address and login. Install: tick and sign in.",
            help = "Type your Jellyfin server's address (usually http://your-pc:8096) and the username and password you use in Jellyfin.",
            fields = listOf(Field("addr", "Server address (http://host:8096)"),
                            Field("user", "Username"), Field("pass", "Password", true)),
            layout = "fields",
            n = PluginsAll3::jellyfin, activate = PluginsAll2::jellyfin),

        // --- TV / recorder boxes -------------------------------------------
        Plugin(
            key = "kodi",
            name = "Kodi",
            linked = false, selectable = false, enabledByDefault = true,
            summary = "Need: Kodi with remote control via HTTP on. Install: tick and enter the box's address.",
            help = "In Kodi go to Settings › Services › Control and turn on Allow remote control via HTTP. Note the port (usually 8080). Type the Kodi box's address here, like 192.168.1.50:8080, plus the username and password if you set one.",
            fields = listOf(Field("host", "Kodi address (192.168.1.50:8080)"),
                            Field("user", "Username (if set)", optional = true),
                            Field("pass", "Password (if set)", true, optional = true)),
            layout = "fields",
            n = ActivationPool::kodiAddon, activate = PluginsAll2::kodiAddon),
        Plugin(
            key = "tuner",
            name = "HDHomeRun antenna",
            linked = false, selectable = true, enabledByDefault = false,
            summary = "Need: an HDHomeRun tuner on your Wi-Fi. Install: tick; it finds the tuner by itself.",
            help = "Plug your HDHomeRun into your router and connect an antenna. Leave the address empty and it's found automatically, or type its address if it isn't.",
            fields = listOf(Field("addr", "Tuner address (optional)", optional = true)),
            layout = "fields",
            n = ActivationPool::hdhrAddon, activate = PluginsAll2::hdhrAddon),
        Plugin(
            key = "dvr",
            name = "DVR box",
            linked = false, selectable = true, enabledByDefault = true,
            summary = "Channels DVR, TVHeadend, Tablo or NextPVR. Need: the box's address. Install: tick, pick your box, type its address.",
            help = "Pick which box you have, then type its address on your network (like 192.168.1.50). For 'Other box' paste its playlist link. Tablo can be left empty to find it. NextPVR needs its PIN (0000 unless you changed it).",
            fields = listOf(
                Field("kind", "Box type", choices = listOf("Channels DVR", "TVHeadend", "Other box (playlist link)", "Tablo", "NextPVR")),
                Field("addr", "Box address (192.168.1.50)", optional = true),
                Field("pin", "NextPVR PIN (0000)", optional = true)),
            layout = "fields",
            n = ActivationPool::dvrAddon, activate = PluginsAll2::dvrAddon),

        // --- channel / stream servers --------------------------------------
        pair("chsrv", "Channel servers", true, false,
            "ErsatzTV, Tunarr or dizqueTV. Need: the server address. Install: tick and paste it.",
            "If you run ErsatzTV, Tunarr or dizqueTV on your PC, type its address: ErsatzTV is usually http://your-pc:8409, Tunarr and dizqueTV http://your-pc:8000.",
            "Server address (http://192.168.1.20:8409)", ActivationPool::channelServers, PluginsAll18::chsrv),
        pair("cam", "Cameras and live streams", true, false,
            "Need: an .m3u8 or rtsp:// stream link. Install: tick, name it, paste the link.",
            "Paste the stream link of a camera or live stream. Security cameras usually give an rtsp:// link in their app or settings; web streams end in .m3u8.",
            "Stream link (https://…m3u8 or rtsp://…)", ActivationPool::cameras, PluginsAll18::cam),

        Plugin(
            key = "yt",
            name = "YouTube",
            linked = false, selectable = true, enabledByDefault = true,
            summary = "Need: a playlist link or a channel link with UC… in it. Install: tick, name it, paste the link.",
            help = "Open the YouTube playlist or channel in a browser and copy the address. Playlist links (…list=PL…) and channel links with the ID (youtube.com/channel/UC…) work; @name links don't.",
            // the usual name + link form, with the link box labelled for YouTube
            fields = listOf(Field("name", "Name to show in the guide"), Field("link", "Link"))
                .map { if (it.id == "link") Field("link", "YouTube playlist or channel link") else it },
            layout = "fields",
            n = ActivationPool::playlistOrFallback, activate = PluginsAll2::yt),
        Plugin(
            key = "twitch",
            name = "Twitch",
            linked = false, selectable = true, enabledByDefault = false,
            summary = "Need: a Twitch account and a free Client ID from dev.twitch.tv. Install: tick, paste the ID, enter the code.",
            help = "Go to dev.twitch.tv/console, choose Register Your Application, set Client Type to Public, and copy its Client ID into the box. Press Get code, then go to twitch.tv/activate and type the code. Channels you follow show while they're live.",
            fields = listOf(Field("cid", "Your Twitch Client ID")),
            layout = "twitch",
            n = ActivationPool::twitchPlugin, activate = PluginsAll2::twitchPlugin),
        pair("own", "Owncast", true, false,
            "Need: an Owncast stream's address. Install: tick and paste it.",
            "Paste the web address of an Owncast stream site (https://…).", "Owncast address (https://…)", ActivationPool::owncast, PluginsAll18::own),
        pair("radio", "Radio stations", true, false,
            "Need: a station's stream link. Install: tick, name it, paste the link.",
            "Find the station's direct stream link (often ends in .mp3, .aac or .m3u; sites like radio-browser.info list them) and paste it.",
            "Station stream link", ActivationPool::radio, PluginsAll18::radio),
        Plugin(
            key = "dlna",
            name = "DLNA media servers",
            linked = false, selectable = false, enabledByDefault = true,
            summary = "MythTV, Serviio, Gerbera, NAS boxes. Need: the server on your Wi-Fi. Install: tick; it finds them.",
            help = "Turn on media sharing (DLNA / UPnP) in your media server, NAS or Windows. Nothing to type: when you load, every server on this Wi-Fi is found and each video folder becomes a channel.",
            fields = emptyList(), layout = "find", // it discovers everything itself

            n = ActivationPool::upnpAddon, activate = PluginsAll2::upnpAddon),
        Plugin(
            key = "local",
            name = "Local files and USB",
            linked = false, selectable = false, enabledByDefault = true,
            summary = "Need: videos on this device or a USB stick. Install: tick and pick files or a folder.",
            help = "Plug in the USB stick if you're using one, then press Choose files or Choose folder and pick your videos. MP4 files work best.",
            fields = emptyList(), layout = "files",

            n = ActivationPool::mediaDirs, activate = PluginsAll2::mediaDirs),
        Plugin(
            key = "smb",
            name = "Network share",
            linked = false, selectable = false, enabledByDefault = true,
            summary = "Need: a shared folder on your PC or NAS. Install: tick and type \\\\PC\\Folder.",
            help = "On your PC right-click the video folder › Properties › Sharing › Share. Type it here as \\\\PCNAME\\FolderName. Leave the username and password empty if it's shared with everyone.",
            fields = listOf(Field("addr", "Shared folder (\\\\MYPC\\Videos)"),
                            Field("user", "Username (optional)", optional = true),
                            Field("pass", "Password (optional)", true, optional = true)),
            layout = "fields",
            n = ActivationPool::networkAddon, activate = PluginsAll2::networkAddon),
        pair("link", "Cloud and video links", false, true,
            "Dropbox, Google Drive or direct links. Need: a share link. Install: tick and paste it.",
            "In Dropbox or Google Drive choose Share › Copy link on a video (set to 'anyone with the link'), or paste any direct link to a video file.",
            "Share link or direct video link", PluginsAll3::cloudDirect, PluginsAll18::link),
        pair("ia", "Internet Archive", false, true,
            "Need: an archive.org collection link. Install: tick and paste it.",
            "Find a collection on archive.org (old TV, films, cartoons…) and paste its address, like archive.org/details/classic_tv.",
            "archive.org collection link", PluginsAll3::internetArchive, PluginsAll18::ia),
        pair("site", "Vimeo, Dailymotion, Rumble", false, true,
            "Need: a video or playlist link. Install: tick and paste it.",
            "Copy the address of a video, channel or playlist on Vimeo, Dailymotion or Rumble and paste it.",
            "Video or playlist link", PluginsAll3::sites, PluginsAll18::site),
        pair("peer", "PeerTube", false, true,
            "Need: a PeerTube channel or site link. Install: tick and paste it.",
            "Copy the address of a PeerTube channel, account or whole site and paste it.", "PeerTube link", PluginsAll3::peertube, PluginsAll18::peer),
        pair("ody", "Odysee", false, true,
            "Need: an odysee.com/@Name link. Install: tick and paste it.",
            "Open the channel on odysee.com and copy its address (odysee.com/@Name).", "Odysee channel link", PluginsAll3::odysee, PluginsAll18::ody),
        pair("pod", "Podcasts and audiobooks", false, true,
            "Podcast, LibriVox or Castopod feeds. Need: the RSS link. Install: tick and paste it.",
            "Copy the show's RSS feed link (podcast sites show it as RSS; a LibriVox book page has an RSS link). Video podcasts play as video.",
            "Feed (RSS) link", PluginsAll3::podcasts, PluginsAll18::pod),
        Plugin(
            key = "abs",
            name = "Audiobookshelf",
            linked = false, selectable = false, enabledByDefault = true,
            summary = "Need: your Audiobookshelf server address and login. Install: tick and sign in.",
            help = "Type your Audiobookshelf server's address (usually http://your-pc:13378) and your username and password.",
            fields = listOf(Field("addr", "Server address (http://host:13378)"),
                            Field("user", "Username"), Field("pass", "Password", true)),
            layout = "fields",
            n = PluginsAll3::audiobookshelf, activate = PluginsAll2::audiobookshelf),
        Plugin(
            key = "navi",
            name = "Navidrome",
            linked = false, selectable = false, enabledByDefault = true,
            summary = "Need: your Navidrome server address and login. Install: tick and sign in.",
            help = "Type your Navidrome server's address (usually http://your-pc:4533) and your username and password.",
            fields = listOf(Field("addr", "Server address (http://host:4533)"),
                            Field("user", "Username"), Field("pass", "Password", true)),
            layout = "fields",
            n = PluginsAll3::navidrome, activate = PluginsAll2::navidrome),
        pair("funk", "Funkwhale", false, true,
            "Need: a Funkwhale site address. Install: tick and paste it.",
            "Paste the address of a Funkwhale music site (https://…).", "Funkwhale site address", PluginsAll3::funkwhale, PluginsAll18::funk),
        pair("mix", "Mixcloud", false, true,
            "Need: a mixcloud.com/Name link. Install: tick and paste it.",
            "Open the DJ or station on mixcloud.com and copy its address (mixcloud.com/Name).", "Mixcloud link", PluginsAll3::mixcloud, PluginsAll18::mix),
    )

    /**
     * Null for a key that matches no entry, which includes any saved key that isn't in [all].
     */
    fun get(key: String): Plugin? = all.firstOrNull { it.key == key }

    /** Two-field plug-in: a friendly channel/playlist name, then ONE link the
     *  user pastes. */
    private fun pair(
        key: String, name: String, selectable: Boolean, byDefault: Boolean,
        summary: String,
        helpText: String, linkLabel: String,
        n: (Context) -> Int,
        load: (Context, Map<String, String>, Boolean) -> String?
    ) = Plugin(
        key = key, name = name,
        linked = false, selectable = selectable, enabledByDefault = byDefault,
        summary = summary, help = helpText,
        fields = listOf(
            Field("name", "Name to show in the guide"),
            Field("link", linkLabel),
        ),
        layout = "fields",
        n = n, activate = { c, settings, force -> load(c, settings, force) }
    )

    /** Tries a link and returns an error string if it can't be reached, answers
     *  with an error, or (when [mustContain] is given) doesn't contain that text
     *  in its first 256 KB. Null means it answered; anything that isn't an http
     *  link also gives null. */
    fun reach(url: String, mustContain: String?): String? {
        // Pasted links often carry spaces or a newline at either end; trimming keeps these from
        // failing the scheme check or the URL parse.
        val t = url.trim()
        if (!t.startsWith("http")) return null          // not a fetchable URL
        // Every failure below (a malformed URL, a refused connection, a timeout or a failed read)
        // lands in the one catch and gives the same "Couldn't reach" message.
        return try {
            val c = URL(t).openConnection() as HttpURLConnection
            // Connect and read each get 8 seconds. The read timeout applies to each read, so a
            // slow body can take longer in total. HttpURLConnection doesn't follow a redirect that
            // switches between http and https; that 3xx reply is then judged by its own code.
            c.connectTimeout = 8000; c.readTimeout = 8000; c.instanceFollowRedirects = true
            c.setRequestProperty("User-Agent", "Mozilla/5.0 BKTV")
            // Reading the code sends the request, so connection failures throw here.
            val code = c.responseCode
            // Only 400 and above counts as a failure; 1xx to 3xx replies pass.
            if (code >= 400) return "That link answered with error $code"
            if (mustContain != null) {
                // use closes the stream even when a read throws.
                val body = c.inputStream.use { ins ->
                    val buf = ByteArray(262144); var off = 0
                    // One read can return fewer bytes than asked for, so this loops until end of
                    // stream (-1) or a full buffer. A longer body is cut at 262144 bytes and the
                    // rest is never read or searched.
                    while (off < buf.size) { val r = ins.read(buf, off, buf.size - off); if (r < 0) break; off += r }
                    // Only the off bytes actually read are decoded, so the unfilled zeros at the
                    // end of the buffer never reach the text. Decoding uses the platform default
                    // charset.
                    String(buf, 0, off)
                }
                // Case is ignored, so a marker such as "#EXTM3U" also matches "#extm3u" in the
                // body.
                if (!body.contains(mustContain, ignoreCase = true))
                    return "That link isn't a playlist (no channels or videos found in it)"
            }
            // Reached only after a reply below 400 whose body, when checked, held the required
            // text.
            c.disconnect()
            null
        } catch (_: Throwable) {
            "Couldn't reach that link"
        }
    }

    /** Which plug-ins are switched on. A set the user made wins; with none
     *  made yet, it's whichever report more than zero from [Plugin.n]. */
    fun selected(c: Context): ArrayList<String> {
        // Null here means no set has ever been saved. The default set is worked out again on every
        // call and is never stored. A plug-in whose [Plugin.n] throws counts as off, and the
        // others are still checked.
        val s = c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).getString("bkx_sel", null)
            ?: return all.filter { runCatching { it.n(c) > 0 }.getOrDefault(false) }
                .mapTo(ArrayList()) { it.key }
        // An empty saved string splits to one blank entry, which is dropped, so a user who cleared
        // every tick gets an empty list and not the defaults; only a missing value falls back.
        // Saved keys aren't checked against [all], so callers can receive keys that [get] can't
        // find.
        return s.split(',').filterTo(ArrayList()) { it.isNotBlank() }
    }
    /**
     * Keys must not contain a comma: they are stored comma-joined and split on ',' when read, so a
     * key "a,b" would come back as two keys "a" and "b".
     */
    fun setSelected(c: Context, keys: List<String>) {
        // distinct keeps the first of each duplicate in its place, so ["xt", "pl", "xt"] saves
        // "xt,pl". Saving an empty list stores "", which [selected] reads as an empty selection
        // rather than falling back to the defaults. apply writes to disk in the background, but
        // the in-memory value changes at once, so an immediate [selected] sees it.
        c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
            .edit().putString("bkx_sel", keys.distinct().joinToString(",")).apply()
    }
}
