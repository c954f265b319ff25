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

// Source plugins: each entry carries a friendly name, a setup guide, and an apply()
// that saves it into the app's source store.
object Plugins {

    /**
     * One input on a plugin's form. id is the key its value has in the map given to apply, and
     * withLabel reads only the ids "label" and "url". Of optional, pass and options, only optional
     * is set by the entries here, on the label input of the M3U and Internet Archive entries.
     */
    data class Field(val id: String, val hint: String, val pass: Boolean = false, val optional: Boolean = false, val options: List<String>? = null)

    /**
     * Every apply here passes kind as the store key to UserSources, such as "us_cam" or "jf". n
     * maps one raw input string to a cleaned or rewritten one; it is typed to allow null, but no
     * entry here returns null. Entries with an empty fields list ignore the map given to apply. A
     * non-null apply result is the message explaining why nothing was saved.
     */
    data class Plugin(
        val key: String,
        val name: String,
        val free: Boolean,
        val ch: Boolean,
        val vod: Boolean,
        val short: String,
        val how: String,
        val fields: List<Field>,
        val kind: String,
        val n: (String) -> String?,
        val apply: (Context, Map<String, String>) -> String?,   // returns null on success
    )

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
            withLabel { label, c, u -> UserSources.addPair(c, "us_chsrv", label, u, 10) }),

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
                else if (label.isBlank()) "Give it a name"
                else {
                    // Duplicates are matched on the id, so the same collection pasted first as a
                    // details link and later as a download link replaces the earlier entry.
                    val kept = UserSources.pairs(c, "us_ia").filter { it.second != id }
                    // As in the camera entry, the limit of 10 is counted after that replacement.
                    // The new pair is appended with its label trimmed and cut to 40 characters.
                    if (kept.size >= 10) "You can add up to 10"
                    else { UserSources.savePairs(c, "us_ia", kept + Pair(label.trim().take(40), id)); null }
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
}
