/*
 * Defines the catalog of source types the user can add. Each Plugin pairs display text and form
 * fields with a store key (kind) and an apply function. That function checks the submitted form
 * values and saves them through UserSources. Form values arrive as a map keyed by Field.id, and
 * withLabel pulls out the "label" and "url" entries so most apply functions take (label, context,
 * link). apply returns a user-facing message when input is rejected or a limit is reached, and
 * null once the entry is saved. Several entries rewrite links before saving, for example share
 * links into direct downloads or page links into player embed URLs. openItems picks out the
 * entries that take no form input.
 */
package com.renlator.player

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL

// Source plugins: each entry carries a friendly name, a setup guide, and an apply()
// that saves it into the app's source store.
object Plugins {

    /**
     * One input on a plugin's form. id is the key its value has in the map given to apply, and
     * withLabel reads only the ids "label" and "url". Of optional, pass and options, only optional
     * is set by the entries here, on the label input of the M3U and Internet Archive entries.
     * [choices] gives a fixed list to pick from.
     */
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
        val activate: (Context, Map<String, String>, Boolean) -> String?,
        // The first catalogue's own fields (see the second constructor).
        val free: Boolean = true,
        // The second catalogue marks channel plug-ins as selectable and VOD ones as enabledByDefault.
        val ch: Boolean = selectable,
        val vod: Boolean = enabledByDefault,
        val store: String = "",
        val clean: (String) -> String? = { it },
    ) {
        /**
         * An entry of the first catalogue ([all]), which shows the plain form and counts the links
         * saved under its store key.
         *
         * Every apply here passes kind as the store key to UserSources, such as "us_cam" or "jf". n
         * maps one raw input string to a cleaned or rewritten one; it is typed to allow null, but no
         * entry here returns null. Entries with an empty fields list ignore the map given to apply. A
         * non-null apply result is the message explaining why nothing was saved.
         */
        constructor(
            key: String,
            name: String,
            free: Boolean,
            ch: Boolean,
            vod: Boolean,
            short: String,
            how: String,
            fields: List<Field>,
            kind: String,
            n: (String) -> String?,
            apply: (Context, Map<String, String>) -> String?,   // returns null on success
        ) : this(key, name, false, true, true, short, how, fields, "fields",
            { c -> UserSources.pairs(c, kind).size }, { c, v, _ -> apply(c, v) }, free, ch, vod, kind, n)

        /** The form layout, under the name the setup screens read. */
        val kind: String get() = layout
        val short: String get() = summary
        val short_: String get() = summary
        val how: String get() = help
        val id: String get() = key
        /** Saves the form without forcing. */
        val apply: (Context, Map<String, String>) -> String? get() = { c, v -> activate(c, v, false) }
    }


    /**
     * Trims surrounding whitespace, then strips any run of trailing dots, commas and spaces. For
     * example, "  site.com/a ., " becomes "site.com/a.": trim leaves "site.com/a .,", and trimEnd
     * removes the final " ., " run. An empty input stays empty.
     */
    private fun clean(s: String) = s.trim().trimEnd('.', ',', ' ')

    // Feeds the "label" and "url" form values to a (label, context, link) adder.
    private fun withLabel(add: (String, Context, String) -> String?): (Context, Map<String, String>) -> String? =
        { c, values -> add(values["label"].orEmpty(), c, values["url"].orEmpty()) }

    val all: List<Plugin> = listOf(
        Plugin("tvmate", "My M3U lists", true, true, false,
            "Add links to playlist (.m3u) files you own — each becomes a channel you watch.",
            "Add a playlist link, then save. You can add up to 10 lists.",
            listOf(Field("label", "Name this list (optional)", optional = true), Field("url", "M3U playlist link")),
            "us_chsrv",
            n = { var u = clean(it); if (!u.endsWith(".m3u") && !u.endsWith(".m3u8")) u = clean(u.substringBefore("?")) + "?output=m3u"; u },
            // The name is optional: a list without one is named by its link.
            withLabel { label, c, u -> UserSources.addPair(c, "us_chsrv", label.ifBlank { u }, u, 10) }),

        Plugin("kiosk", "Weather & camera pages", true, true, false,
            "Add a link to a page that shows a weather chart or a live camera, and watch it here.",
            "Open the page in your browser — like weather.gov or a live cam. Copy its link. Name it, paste it, save.",
            listOf(Field("label", "Name of this page"), Field("url", "Page link")),
            "us_cam",
            n = { clean(it) },
            withLabel { label, c, u ->
                val url = u.trim().trimEnd('.', ',', ' ')
                if (!url.startsWith("http") && !url.startsWith("rtsp://")) "Enter a stream link that starts with http://, https:// or rtsp://"
                else if (label.isBlank()) "Give it a name"
                else {
                    // An earlier entry with the same link is replaced.
                    val kept = UserSources.pairs(c, "us_cam").filter { it.second != url }
                    // kept has already dropped any entry with the same link, so re-adding a saved
                    // link at the limit still succeeds: with 40 saved and one matching, kept has
                    // 39. The new pair goes at the end, with its label trimmed and cut to 40
                    // characters.
                    if (kept.size >= 40) "You can add up to 40"
                    else { UserSources.savePairs(c, "us_cam", kept + Pair(label.trim().take(40), url)); null }
                }
            }),

        Plugin("own", "Your own videos", true, true, false,
            "Add direct video or audio file links (.mp4, .mkv, .m3u8, .mp3, … or a Dropbox / Drive / archive link). Each becomes a card you can watch or play.",
            "Paste a link to one of your own files — for example a Dropbox link set to anyone-with-link, or any direct media URL. Name it and save.",
            listOf(Field("label", "Name this (e.g. Sunday Night Music)"), Field("url", "Link (.mp4 / .mp3 / .m3u8 / http…, or a Dropbox / Drive / archive link)")),
            "us_own",
            n = { clean(it) },
            withLabel { label, c, u -> UserSources.addPair(c, "us_own", label, u, 20) }),

        Plugin("radio", "Radio streams", true, true, false,
            "Add internet-radio stream links (Icecast / Shoutcast .aac .mp3 .m3u8). Each shows on the radio screen.",
            "Paste a station's stream link, name it, and save. You can add up to 40.",
            listOf(Field("label", "Name this station (e.g. Radio Z)"), Field("url", "Stream link (http:// or rtsp://)")),
            "us_radio",
            n = { clean(it) },
            withLabel { label, c, u -> UserSources.addPair(c, "us_radio", label, u, 40) }),

        Plugin("driveshare", "Google Drive videos", true, true, false,
            "Add videos stored in your Google Drive — anyone with the link can watch.",
            "Open the video in Drive → Share → set to \"Anyone with the link\" → copy the link → paste it here. Up to 100 videos.",
            listOf(Field("label", "Name this video"), Field("url", "Google Drive share link")),
            "us_link",
            n = { var u = clean(it)
                if (u.contains("dropbox.com")) { u = u.replace("dl=0", "dl=1"); if (!u.contains("dl=1")) u += (if (u.contains("?")) "&" else "?") + "dl=1" }
                val m = Regex("drive\\.google\\.com/file/d/([^/?]+)").find(u)
                if (m != null) "https://drive.google.com/uc?export=download&id=" + m.groupValues[1] else u },
            withLabel { label, c, raw ->
                var u = raw.trim().trimEnd('.', ',', ' ')
                // Dropbox share links become direct downloads.
                if (u.contains("dropbox.com")) { u = u.replace("dl=0", "dl=1"); if (!u.contains("dl=1")) u += (if (u.contains("?")) "&" else "?") + "dl=1" }
                // The Dropbox step has already run: dl=0 becomes dl=1, or dl=1 is appended after ?
                // or &, depending on whether a query exists. A Drive file link is then reduced to
                // its id, which stops at the next / or ?. For example,
                // "drive.google.com/file/d/AbC12/view?usp=sharing" captures "AbC12".
                val m = Regex("drive\\.google\\.com/file/d/([^/?]+)").find(u)
                // The saved link is the direct-download URL built from that id, or, for any other
                // link, the link as rewritten so far. This is the same rewrite n performs.
                UserSources.addPair(c, "us_link", label, if (m != null) "https://drive.google.com/uc?export=download&id=" + m.groupValues[1] else u, 100)
            }),

        // Internet Archive collections
        Plugin("ia", "Internet Archive (free)", true, true, true,
            "Free, legal, full-length movies, documentaries, shows and concerts — add any public collection.",
            "Browse archive.org to a collection you like, copy the collection link (e.g. archive.org/details/feature_films), and paste it here.",
            listOf(Field("label", "Name it (e.g. Feature films)", optional = true), Field("url", "Collection link (archive.org/details/…)")),
            "us_ia",
            n = { clean(it) },
            withLabel { label, c, url ->
                // Accept a full archive.org/details/<ID> link, or a bare identifier.
                val id = Regex("archive\\.org/(?:details|download|embed)/([\\w.\\-]{3,120})").find(url)?.groupValues?.get(1)
                    ?: url.trim().takeIf { it.matches(Regex("[\\w.\\-]{3,120}")) }
                // id comes from a details, download or embed path and takes 3 to 120 word
                // characters, dots or hyphens, stopping at anything else such as ? or /. Failing
                // that, the whole trimmed input must itself be such an identifier. For example,
                // "archive.org/details/feature_films?tab=about" yields "feature_films". Only the
                // id is saved, not the link.
                if (id == null) "Paste an archive.org collection link (archive.org/details/…)"
                else {
                    // Duplicates are matched on the id, so the same collection pasted first as a
                    // details link and later as a download link replaces the earlier entry.
                    val kept = UserSources.pairs(c, "us_ia").filter { it.second != id }
                    // As in the camera entry, the limit of 10 is counted after that replacement.
                    // The new pair is appended with its label trimmed and cut to 40 characters; the
                    // label is optional, and the id names an entry without one.
                    if (kept.size >= 10) "You can add up to 10"
                    else { UserSources.savePairs(c, "us_ia", kept + Pair(label.trim().take(40).ifBlank { id }, id)); null }
                }
            }),

        // Embedded video sites
        Plugin("site", "Video playlists (Vimeo / Dailymotion / Rumble)", true, false, false,
            "Add a Vimeo or Dailymotion video/showcase, or a Rumble embed — it plays here as a channel.",
            "(Sample Show YouTube channel tip goes here.) Open a Vimeo \"showcase\" or Dailymotion playlist link and paste it — each of its videos becomes a channel. For Rumble, use the video's \"Embed\" link (from Share → Embed).",
            listOf(Field("label", "Name it (e.g. Nature Vimeo)"), Field("url", "Video / playlist / embed link")),
            "us_site",
            n = { it.trim() },
            withLabel { label, c, raw ->
                val u = raw.trim()
                // embed takes the player URL from the first pattern that matches. Every later
                // check runs only while embed is still null, so the order below decides which form
                // wins.
                var embed: String? = null
                // Vimeo showcase, then a single Vimeo video
                Regex("vimeo\\.com/showcase/(\\d+)").find(u)?.let { embed = "https://vimeo.com/showcase/" + it.groupValues[1] + "/embed?autoplay=1" }
                // A single Vimeo video needs at least five digits right after vimeo.com/ or
                // vimeo.com/video/. This means player.vimeo.com/video/76979871 also matches and is
                // rebuilt with the fixed player query string. Dailymotion ids must start with x,
                // and both Dailymotion patterns and the Rumble pattern ignore case.
                if (embed == null) Regex("vimeo\\.com/(?:video/)?(\\d{5,})").find(u)?.let { embed = "https://player.vimeo.com/video/" + it.groupValues[1] + "?autoplay=1&loop=1&title=0&byline=0&portrait=0" }
                // Dailymotion playlist
                if (embed == null) Regex("dailymotion\\.com/(?:embed/)?playlist/(x[a-z0-9]+)", RegexOption.IGNORE_CASE).find(u)?.let { embed = "https://www.dailymotion.com/embed/playlist/" + it.groupValues[1] + "?autoplay=1" }
                // Dailymotion single video
                if (embed == null) Regex("(?:dailymotion\\.com/(?:embed/)?video/|dai\\.ly/)(x[a-z0-9]+)", RegexOption.IGNORE_CASE).find(u)?.let { embed = "https://www.dailymotion.com/embed/video/" + it.groupValues[1] + "?autoplay=1" }
                // Rumble embed URL like rumble.com/embed/v74abc
                if (embed == null) Regex("rumble\\.com/embed/([a-z0-9]+)", RegexOption.IGNORE_CASE).find(u)?.let { embed = "https://rumble.com/embed/" + it.groupValues[1] + "/?autoplay=2" }
                // No pattern matched. A Rumble link gets its own hint, because only
                // rumble.com/embed/ links are accepted and a plain video page link falls through
                // to here.
                if (embed == null) {
                    if (u.contains("rumble", ignoreCase = true)) "For Rumble, use the video's Embed link (Share, then Embed): rumble.com/embed/…"
                    else "Paste a Vimeo, Dailymotion or Rumble video or playlist link"
                } else if (label.isBlank()) "Give it a name"
                else {
                    // Duplicates are matched on the built embed URL. For example,
                    // dailymotion.com/video/x8abc and dai.ly/x8abc produce the same URL and so
                    // count as one entry. The null case was handled by the first branch, so the !!
                    // below always holds.
                    val kept = UserSources.pairs(c, "us_site").filter { it.second != embed }
                    // The limit of 30 is counted after dropping the duplicate. The label is
                    // trimmed and cut to 40 characters before the pair is appended.
                    if (kept.size >= 30) "You can add up to 30"
                    else { UserSources.savePairs(c, "us_site", kept + Pair(label.trim().take(40), embed!!)); null }
                }
            }),

        Plugin("peer", "Watch together (scan-to-join)", true, true, false,
            "Scan-to-join a watch-together room — one person shares their screen, many watch live over the internet, pure peer-to-peer.",
            "Run the included tools/screenshare-source.html on the streaming PC, click Start Sharing to get a room code, then Watch on a second device on any network — scan the QR, tap, pick that code. No account anywhere.",
            listOf(Field("label", "Name it (e.g. Living-room PC)"), Field("url", "Room code like PEER-A23-XYZ-88")),
            "us_peer",
            n = { clean(it).trim { ch -> ch == '|' } },
            withLabel { label, c, code -> UserSources.addPair(c, "us_peer", label, code, 20) }),

        Plugin("pod", "Podcasts (Podcast Index)", true, true, false,
            "Search the open PodcastIndex catalog for a show, then add a subscription.",
            "Paste a show search term (e.g. \"This American Life\"). You can add up to 20 subscriptions.",
            listOf(Field("label", "Search for a show or band"), Field("url", "Search term")),
            "us_pod",
            n = { clean(it) },
            withLabel { label, c, q -> UserSources.addPair(c, "us_pod", label, q, 20) }),

        Plugin("ody", "Odysee", true, true, false,
            "Add an Odysee channel to watch its videos here. No account needed.",
            "Paste a channel link (e.g. odysee.com/@NASA) or a channel search term.",
            listOf(Field("label", "Channel name"), Field("url", "Link or search term")),
            "us_ody",
            n = { clean(it) },
            withLabel { label, c, q -> if (!Regex("@[^/?#]+").containsMatchIn(q)) "Paste an Odysee channel link (odysee.com/@Name…)"
                      else UserSources.addPair(c, "us_ody", label, q, 20) }),

        Plugin("funk", "Funk", true, true, false,
            "",
            "",
            listOf(Field("label", "Name"), Field("url", "Link")),
            "us_funk",
            n = { clean(it) },
            withLabel { label, c, u -> UserSources.addPair(c, "us_funk", label, u, 10) }),

        Plugin("mxc", "Mixcloud", true, true, false,
            "Add a Mixcloud DJ or show. No account needed.",
            "Paste a Mixcloud link like mixcloud.com/Name/.",
            listOf(Field("label", "Name"), Field("url", "Mixcloud link")),
            "us_mxc",
            n = { clean(it) },
            withLabel { label, c, u -> if (!Regex("mixcloud\\.com/[^/?#]+").containsMatchIn(u)) "Paste a Mixcloud link (mixcloud.com/Name)"
                      else UserSources.addPair(c, "us_mxc", label, u, 20) }),

        // Jellyfin server and AIOStreams
        Plugin("jellyfin", "Your Jellyfin server", true, true, false,
            "Browse and play from your own Jellyfin server.",
            "Connect to your Jellyfin server. Put the address in Settings (your server + token) — then add this card to show it on the channel strip.",
            emptyList(), "jf",
            n = { clean(it) },
            { c, _ -> if (!UserSources.canWatch) "Connect to your Jellyfin server in Settings first, then add this card"
                      else UserSources.addPair(c, "jf", "your Jellyfin server", "", 1) }),

        Plugin("aio", "AIOStreams (your Stremio add-on)", true, true, false,
            "Use your personal AIOStreams add-on URL for searchable real-debrid streams.",
            "In AIOStreams, copy your install (manifest) URL, then add this card to show it on the channel strip.",
            emptyList(), "aios",
            n = { clean(it) },
            { c, _ -> if (UserSources.aiost.isNullOrEmpty()) "Paste your AIOStreams add-on URL in Settings first, then add this card"
                      else UserSources.addPair(c, "aios", "AIOStreams", "", 1) }),

        Plugin("usadds", "Your streaming add-ons", true, true, false,
            "Search and play from your own Stremio add-on channels and private M3U lists.",
            "Enable the Stremio channels you like in Discover first, and/or add your private M3U list below. This guide tab is saved instantly — add a name (as a separate source below) to name it.",
            emptyList(), "usadds",
            n = { "" },
            { c, _ -> UserSources.addPair(c, "usadds", "your Stremio add-ons", "", 2) }),
    )

    /** Plugins that need no input. */
    fun openItems() = all.filter { it.fields.isEmpty() }

    // ---- the second catalogue ----
    /**
     * With no saved selection, [selected] returns keys in this order. Keys must be unique: [get]
     * returns the first match, and the saved selection holds only keys.
     */
    val catalogue: List<Plugin> = listOf(

        // --- the easiest route people use: a playlist -----------------------
        Plugin(
            key = "pl",
            name = "Playlist (M3U)",
            linked = true, selectable = true, enabledByDefault = true,
            summary = "Live channels or a list of movies, shows or music files. Need: an .m3u link or file. Install: tick, paste the link or pick the file.",
            help = "Your provider or your own playlist gives you a link ending in .m3u or .m3u8 (or a file). Paste the link below, or press Choose file to pick the file from this device. Live channels go in the guide; movies, episodes and music files in it work too.",
            fields = listOf(Field("link", "Playlist link (https://…m3u)", optional = true)),
            layout = "file",
            n = PluginCounts::m3uPlaylist, activate = PluginActivators::m3uPlaylist),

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
            n = CataloguePluginCounts::xtream, activate = PluginActivators::xtream),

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
            n = CataloguePluginCounts::emby, activate = PluginActivators::emby),
        Plugin(
            key = "plex",
            name = "Plex",
            linked = false, selectable = true, enabledByDefault = true,
            summary = "Need: a Plex account with a server. Install: tick, then enter the code at plex.tv/link.",
            help = "Press Get code. On any phone or computer go to plex.tv/link, sign in to Plex and type the code shown here. This card turns green when Plex accepts it. You need a Plex Media Server running somewhere.",
            fields = emptyList(), layout = "plex",
            n = CataloguePluginCounts::plex, activate = PluginActivators::plex),
        Plugin(
            key = "jelly",
            name = "Jellyfin",
            linked = false, selectable = true, enabledByDefault = true,
            summary = "Need: your Jellyfin server address and login. Install: tick and sign in.",
            help = "Type your Jellyfin server's address (usually http://your-pc:8096) and the username and password you use in Jellyfin.",
            fields = listOf(Field("addr", "Server address (http://host:8096)"),
                            Field("user", "Username"), Field("pass", "Password", true)),
            layout = "fields",
            n = CataloguePluginCounts::jellyfin, activate = PluginActivators::jellyfin),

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
            n = PluginCounts::kodiAddon, activate = PluginActivators::kodiAddon),
        Plugin(
            key = "tuner",
            name = "HDHomeRun antenna",
            linked = false, selectable = true, enabledByDefault = false,
            summary = "Need: an HDHomeRun tuner on your Wi-Fi. Install: tick; it finds the tuner by itself.",
            help = "Plug your HDHomeRun into your router and connect an antenna. Leave the address empty and it's found automatically, or type its address if it isn't.",
            fields = listOf(Field("addr", "Tuner address (optional)", optional = true)),
            layout = "fields",
            n = PluginCounts::hdhrAddon, activate = PluginActivators::hdhrAddon),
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
            n = PluginCounts::dvrAddon, activate = PluginActivators::dvrAddon),

        // --- channel / stream servers --------------------------------------
        pair("chsrv", "Channel servers", true, false,
            "ErsatzTV, Tunarr or dizqueTV. Need: the server address. Install: tick and paste it.",
            "If you run ErsatzTV, Tunarr or dizqueTV on your PC, type its address: ErsatzTV is usually http://your-pc:8409, Tunarr and dizqueTV http://your-pc:8000.",
            "Server address (http://192.168.1.20:8409)", PluginCounts::channelServers, LinkPluginActivators::chsrv),
        pair("cam", "Cameras and live streams", true, false,
            "Need: an .m3u8 or rtsp:// stream link. Install: tick, name it, paste the link.",
            "Paste the stream link of a camera or live stream. Security cameras usually give an rtsp:// link in their app or settings; web streams end in .m3u8.",
            "Stream link (https://…m3u8 or rtsp://…)", PluginCounts::cameras, LinkPluginActivators::cam),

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
            n = PluginCounts::playlistOrFallback, activate = PluginActivators::yt),
        Plugin(
            key = "twitch",
            name = "Twitch",
            linked = false, selectable = true, enabledByDefault = false,
            summary = "Need: a Twitch account and a free Client ID from dev.twitch.tv. Install: tick, paste the ID, enter the code.",
            help = "Go to dev.twitch.tv/console, choose Register Your Application, set Client Type to Public, and copy its Client ID into the box. Press Get code, then go to twitch.tv/activate and type the code. Channels you follow show while they're live.",
            fields = listOf(Field("cid", "Your Twitch Client ID")),
            layout = "twitch",
            n = PluginCounts::twitchPlugin, activate = PluginActivators::twitchPlugin),
        pair("own", "Owncast", true, false,
            "Need: an Owncast stream's address. Install: tick and paste it.",
            "Paste the web address of an Owncast stream site (https://…).", "Owncast address (https://…)", PluginCounts::owncast, LinkPluginActivators::own),
        pair("radio", "Radio stations", true, false,
            "Need: a station's stream link. Install: tick, name it, paste the link.",
            "Find the station's direct stream link (often ends in .mp3, .aac or .m3u; sites like radio-browser.info list them) and paste it.",
            "Station stream link", PluginCounts::radio, LinkPluginActivators::radio),
        Plugin(
            key = "dlna",
            name = "DLNA media servers",
            linked = false, selectable = false, enabledByDefault = true,
            summary = "MythTV, Serviio, Gerbera, NAS boxes. Need: the server on your Wi-Fi. Install: tick; it finds them.",
            help = "Turn on media sharing (DLNA / UPnP) in your media server, NAS or Windows. Nothing to type: when you load, every server on this Wi-Fi is found and each video folder becomes a channel.",
            fields = emptyList(), layout = "find", // it discovers everything itself

            n = PluginCounts::upnpAddon, activate = PluginActivators::upnpAddon),
        Plugin(
            key = "local",
            name = "Local files and USB",
            linked = false, selectable = false, enabledByDefault = true,
            summary = "Need: videos on this device or a USB stick. Install: tick and pick files or a folder.",
            help = "Plug in the USB stick if you're using one, then press Choose files or Choose folder and pick your videos. MP4 files work best.",
            fields = emptyList(), layout = "files",

            n = PluginCounts::mediaDirs, activate = PluginActivators::mediaDirs),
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
            n = PluginCounts::networkAddon, activate = PluginActivators::networkAddon),
        pair("link", "Cloud and video links", false, true,
            "Dropbox, Google Drive or direct links. Need: a share link. Install: tick and paste it.",
            "In Dropbox or Google Drive choose Share › Copy link on a video (set to 'anyone with the link'), or paste any direct link to a video file.",
            "Share link or direct video link", CataloguePluginCounts::cloudDirect, LinkPluginActivators::link),
        pair("ia", "Internet Archive", false, true,
            "Need: an archive.org collection link. Install: tick and paste it.",
            "Find a collection on archive.org (old TV, films, cartoons…) and paste its address, like archive.org/details/classic_tv.",
            "archive.org collection link", CataloguePluginCounts::internetArchive, LinkPluginActivators::ia),
        pair("site", "Vimeo, Dailymotion, Rumble", false, true,
            "Need: a video or playlist link. Install: tick and paste it.",
            "Copy the address of a video, channel or playlist on Vimeo, Dailymotion or Rumble and paste it.",
            "Video or playlist link", CataloguePluginCounts::sites, LinkPluginActivators::site),
        pair("peer", "PeerTube", false, true,
            "Need: a PeerTube channel or site link. Install: tick and paste it.",
            "Copy the address of a PeerTube channel, account or whole site and paste it.", "PeerTube link", CataloguePluginCounts::peertube, LinkPluginActivators::peer),
        pair("ody", "Odysee", false, true,
            "Need: an odysee.com/@Name link. Install: tick and paste it.",
            "Open the channel on odysee.com and copy its address (odysee.com/@Name).", "Odysee channel link", CataloguePluginCounts::odysee, LinkPluginActivators::ody),
        pair("pod", "Podcasts and audiobooks", false, true,
            "Podcast, LibriVox or Castopod feeds. Need: the RSS link. Install: tick and paste it.",
            "Copy the show's RSS feed link (podcast sites show it as RSS; a LibriVox book page has an RSS link). Video podcasts play as video.",
            "Feed (RSS) link", CataloguePluginCounts::podcasts, LinkPluginActivators::pod),
        Plugin(
            key = "abs",
            name = "Audiobookshelf",
            linked = false, selectable = false, enabledByDefault = true,
            summary = "Need: your Audiobookshelf server address and login. Install: tick and sign in.",
            help = "Type your Audiobookshelf server's address (usually http://your-pc:13378) and your username and password.",
            fields = listOf(Field("addr", "Server address (http://host:13378)"),
                            Field("user", "Username"), Field("pass", "Password", true)),
            layout = "fields",
            n = CataloguePluginCounts::audiobookshelf, activate = PluginActivators::audiobookshelf),
        Plugin(
            key = "navi",
            name = "Navidrome",
            linked = false, selectable = false, enabledByDefault = true,
            summary = "Need: your Navidrome server address and login. Install: tick and sign in.",
            help = "Type your Navidrome server's address (usually http://your-pc:4533) and your username and password.",
            fields = listOf(Field("addr", "Server address (http://host:4533)"),
                            Field("user", "Username"), Field("pass", "Password", true)),
            layout = "fields",
            n = CataloguePluginCounts::navidrome, activate = PluginActivators::navidrome),
        pair("funk", "Funkwhale", false, true,
            "Need: a Funkwhale site address. Install: tick and paste it.",
            "Paste the address of a Funkwhale music site (https://…).", "Funkwhale site address", CataloguePluginCounts::funkwhale, LinkPluginActivators::funk),
        pair("mix", "Mixcloud", false, true,
            "Need: a mixcloud.com/Name link. Install: tick and paste it.",
            "Open the DJ or station on mixcloud.com and copy its address (mixcloud.com/Name).", "Mixcloud link", CataloguePluginCounts::mixcloud, LinkPluginActivators::mix),
    )

    /** Both catalogues, as the pick lists them: a key of the second catalogue stands for its entry. */
    val every: List<Plugin> = (catalogue + all).distinctBy { it.key }

    /**
     * Null for a key that matches no entry, which includes any saved key that isn't in [every].
     */
    fun get(key: String): Plugin? = every.firstOrNull { it.key == key }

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
            val conn = URL(t).openConnection() as HttpURLConnection
            // Connect and read each get 8 seconds. The read timeout applies to each read, so a
            // slow body can take longer in total. HttpURLConnection doesn't follow a redirect that
            // switches between http and https; that 3xx reply is then judged by its own code.
            conn.connectTimeout = 8000; conn.readTimeout = 8000; conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 BKTV")
            // Reading the code sends the request, so connection failures throw here.
            val code = conn.responseCode
            // Only 400 and above counts as a failure; 1xx to 3xx replies pass.
            if (code >= 400) return "That link answered with error $code"
            if (mustContain != null) {
                // use closes the stream even when a read throws.
                val body = conn.inputStream.use { ins ->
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
            conn.disconnect()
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
            ?: return catalogue.filter { runCatching { it.n(c) > 0 }.getOrDefault(false) }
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

    /** 1 when a saved name or address is set, else 0: the count of a single-account plug-in. */
    fun countIfSet(s: String?): Int = if (s.isNullOrBlank()) 0 else 1

    /** Prefs key of the plug-ins switched off in Settings, comma-joined. */
    const val K_DISABLED = "bkx_sel_off"

    /**
     * Makes the ticked plug-ins (keys or [Plugin]s) the selection; [done] gets how many were
     * switched on, and a message when none was. A plug-in that isn't free needs Pro.
     */
    fun installSelected(c: Context, wanted: Collection<*>, done: (Int, String?) -> Unit) {
        val keys = wanted.mapNotNull { if (it is Plugin) it.key else it?.toString() }
        val on = keys.filter { k -> (get(k) ?: all.firstOrNull { it.key == k })?.let { it.free || Pro.unlocked(c) } == true }
        setSelected(c, on)
        done(on.size, if (on.isEmpty() && keys.any { k -> get(k) == null && all.none { it.key == k } }) "Those plugins aren't known" else null)
    }

    /** Drops the plug-ins switched off in Settings ([K_DISABLED]) from the selection. */
    fun reload() {
        val c = Net.app ?: return
        val p = c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
        val off = p.getString(K_DISABLED, "").orEmpty().split(',').filter { it.isNotBlank() }.toSet()
        if (off.isNotEmpty()) setSelected(c, selected(c).filter { it !in off })
        p.edit().remove(K_DISABLED).apply()
    }
}
