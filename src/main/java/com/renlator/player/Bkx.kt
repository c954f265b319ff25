package com.renlator.player

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.regex.Pattern
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Remembers which channels you chose and builds your custom lineup from the full channel pool.
 * While active, the chosen channels lead the lineup without harming the saved pool. The layout is
 * stored in the app's shared preferences.
 */
object Bkx {

    @Volatile var active: Boolean = false
    val keep = ArrayList<String>()
    internal val drop = HashSet<String>()
    /** Whole category groups hidden from the lineup (e.g. "News") without per-channel work. */
    val dropGroups = HashSet<String>()
    internal var app: Context? = null

    /** Keys of pool channels that carry no PRO provider group label. */
    @Volatile private var origKeys: Set<String> = emptySet()
    /** Per-channel group moves, persisted with the layout. Maps lineup key -> category. */
    internal val grp: MutableMap<String, String> = HashMap()

    /** Canonical sidebar/guide category order; groupRank() sorts by it and unknown groups go last. */
    @JvmField val GROUPS = listOf(
        "Locals", "Basic Cable", "News", "Sports", "Premium", "Movies",
        "Kids & Family", "Classic TV & Comedy", "Documentary & Learning", "Lifestyle & Food",
        "Music", "Faith", "En Español",
        "Shopping", "Live Streams", "Radio & Podcasts", "YouTube & Creators", "My Media",
        "BooKoo Originals", "Other")

    private fun rx(p: String) = Regex(p, RegexOption.IGNORE_CASE)
    /** Ordered — the first matching pattern names the channel's individual genre. */
    private val byName: List<Pair<String, Regex>> = listOf(
        "News" to rx("\\bnews|cnn|msnbc|cnbc|bloomberg|newsmax|c-span|weather|sky news|euronews|al jazeera|reuters|newsy|livenow|\\bbbc world|\\bcheddar|\\bnewsnation"),
        "Sports" to rx("espn|sport|\\bnfl\\b|\\bnba\\b|\\bmlb\\b|\\bnhl\\b|golf|tennis|\\bfs1\\b|\\bfs2\\b|bein|dazn|racing|nascar|\\bwwe\\b|\\bufc\\b|boxing|olympic|stadium|acc network|big ten|sec network|pac-12|\\bredzone"),
        "Premium" to rx("\\bhbo|showtime|starz|cinemax|\\bepix|mgm\\+|\\bencore\\b|movie channel|\\btmc\\b|\\bflix\\b|paramount\\+"),
        "Kids & Family" to rx("disney|nick|cartoon|boomerang|pbs kids|\\bbaby|\\bkids|junior|universal kids|discovery family|\\btoon|\\bsprout|\\bducktv"),
        "Shopping" to rx("\\bqvc|\\bhsn\\b|shop|jewelry"),
        "Faith" to rx("church|faith|christian|gospel|\\btbn\\b|ewtn|daystar|bible|catholic|word network|\\bgod\\b"),
        "En Español" to rx("espa\u00f1ol|espanol|latino|telemundo|univision|unimas|galavision|spanish|\\bcine\\b|azteca|estrella"),
        "Music" to rx("\\bmtv|\\bvh1|\\bcmt\\b|bet jams|bet soul|\\bmusic|\\bvevo|stingray|concert|\\bhits\\b|\\bfuse\\b|revolt"),
        "Basic Cable" to rx("a&e|\\bamc\\b|\\btbs\\b|\\btnt\\b|usa network|\\bfxx?\\b|bravo|\\be!|lifetime|syfy|comedy central|discovery|history|\\btlc\\b|hgtv|food network|paramount network|\\bbet\\b|freeform|hallmark|\\bown\\b|oxygen|we tv|trutv|travel channel|animal planet|nat ?geo|national geographic|investigation discovery|\\bid\\b|cooking channel|\\bdiy\\b|destination america|science channel|motortrend|smithsonian|pop tv|tv land|\\blogo\\b|\\bgsn\\b|game show network|bbc america|sundance|\\bifc\\b|\\bfyi\\b|\\bvice\\b|\\bwgn|\\bion\\b|\\bup tv|ovation|reelz|nat geo wild|\\bcnbc world"),
        "Movies" to rx("movie|cinema|\\bfilm|\\btcm\\b|\\bfxm\\b|\\bmovies\\b"),
        "Classic TV & Comedy" to rx("classic|retro|\\bmetv|antenna tv|\\bcozi|decades|comedy|sitcom|laugh|buzzr|game show|nostalgia|\\b80s|\\b90s|\\b70s"),
        "Documentary & Learning" to rx("documentar|\\bdocu|science|nature|curiosity|learn|\\bhistory|space|\\bnasa"),
        "Lifestyle & Food" to rx("food|cook|kitchen|home|garden|travel|fashion|style|lifestyle|outdoor|hunting|fishing|\\bpets?\\b"),
        "Live Streams" to rx("twitch|owncast|\\bcam\\b|camera|webcam"),
        "Radio & Podcasts" to rx("radio|podcast|\\bfm\\b|audiobook"))

    /** Local/broadcast: city call-letters ("KABC …" / "WXYZ …"), network affiliates, or "local". */
    private val local = rx("^\\s*(?-i:[KW][A-Z]{2,3})\\b|\\b(abc|cbs|nbc|fox|pbs|cw|mynetwork|telemundo)\\s*\\d|\\blocal")

    /** Quality / region / feed tags that can appear in a channel name. */
    val TAGS = Regex("\\b(hd|fhd|uhd|sd|4k|8k|hevc|h\\.?26[45]|avc|1080[pi]?|720p|2160p|50fps|60fps|fps|east|west|pacific|central|mountain|backup|alt|raw|vip|plus\\+?|feed|multi|hq|lq|low|high|us|usa|uk|ca|au|en|eng)\\b",
        RegexOption.IGNORE_CASE)

    /**
     * Unknown groups get GROUPS.size (20), which sorts them after "Other" (19).
     */
    fun groupRank(g: String): Int { val i = GROUPS.indexOf(g); return if (i < 0) GROUPS.size else i }

    fun init(c: Context) {
        // The stored layout is loaded only on the first call. Later calls leave the in-memory
        // layout as it is.
        if (app == null) {
            app = c.applicationContext; keep.clear(); drop.clear(); dropGroups.clear(); grp.clear()
            c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).getString("bkx_layout", null)?.let { s ->
                try {
                    val o = JSONObject(s)
                    fun arr(k: String) = o.optJSONArray(k)?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
                    keep.addAll(arr("k")); drop.addAll(arr("d")); dropGroups.addAll(arr("dg")); o.optJSONObject("g")?.let { g -> for (k in g.keys()) grp[k] = g.getString(k) }
                    active = keep.isNotEmpty()
                } catch (_: Throwable) {}
            }
        }
        try { Ideas.init(c) } catch (_: Throwable) {}
    }

    /** Persists the current layout and re-applies it. */
    fun save(c: Context) {
        // Makes sure app is set before writing.
        init(c)
        val o = JSONObject()
            .put("k", JSONArray(keep))
            .put("d", JSONArray(drop.toList()))
            .put("dg", JSONArray(dropGroups.toList()))
            .put("g", JSONObject(grp))
        c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).edit().putString("bkx_layout", o.toString()).apply()
        active = keep.isNotEmpty()
        try { Repo.applyLayout() } catch (_: Throwable) {}
    }

    // memoised "live-only" classification, reset whenever the EPG map changes
    private var liveFor: Any? = null
    private val liveMemo = HashMap<String, Boolean>()
    fun justLive(ch: Channel): Boolean {
        val key = Layout.key(ch)
        val epg = Repo.epg
        // This compares identity, so the memo resets only when Repo.epg is replaced by a new
        // object, not when it is changed in place.
        if (epg !== liveFor) { liveFor = epg; liveMemo.clear() }
        // A failed lookup returns false from justLive itself, so nothing is memoised and it is
        // retried next time. An empty schedule is not live-only: the no-guide filter governs it.
        return liveMemo.getOrPut(key) { (try { Repo.programmesFor(ch) } catch (_: Throwable) { return false }).let { s -> s.isNotEmpty() && s.all { LIVE.matches(it.title.trim()) } } }
    }

    // memoised "no guide data at all" classification, reset whenever the EPG map changes
    private var noneFor: Any? = null
    private val noneMemo = HashMap<String, Boolean>()
    private fun noGuide(ch: Channel): Boolean {
        val epg = Repo.epg
        if (epg !== noneFor) { noneFor = epg; noneMemo.clear() }
        // Unlike justLive, a failed lookup is memoised as false until the EPG object changes.
        return noneMemo.getOrPut(Layout.key(ch)) { try { Repo.state(ch) == GuideState.NONE } catch (_: Throwable) { false } }
    }

    // duplicate-strength score: EPG present, quality tier, logo, and a penalty for west/pacific feeds
    fun dupScore(ch: Channel): Int {
        val score = (if (try { Repo.programmesFor(ch).isNotEmpty() } catch (_: Throwable) { false }) 100 else 0) +
            (when {
                // Only the first matching tier counts, so "Foo 4K HD" scores 3, not 1. Example:
                // guide data, "1080", a logo and "West" give 100 + 20 + 5 - 2 = 123. Guide data
                // outweighs every other term.
                hasTag(ch.name, "4k|uhd|2160") -> 3; hasTag(ch.name, "fhd|1080") -> 2; hasTag(ch.name, "\\bhd\\b|720|ᴴᴰ") -> 1; hasTag(ch.name, "\\bsd\\b|\\blow\\b|\\blq\\b") -> -1; else -> 0 }) * 10
        return score + (if (ch.logo.isNullOrBlank()) 0 else 5) + (if (hasTag(ch.name, "west|pacific")) -2 else 0)
    }
    /**
     * Flag value 66 is Pattern.CASE_INSENSITIVE (2) plus Pattern.UNICODE_CASE (64), so tags match
     * in any case. The pattern is compiled again on every call.
     */
    private fun hasTag(s: String, re: String) = Pattern.compile(re, 66).matcher(s).find()

    /** Remember which genres have been seen (stored under bkx_gseen). */
    fun noteGenres(c: Context, gs: Set<String>) {
        val cur = c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).getStringSet("bkx_gseen", emptySet()) ?: emptySet()
        val merged = cur + gs
        // cur + gs builds a new set, so the set returned by getStringSet is never modified. It is
        // written only when a new genre appeared.
        if (merged.size != cur.size) c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).edit().putStringSet("bkx_gseen", merged).apply()
    }

    fun groupOf(ch: Channel): String {
        val key = Layout.key(ch)
        grp[key]?.let { return it }   // one-off manual move wins over everything
        val provGroup = ProSources.provGroup[key]
        val group = provGroup ?: ch.group
        val name = ch.name
        // a Locals label or a local-looking name always makes it a Local
        if (group == "Locals" || local.containsMatchIn(name)) return "Locals"
        // YouTube channels whose key starts with "yt-uyt" fall through to the name rules.
        if (YtChannels.isYt(ch) && !key.startsWith("yt-uyt")) return "YouTube & Creators"
        // The name is tested before the group label, so a genre found in the name beats the
        // provider's label.
        byName.firstOrNull { it.second.containsMatchIn(name) }?.let { return it.first }
        if (group.startsWith("My ") || group.contains("Emby", true) || group.contains("Plex", true)
            || group.contains("Jellyfin", true) || group.contains("Kodi", true)) return "My Media"
        // then match the group label against the same taxonomy
        byName.firstOrNull { it.second.containsMatchIn(group) }?.let { return it.first }
        // still ungrouped -> BooKoo originals if it has no provider label, else Other
        return if (origKeys.contains(key)) "BooKoo Originals" else "Other"
    }

    /** Returns the filtered lineup and the same lineup with favourites first and "hidden now" channels removed. */
    fun apply(): Pair<List<Channel>, List<Channel>>? {
        if (!active) return null
        val pool = pool()
        val byKey = HashMap<String, Channel>(pool.size * 2)
        // The pool is already unique by key. putIfAbsent keeps the first channel if one repeats.
        pool.forEach { byKey.putIfAbsent(Layout.key(it), it) }
        // Kept keys with no channel in the pool are skipped. Kept channels ignore drop and
        // dropGroups.
        val ordered = keep.mapNotNull { k ->
            byKey[k]?.let { c ->
                // group comes from the explicit per-channel override if set, else derived from the channel
                c.copy(group = grp[k] ?: groupOf(c))
            }
        }.toMutableList()
        // then every other pool channel that wasn't dropped, unless its whole group is hidden (dropGroups)
        val kept = keep.toHashSet()
        for (ch in pool) {
            // A key in keep was already placed above, so it is not added twice.
            val k = Layout.key(ch); if (k in kept || k in drop) continue
            val g = groupOf(ch)
            if (g in dropGroups) continue
            ordered.add(ch.copy(group = g))
        }
        // channels the user added themselves are exempt from the guide toggles below
        val userKeys = HashSet<String>()
        for (ch in UserSources.channels) userKeys.add(Layout.key(ch))
        // both toggles only apply once the EPG is loaded
        val killFeed = app?.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)?.getBoolean("bkx_noepg", false) == true &&
            Repo.epg.isNotEmpty() && !Repo.xmltvLoading
        val liveOnly = app?.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)?.getBoolean("bkx_liveonly", true) == true &&
            Repo.epg.isNotEmpty() && !Repo.xmltvLoading
        // Profile filtering runs before the guide filters.
        val allowed = ordered.filter { Profiles.allows(it) }
        val sectioned = allowed.filter {
            // drop channels with no guide data at all (YouTube, retro and user channels always stay)
            !(killFeed && !YtChannels.isYt(it) && !Retro.isRetro(it) && Layout.key(it) !in userKeys && noGuide(it))
        }.filter {
            // drop channels whose whole schedule is just "Live" placeholders
            !(liveOnly && Layout.key(it) !in userKeys && justLive(it))
        }
        val main = favsFirst(sectioned)
        val stay = main.filter { !Net.hiddenNow(it) }
        // The first list keeps lineup order with no favourites moved and no "hidden now" removal.
        // Only the second list has both.
        return sectioned to stay
    }
    private val LIVE = Regex("^\\W*live\\W*$", RegexOption.IGNORE_CASE)

    /** Favs pinned to head in saved order, rest follow in their current sequence (stable). */
    private fun favsFirst(list: List<Channel>): List<Channel> {
        val favs = Layout.favs; if (favs.isEmpty()) return list
        // Favourites not in the list are skipped. Each favourite scans the whole list.
        val head = favs.mapNotNull { id -> list.firstOrNull { Layout.key(it) == id } }
        return head + list.filter { Layout.key(it) !in favs }
    }

    /** Health check, at most every 20 hours: stores the names of selected plugins whose sources fail in bkx_health. */
    fun checkPlugins(c: Context) {
        val now = System.currentTimeMillis()
        // 20 h is 72,000,000 ms. On the first run the stored 0 lets the check run. If the clock is
        // behind the stored time, the check is skipped.
        if (now - c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).getLong("bkx_hc", 0L) < 20 * 3600_000L) return
        // The timestamp is stored before probing, so an interrupted run still waits the full
        // interval.
        c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).edit().putLong("bkx_hc", now).apply()
        // healthy when there is nothing to check, or one of the first three links gets no error back
        fun links(l: List<Pair<String, String>>) = l.isEmpty() || l.take(3).any { Plugins.reach(it.second, null) == null }
        val broken = ArrayList<String>()
        for (id in Plugins.selected(c)) {
            val p = Plugins.get(id) ?: continue
            // Any exception counts as healthy, so only a definite failure is reported.
            val ok = try {
                when (id) {
                    "pl" -> { val u = c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).getString("pro_pl_url", "") ?: ""; u.isEmpty() || u.startsWith("file:") || Plugins.reach(u, null) == null }
                    "xt" -> { val u = c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).getString("pro_xt_url", "") ?: ""; u.isEmpty() || p.apply.invoke(c, mapOf("url" to u, "user" to (c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).getString("pro_xt_user", "") ?: ""), "pass" to (c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).getString("pro_xt_pass", "") ?: ""))) == null }
                    "cam" -> links(UserSources.pairs(c, "us_cam").filter { it.second.startsWith("http") })
                    "mix" -> links(UserSources.pairs(c, "us_mxc"))
                    "pod" -> links(UserSources.pairs(c, "us_pod"))
                    "chsrv" -> links(UserSources.pairs(c, "us_chsrv"))
                    "ia" -> links(UserSources.pairs(c, "us_ia"))
                    "link" -> links(UserSources.pairs(c, "us_link"))
                    "own" -> links(UserSources.pairs(c, "us_own"))
                    "peer" -> links(UserSources.pairs(c, "us_peer"))
                    "site" -> links(UserSources.pairs(c, "us_site"))
                    "radio" -> links(UserSources.pairs(c, "us_radio"))
                    "ody" -> links(UserSources.pairs(c, "us_ody"))
                    "funk" -> links(UserSources.pairs(c, "us_funk"))
                    else -> p.n(c) > 0
                }
            } catch (_: Throwable) { true }
            if (!ok) broken.add(p.name)
        }
        // An empty string means nothing is broken. The "new" flag is rewritten on every run.
        c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).edit().putString("bkx_health", if(broken.isNotEmpty()) broken.joinToString(", ") else "").putBoolean("bkx_health_new", broken.isNotEmpty()).apply()
    }

    /** Every reachable channel once (pool, then YouTube, then user sources); also refreshes origKeys. */
    fun pool(): ArrayList<Channel> {
        // Only Repo.all channels can count as originals. YouTube and user channels never do.
        origKeys = Repo.all.asSequence().map { Layout.key(it) }.filter { !ProSources.provGroup.containsKey(it) }.toHashSet()
        val seenKeys = HashSet<String>()
        val pool = ArrayList<Channel>()
        (Repo.all + YtChannels.channels + UserSources.channels).forEach { c -> if (seenKeys.add(Layout.key(c))) pool += c }
        return pool
    }

}
