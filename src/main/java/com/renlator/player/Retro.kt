/*
 * Keeps a catalog of looping retro channels and loads their programme and ad lineups from JSON,
 * using the web cache when it parses and the bundled asset otherwise. It cuts each lineup into
 * timed segments with ad breaks and maps a wall-clock time to a segment and an offset. `init` runs
 * `loadLocal` once, which calls `parseStream`; that turns rows into items with `itemsOf`, lays
 * them out with `build`, and swaps in the whole `lineups` map. `lineup` and `now` only read that
 * volatile map. Memo caches are cleared on every successful reload, so entries computed for
 * replaced lineups are dropped.
 */
package com.renlator.player

import android.content.Context
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * Process-wide singleton, so the catalog, the loaded lineups and the worker thread are shared by
 * all callers and all threads.
 */
object Retro {

    // ── Catalog ──────────────────────────────────────────────────────────
    @Volatile var app: Context? = null

    /**
     * One catalog entry: `key` is the short id used in channel URLs and maps, `logo` is a drawable
     * resource name, and `group` defaults to a single shared group.
     */
    data class Def(val key: String, val name: String, val logo: String, val group: String = "BooKoo Originals", val num: Int? = null)

    /**
     * Source catalog. Only entries whose key is also in `LIVE_NAMES` become channels, and their
     * listing order comes from `ORDER`, not from this list.
     */
    val DEFS = listOf(
        Def("70s", "BooKoo 70s", "retro_70s"),
        Def("80s", "BooKoo 80s", "retro_80s"),
        Def("90s", "BooKoo 90s", "retro_90s"),
        Def("2000s", "BooKoo 2000s", "retro_2000s"),
        Def("late", "BooKoo Late Night", "retro_late"),
        Def("up", "BooKoo Up All Night", "retro_up"),
        Def("vid", "BooKoo Rewind", "retro_vid"),
        Def("unx", "BooKoo Cryptids", "retro_unx"),
        Def("gnx", "BooKoo Ghosts", "retro_gnx"),
        Def("ufx", "BooKoo UFOs", "retro_ufx"),
        Def("crim", "BooKoo True Crime", "retro_crim"),
        Def("hist", "BooKoo Lost History", "retro_hist"),
        Def("sf", "BooKoo Sci-Fi Classics", "retro_sf"),
        Def("surv", "BooKoo Survival", "retro_surv"),
        Def("dang", "BooKoo Daredevils", "retro_dang"),
        Def("kids", "BooKoo Saturday Morning", "retro_kids"),
        Def("horr", "BooKoo Horror Host", "retro_horr"),
        Def("game", "BooKoo Game Shows", "retro_game"),
        Def("sport", "BooKoo Wrestling & Sports", "retro_sport"),
        Def("cook", "BooKoo Cooking & DIY", "retro_cook"),
        Def("music", "BooKoo Music TV", "retro_music"),
        Def("info", "BooKoo Infomercials", "retro_info"),
        Def("dis", "BooKoo Disaster Zone", "retro_dis"),
        Def("road", "BooKoo Americana & Rails", "retro_road"),
        Def("talk", "BooKoo Daytime Talk", "retro_talk"),
        Def("lnc", "BooKoo Late Night Classics", "retro_lnc"),
        Def("comm", "BooKoo Commercial Time Capsule", "retro_comm"),
        Def("news", "BooKoo News Archive", "retro_news"),
        Def("local", "BooKoo Local TV Time Capsule", "retro_local"),
        Def("anime", "BooKoo Anime After Dark", "retro_anime"),
        Def("grind", "BooKoo Grindhouse", "retro_grind"),
        Def("para", "BooKoo Paranormal Rewind", "retro_para"),
        Def("xmas", "BooKoo Christmas", "retro_xmas"),
        Def("pubac", "BooKoo Public Access", "retro_pubac"),
        Def("variety", "BooKoo Variety Hour", "retro_variety"),
        Def("court", "BooKoo Courtroom", "retro_court"),
        Def("wheels", "BooKoo Wheels & Motorsports", "retro_wheels"),
        Def("space", "BooKoo Space Age", "retro_space"),
        Def("magic", "BooKoo Magic & Illusion", "retro_magic"),
        Def("ocean", "BooKoo Ocean Depths", "retro_ocean"),
        Def("standup", "BooKoo Stand-Up Classics", "retro_standup"),
        Def("fit", "BooKoo Fitness VHS", "retro_fit"),
        Def("shop", "BooKoo Home Shopping", "retro_shop"),
        Def("mil", "BooKoo Military & Aviation", "retro_mil"),
        Def("hb", "BooKoo Hanna-Barbera Vault", "retro_hb"),
        Def("edu", "BooKoo Kids Educational", "retro_edu"),
        Def("circus", "BooKoo Circus & Carnival", "retro_circus"),
        Def("surf", "BooKoo Beach & Surf", "retro_surf"),
        Def("rock", "BooKoo Rock Concerts", "retro_rock"),
        Def("hunt", "BooKoo Hunting & Fishing", "retro_hunt"),
        Def("toy", "BooKoo Toy Showcase", "retro_toy"),
        Def("disco", "BooKoo Roller Disco & 70s Pop", "retro_disco"),
        Def("cop", "BooKoo 80s Cop & Action", "retro_cop"),
        Def("nick", "BooKoo Nick & CN Classics", "retro_nick"),
        Def("hallo", "BooKoo Halloween Specials", "retro_hallo"),
        Def("lnc2", "BooKoo Late Night Cable", "retro_lnc2"),
        Def("reality", "BooKoo Reality TV Origins", "retro_reality"),
        Def("teen", "BooKoo Teen Dramedy", "retro_teen"),
        Def("gaming", "BooKoo Video Game TV", "retro_gaming"),
        Def("thanks", "BooKoo Thanksgiving & New Year", "retro_thanks"),
        Def("tech", "BooKoo Tech & Gadgets", "retro_tech"),
        Def("toon80", "BooKoo 80s Cartoons", "retro_toon80"),
        Def("sit", "BooKoo 90s Sitcom Block", "retro_sit"),
        Def("trek", "BooKoo Star Trek Universe", "retro_trek"),
        Def("cult", "BooKoo Cult & Supernatural", "retro_cult"),
        Def("med", "BooKoo Hospital Dramas", "retro_med"),
        Def("tvmovie", "BooKoo TV Movie of the Week", "retro_tvmovie"),
        Def("mini", "BooKoo Epic Miniseries", "retro_mini"),
        Def("baseball", "BooKoo Baseball Classics", "retro_baseball"),
        Def("bball", "BooKoo Basketball Classics", "retro_bball"),
        Def("football", "BooKoo Football Classics", "retro_football"),
        Def("hockey", "BooKoo Hockey Classics", "retro_hockey"),
        Def("box", "BooKoo Boxing Night", "retro_box"),
        Def("oly", "BooKoo Olympic Replays", "retro_oly"),
        Def("xgames", "BooKoo X Games & Extreme", "retro_xgames"),
        Def("poker", "BooKoo Poker & Casino", "retro_poker"),
        Def("wild", "BooKoo Wildlife & Nature", "retro_wild"),
        Def("dino", "BooKoo Dinosaurs", "retro_dino"),
        Def("myth", "BooKoo Science Shows", "retro_myth"),
        Def("travel", "BooKoo Travel & Road Trips", "retro_travel"),
        Def("pets", "BooKoo Pets & Animals", "retro_pets"),
        Def("making", "BooKoo Making-Of", "retro_making"),
        Def("bio", "BooKoo Celebrity Biography", "retro_bio"),
        Def("review", "BooKoo Movie Reviews & Trailers", "retro_review"),
        Def("country", "BooKoo Country Music TV", "retro_country"),
        Def("hiphop", "BooKoo Hip-Hop & R&B", "retro_hiphop"),
        Def("metal", "BooKoo Heavy Metal", "retro_metal"),
        Def("grunge", "BooKoo Grunge & Alternative", "retro_grunge"),
        Def("looney", "BooKoo Looney Tunes & Classic Cartoons", "retro_looney"),
        Def("stop", "BooKoo Stop-Motion & Claymation", "retro_stop"),
        Def("hero", "BooKoo Superhero Cartoons", "retro_hero"),
        Def("disneyaf", "BooKoo Disney Afternoon", "retro_disneyaf"),
        Def("easter", "BooKoo Holiday Specials", "retro_easter"),
        Def("talent", "BooKoo Talent Shows & Pageants", "retro_talent"),
        Def("award", "BooKoo Award Shows", "retro_award"),
        Def("weather", "BooKoo Weather Channel Retro", "retro_weather"),
        Def("fire", "BooKoo Fireplace & Ambient", "retro_fire"),
        Def("sw", "BooKoo Star Wars", "retro_sw"),
        Def("blender", "BooKoo Animation Shorts", "retro_blender"),
        Def("cinema", "BooKoo Classic Cinema", "retro_cinema"),
        Def("horrorpd", "BooKoo Horror Classics", "retro_horrorpd"),
        Def("cartoonpd", "BooKoo Cartoon Vault", "retro_cartoonpd"),
        Def("mystery", "BooKoo Mystery Theater", "retro_mystery"),
        Def("gghost", "BooKoo Ghost Hunters", "grok_ghost"),
        Def("gcryptid", "BooKoo Cryptid Country", "grok_cryptid"),
        Def("gufo", "BooKoo UFO Files", "grok_ufo"),
        Def("gcrime", "BooKoo True Crime 24/7", "grok_crime"),
        Def("gunsolved", "BooKoo Unsolved Mysteries", "grok_unsolved"),
        Def("gcreepy", "BooKoo Creepypasta Theater", "grok_creepy"),
        Def("gmonster", "BooKoo Midnight Monster Movies", "grok_monster"),
        Def("gconspiracy", "BooKoo Conspiracy Hour", "grok_conspiracy"),
        Def("gstandup", "BooKoo Stand-Up Central", "grok_standup"),
        Def("gprank", "BooKoo Prank Patrol", "grok_prank"),
        Def("gfail", "BooKoo Fail Army", "grok_fail"),
        Def("gsketch", "BooKoo Sketch Comedy Club", "grok_sketch"),
        Def("groast", "BooKoo Roast Room", "grok_roast"),
        Def("ganimals", "BooKoo Funny Animals", "grok_animals"),
        Def("gcartoons", "BooKoo Saturday Morning Cartoons", "grok_cartoons"),
        Def("g80s", "BooKoo 80s Rewind", "grok_80s"),
        Def("g90s", "BooKoo 90s Kid", "grok_90s"),
        Def("gy2k", "BooKoo Y2K TV", "grok_y2k"),
        Def("ggame", "BooKoo Vintage Game Shows", "grok_game"),
        Def("gwestern", "BooKoo Classic Westerns", "grok_western"),
        Def("gdrivein", "BooKoo Drive-In Double Feature", "grok_drivein"),
        Def("gradio", "BooKoo Old Time Radio TV", "grok_radio"),
        Def("gcops", "BooKoo Cops & Chases", "grok_cops"),
        Def("gweather", "BooKoo Extreme Weather", "grok_weather"),
        Def("gdisaster", "BooKoo Disaster Cam", "grok_disaster"),
        Def("gsurvival", "BooKoo Survival & Bushcraft", "grok_survival"),
        Def("goffgrid", "BooKoo Off-Grid Living", "grok_offgrid"),
        Def("gtiny", "BooKoo Tiny Homes", "grok_tiny"),
        Def("gabandoned", "BooKoo Abandoned Places", "grok_abandoned"),
        Def("gtrucks", "BooKoo Truckers & Big Rigs", "grok_trucks"),
        Def("gfight", "BooKoo Fight Night Classics", "grok_fight"),
        Def("gbasket", "BooKoo Street Basketball", "grok_basket"),
        Def("gskate", "BooKoo Skate & BMX", "grok_skate"),
        Def("gmtrucks", "BooKoo Monster Trucks", "grok_mtrucks"),
        Def("gdrift", "BooKoo Car Meets & Drifting", "grok_drift"),
        Def("gfish", "BooKoo Fishing Frenzy", "grok_fish"),
        Def("ghunt", "BooKoo Hunting Camp", "grok_hunt"),
        Def("gtoy", "BooKoo Toy Unboxing", "grok_toy"),
        Def("gscience", "BooKoo Kids Science Lab", "grok_science"),
        Def("gstories", "BooKoo Bedtime Stories", "grok_stories"),
        Def("gcute", "BooKoo Cute Animals Jr", "grok_cute"),
        Def("gspace", "BooKoo Space Station", "grok_space"),
        Def("ghistory", "BooKoo History Vault", "grok_history"),
        Def("gfactory", "BooKoo Factory Floor", "grok_factory"),
        Def("gsatisfy", "BooKoo Satisfying TV", "grok_satisfy"),
        Def("gcook", "BooKoo Cooking Cabin", "grok_cook"),
        Def("ggaming", "BooKoo Gaming Arcade", "grok_gaming"),
        Def("gmusic", "BooKoo Music Video Jukebox", "grok_music"),
        Def("ghiphop", "BooKoo Hip-Hop Cypher", "grok_hiphop"),
        Def("gholiday", "BooKoo Holiday Channel", "grok_holiday"),
    )

    // Lineup keys used in the JSON, mapped to catalog keys.
    private val JSON_KEY = mapOf(
        "retro70" to "70s","retro80" to "80s","retro90" to "90s","retro00" to "2000s",
        "retrolate" to "late","retroup" to "up","retrovid" to "vid","retrounx" to "unx",
        "retrognx" to "gnx","retroufx" to "ufx","retrocrim" to "crim","retrohist" to "hist",
        "retrosf" to "sf","retrosurv" to "surv","retrodang" to "dang","retrokids" to "kids",
        "retrohorr" to "horr","retrogame" to "game","retrosport" to "sport","retrocook" to "cook",
        "retromusic" to "music","retroinfo" to "info","retrodis" to "dis","retroroad" to "road",
        "retrotalk" to "talk","retrolnc" to "lnc","retrocomm" to "comm","retronews" to "news",
        "retrolocal" to "local","retroanime" to "anime","retrogrind" to "grind","retropara" to "para",
        "retroxmas" to "xmas","retropubac" to "pubac","retrovariety" to "variety","retrocourt" to "court",
        "retrowheels" to "wheels","retrospace" to "space","retromagic" to "magic","retroocean" to "ocean",
        "retrostandup" to "standup","retrofit" to "fit","retroshop" to "shop","retromil" to "mil",
        "retrohb" to "hb","retroedu" to "edu","retrocircus" to "circus","retrosurf" to "surf",
        "retrorock" to "rock","retrohunt" to "hunt","retrotoy" to "toy","retrodisco" to "disco",
        "retrocop" to "cop","retronick" to "nick","retrohallo" to "hallo","retrolnc2" to "lnc2",
        "retroreality" to "reality","retroteen" to "teen","retrogaming" to "gaming",
        "retrothanks" to "thanks","retrotech" to "tech","retrotoon80" to "toon80",
        "retrosit" to "sit","retrotrek" to "trek","retrocult" to "cult","retromed" to "med",
        "retrotvmovie" to "tvmovie","retromini" to "mini","retrobaseball" to "baseball",
        "retrobball" to "bball","retrofootball" to "football","retrohockey" to "hockey",
        "retrobox" to "box","retrooly" to "oly","retroxgames" to "xgames",
        "retropoker" to "poker","retrowild" to "wild","retrodino" to "dino",
        "retromyth" to "myth","retrotravel" to "travel","retropets" to "pets",
        "retromaking" to "making","retrobio" to "bio","retroreview" to "review",
        "retrocountry" to "country","retrohiphop" to "hiphop","retrometal" to "metal",
        "retrogrunge" to "grunge","retrolooney" to "looney","retrostop" to "stop",
        "retrohero" to "hero","retrodisneyaf" to "disneyaf","retroeaster" to "easter",
        "retrotalent" to "talent","retroaward" to "award","retroweather" to "weather",
        "retrofire" to "fire",
        "retrosw" to "sw","retroblender" to "blender","retrocinema" to "cinema",
        "retrohorrorpd" to "horrorpd","retrocartoonpd" to "cartoonpd","retromystery" to "mystery",
        "grokghost" to "gghost","grokcryptid" to "gcryptid","grokufo" to "gufo","grokcrime" to "gcrime",
        "grokunsolved" to "gunsolved","grokcreepy" to "gcreepy","grokmonster" to "gmonster","grokconspiracy" to "gconspiracy",
        "grokstandup" to "gstandup","grokprank" to "gprank","grokfail" to "gfail","groksketch" to "gsketch","grokroast" to "groast","grokanimals" to "ganimals","grokcartoons" to "gcartoons",
        "grok80s" to "g80s","grok90s" to "g90s","groky2k" to "gy2k","grokgame" to "ggame","grokwestern" to "gwestern","grokdrivein" to "gdrivein","grokradio" to "gradio",
        "grokcops" to "gcops","grokweather" to "gweather","grokdisaster" to "gdisaster","groksurvival" to "gsurvival","grokoffgrid" to "goffgrid","groktiny" to "gtiny","grokabandoned" to "gabandoned","groktrucks" to "gtrucks",
        "grokfight" to "gfight","grokbasket" to "gbasket","grokskate" to "gskate","grokmtrucks" to "gmtrucks","grokdrift" to "gdrift","grokfish" to "gfish","grokhunt" to "ghunt",
        "groktoy" to "gtoy","grokscience" to "gscience","grokstories" to "gstories","grokcute" to "gcute","grokspace" to "gspace","grokhistory" to "ghistory","grokfactory" to "gfactory",
        "groksatisfy" to "gsatisfy","grokcook" to "gcook","grokgaming" to "ggaming","grokmusic" to "gmusic","grokhiphop" to "ghiphop","grokholiday" to "gholiday",
    )

    /**
     * Display order for channels, by catalog key. A key's position here is its sort rank in
     * `channels`.
     */
    private val ORDER = listOf(
        "70s","80s","90s","2000s","g80s","g90s","gy2k",
        "vid","comm","local","sit",
        "standup","gstandup","gsketch","groast","variety",
        "late","lnc","lnc2","up",
        "gprank","gfail","teen","med","cop","gcops",
        "court","crim","gcrime","mystery","tvmovie","mini","cult",
        "sf","trek","sw","space","gspace","horr","horrorpd","gmonster",
        "grind","gdrivein","gcreepy","hallo","para","gnx","gghost",
        "unx","gcryptid","ufx","gufo","gconspiracy","gunsolved",
        "cinema","gwestern","review","making","bio",
        "kids","gcartoons","toon80","hb","looney","disneyaf","nick","hero","cartoonpd",
        "stop","blender","anime","edu","gscience","gstories","toy","gtoy","ganimals","gcute","game","ggame",
        "reality","talent","award","talk","info","shop",
        "poker","music","gmusic","rock","metal","grunge",
        "hiphop","ghiphop","country","disco",
        "sport","gfight","box","baseball","bball","gbasket","football","hockey","oly","xgames","gskate","dang",
        "wheels","gmtrucks","gdrift","surf","surv","gsurvival","goffgrid","gtiny","gabandoned",
        "hunt","ghunt","gfish","gtrucks","road","travel","wild","pets","dino","ocean",
        "myth","tech","gfactory","gsatisfy",
        "gaming","ggaming",
        "hist","ghistory","mil","news","gradio",
        "pubac","weather","gweather","dis","gdisaster",
        "cook","gcook","fit","magic","circus",
        "xmas","easter","thanks","gholiday","fire"
    )
    /**
     * Key-to-position index over `ORDER`, so sorting does a map lookup instead of a list scan.
     * Keys missing from `ORDER` get no entry.
     */
    private val ORDER_IDX: Map<String, Int> = ORDER.withIndex().associate { (i, k) -> k to i }

    /**
     * Display-name overrides that also serve as the default set of live channels when the web
     * config is absent or names none. Keys not listed here keep their `Def.name` when the web
     * config selects them.
     */
    private val BUILTIN_NAMES = mapOf(
        "local" to "BooKoo Classic TV",
        "sit" to "RetroTV",
        "lnc" to "BooKoo Late Night talk",
        "teen" to "BooKoo Teen Dramedy",
        "med" to "BooKoo Hospital Dramas",
        "court" to "Crime",
        "trek" to "BooKoo Star Trek Universe",
        "sw" to "BooKoo Star Wars",
        "space" to "BooKoo Space",
        "horr" to "BooKoo Horror Host",
        "grind" to "BooKoo Late Night Driven",
        "hallo" to "BooKoo Halloween Specials",
        "gnx" to "BooKoo Ghost",
        "unx" to "RenlaTor",
        "ufx" to "BooKoo Alien",
        "review" to "Celeb TV",
        "stop" to "RetroToons",
        "anime" to "BooKoo Anime After Dark",
        "edu" to "Kids Learning",
        "toy" to "Toys N Games",
        "talent" to "Talent N Awards",
        "info" to "Random TV",
        "bball" to "Retro ESPN",
        "wheels" to "Cars TV",
        "hunt" to "OutDoor ManTV",
        "travel" to "OutSide Living",
        "pets" to "BooKoo Pets TV",
        "dino" to "BooKoo Dinosaurs",
        "myth" to "BooKoo Science Shows",
        "hist" to "History",
        "mil" to "BooKoo Military & Aviation",
        "dis" to "BooKoo Disaster",
        "fit" to "Day Time TV",
        "circus" to "TV Movies N Circus",
        "xmas" to "BooKoo Christmas",
        "easter" to "Holiday",
        "thanks" to "BooKoo Thanksgiving & New Year"
    )

    // The catalog channels the web config names (its values are their URLs), else the built-in ones.
    private val LIVE_NAMES: Map<String, String> = run {
        // No web config at all falls back to the built-in set.
        val cfg = WebChannels.cfg ?: return@run BUILTIN_NAMES
        // A config without a retro section also falls back.
        val r = cfg.retro ?: return@run BUILTIN_NAMES
        // Keeps catalog entries the config names, in `DEFS` order, and prefers an override name
        // over the catalog name. For example, a config naming "sit" and "vid" gives "RetroTV" for
        // "sit" and the catalog name for "vid".
        val got = DEFS.filter { it.key in r }.associate { it.key to (BUILTIN_NAMES[it.key] ?: it.name) }
        // A config whose names match no catalog key is treated like no config.
        if (got.isEmpty()) BUILTIN_NAMES else got
    }

    /**
     * Builds the channel list once, when the object is first used. Keys absent from `ORDER_IDX`
     * sort to the end via `Int.MAX_VALUE`, and the stable sort keeps them in `DEFS` order. The
     * "yt:retro-<key>" URL is what `isRetro` and `key` later parse back.
     */
    val channels: ArrayList<Channel> = DEFS.filter { it.key in LIVE_NAMES }.sortedBy { ORDER_IDX[it.key] ?: Int.MAX_VALUE }.mapTo(ArrayList()) { d ->
        Channel(LIVE_NAMES[d.key] ?: d.name, "yt:retro-${d.key}",
            "android.resource://com.renlator.bktvxmobile/drawable/${d.logo}", d.group, null, "retro-${d.key}")
    }

    // Schedule is pure math from (now, anchor), so every device plays the same moment of every lineup.
    /** The title offered when the lineup is shared to the gallery (SocialActivity). */
    @Volatile var title = ""
    /**
     * A fixed UTC midnight taken as time zero of every loop. `clear()` wipes the current time's
     * fields first, so the millisecond and other fields are zero.
     */
    internal val ANCHOR: Long = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).apply {
        clear(); set(2026, java.util.Calendar.JANUARY, 1, 0, 0, 0)
    }.timeInMillis

    /**
     * One cached result keyed by string: the minute it was computed for and a list of nullable
     * strings.
     */
    data class Memo(val minute: Long, val ps: ArrayList<String?>)
    /**
     * Concurrent cache that `parseStream` empties whenever new lineups are installed.
     */
    internal val memo = java.util.concurrent.ConcurrentHashMap<String, Memo>()

    /**
     * Built-in lineups by catalog key. They are replaced as a whole map on each successful parse,
     * so readers see either the old or the new set, never a mix.
     */
    @Volatile internal var lineups: Map<String, RetroLineup> = emptyMap()
    /**
     * Second lookup tier, consulted by `lineup` only when no built-in lineup has the key.
     */
    @Volatile internal var userLineups: Map<String, RetroLineup> = emptyMap()
    @Volatile internal var userNumbers: Map<String, Int> = emptyMap()
    /**
     * Break interval in seconds from the most recent successful parse, already clamped to
     * 60..3600.
     */
    @Volatile private var breakEverySec: Int = 1200
    /**
     * Set before loading starts, so a load that fails is not retried by later `init` calls.
     */
    @Volatile private var loaded = false
    /**
     * Set only after `loadLocal` returns. A thread that sees `loaded` true but `ready` false is
     * reading while the load is still running.
     */
    @Volatile var ready = false
    @Volatile var warmAsked = false
    /**
     * Single daemon worker: tasks run one at a time in submission order, and the thread never
     * keeps the process alive. Threads are named "retro-1", "retro-2" and so on if the executor
     * ever replaces one.
     */
    val io: ExecutorService = Executors.newSingleThreadExecutor(AtomicInteger(0).let { n ->
        ThreadFactory { r -> Thread(r, "retro-${n.incrementAndGet()}").apply { isDaemon = true } }
    })

    // Built-in lineups first, then user lineups.
    fun lineup(ch: Channel?): RetroLineup? { app?.let { init(it) }; val k = key(ch) ?: return null; return lineups[k] ?: userLineups[k] }
    /**
     * Key and name of the built-in lineups only, in the map's iteration order. User lineups are
     * not included.
     */
    fun builtinNames(): List<Pair<String, String>> = lineups.values.map { it.key to it.name }
    /**
     * A retro channel is recognised purely by its URL prefix.
     */
    fun isRetro(ch: Channel?) = ch?.url?.startsWith("yt:retro-") == true
    /**
     * True for channels whose logo is a bundled drawable, as every catalog channel's logo is.
     */
    fun blockLogo(ch: Channel?): Boolean = ch?.logo?.startsWith("android.resource://") == true
    /**
     * Recovers the catalog key from the URL, e.g. "yt:retro-80s" gives "80s". Other URLs and null
     * give null.
     */
    private fun key(ch: Channel?): String? = ch?.url?.takeIf { it.startsWith("yt:retro-") }?.removePrefix("yt:retro-")

    /** Loads the lineups ahead of the first retro channel (guide start, on Retro.io). */
    fun warmBackground(c: Context) = init(c)
    /**
     * Double-checked once-only load. The unsynchronised check keeps repeat calls from `lineup`
     * cheap, and the second check inside the lock stops two threads from both loading. The
     * application context is stored so the activity passed in is not retained.
     */
    fun init(c: Context) {
        if (app == null) app = c.applicationContext
        if (loaded) return
        synchronized(this) {
            if (loaded) return
            loaded = true; loadLocal(); ready = true
        }
    }

    // Plausible YouTube video id.
    private val ytIdRx = Regex("[\\w-]{11}")
    // Internet Archive item identifier plausibility (no slashes, bounded length).
    private val arcIdRx = Regex("[\\w.\\-]{3,120}")

    // Turns raw program/ad rows into playable items, dropping implausible or banned ids.
    private fun itemsOf(raws: List<Map<String, String>>): ArrayList<RetroItem> {
        // Ids in the stored "bad" set are dropped below. Any failure reading preferences counts as
        // an empty set.
        val bad: Set<String> = try { app?.getSharedPreferences("bookoo_retro", 0)?.getStringSet("bad", emptySet()) ?: emptySet() }
            catch (t: Throwable) { emptySet() }
        // Same preferences again, kept for the per-id measured durations. Null when there is no
        // context or the read failed.
        val prefs = try { app?.getSharedPreferences("bookoo_retro", 0) } catch (t: Throwable) { null }
        // Row order is kept: surviving items appear in the same order as their rows.
        val out = ArrayList<RetroItem>()
        raws.forEach { r ->
            val k = r["k"] ?: return@forEach
            // The kind is the first character of "k": 'y' and 'a' are kept, and a missing or empty
            // "k" drops the row.
            val kc = k.firstOrNull() ?: return@forEach
            // A missing id becomes empty, which then fails both id patterns.
            val id = r["id"] ?: ""
            // A 'y' id must be exactly 11 word characters or hyphens.
            if (kc == 'y' && !ytIdRx.matches(id)) return@forEach
            // Ids in the "bad" set are skipped even when their format is valid.
            if (kc == 'y' && id in bad) return@forEach
            // Archive items need a plausible identifier and a file.
            if (kc == 'a' && (!arcIdRx.matches(id) || r["f"].isNullOrBlank())) return@forEach
            // Any other kind is dropped here, after the kind-specific checks.
            if (kc != 'y' && kc != 'a') return@forEach
            // "d" may be text like "93.7", so it is parsed as a Double and truncated to 93.
            // Missing or unparsable values give 0.
            val raw = r["d"]?.toDoubleOrNull()?.toInt() ?: 0
            // Items shorter than 10 seconds are discarded.
            if (raw < 10) return@forEach
            // Prefer a stored measured duration when present
            val dur = if (kc == 'y' && prefs != null) {
                // A stored "dur_<id>" of at least 60 seconds replaces the listed duration. Smaller
                // stored values, including the default 0, are ignored.
                val m = prefs.getInt("dur_$id", 0)
                if (m >= 60) m else raw
            } else raw
            // Blank optional fields become null, and a missing title falls back to the id.
            out.add(RetroItem(kc, id, r["f"]?.takeIf { it.isNotBlank() }, r["t"] ?: id,
                r["s"]?.takeIf { it.isNotBlank() }, r["y"]?.takeIf { it.isNotBlank() }, dur,
                r["src"]?.takeIf { it.isNotBlank() }, r["x"]?.takeIf { it.isNotBlank() }))
        }
        // May be empty when every row is rejected. `parseStream` then skips the channel if its
        // programme list is empty.
        return out
    }

    // Cuts programmes into segments with an ad break about every breakEvery seconds;
    // startMs of each segment is its offset in the loop.
    fun build(progs: List<RetroItem>, ads: List<RetroItem>, window: Boolean, breakEvery: Int, breakTarget: Int): ArrayList<RetroSeg> {
        // Segments in play order. Each one's `startMs` is the running `cursorMs`, so the list is
        // sorted by start time, which `now` relies on for its binary search.
        val out = ArrayList<RetroSeg>()
        var cursorMs = 0L
        // Counts breaks. In window mode it picks the ad and the lap number.
        var adTurn = 0
        // Rotating position in the ad list that persists across breaks, so successive breaks
        // continue the rotation instead of restarting it.
        var adIdx = 0

        // Window mode plays a slice of one ad that moves on every lap; otherwise whole ads
        // fill about breakTarget seconds, skipping ads that name the interrupted show.
        fun addBreak(progIdx: Int) {
            // Without ads a break adds nothing, and the programme segments simply follow one
            // another.
            if (ads.isEmpty()) return
            if (!window) {
                // The interrupted show's name, from `show`, else `title`, else empty.
                val show = progs.getOrNull(progIdx)?.show ?: progs.getOrNull(progIdx)?.title ?: ""
                // Normalised to lowercase letters, digits and spaces for a loose match. Keys
                // shorter than 5 characters disable the skip test.
                val showKey = show.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9 ]"), "").trim()
                var total = 0
                var added = 0
                var skipped = 0
                // Adds ads until about `breakTarget - 30` seconds are filled, always at least one.
                // No more ads are added than the list holds. With target 120 and ads of 45, 45 and
                // 60 s, it adds 45 and 45, then stops at 90.
                while (added < ads.size && (total < breakTarget - 30 || added == 0)) {
                    val ad = ads[adIdx % ads.size]
                    // An ad whose normalised title contains the show key is passed over. Skips are
                    // capped at the list size so a list where every ad matches cannot loop
                    // forever.
                    if (skipped < ads.size && showKey.length >= 5 &&
                        ad.title.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9 ]"), "").contains(showKey)) {
                        adIdx++
                        skipped++
                        continue
                    }
                    // After the first ad, an ad that would push the break past max(180, target +
                    // 60) seconds ends the break. With target 120 the cap is 180.
                    if (added > 0 && ad.durSec + total > maxOf(180, breakTarget + 60)) break
                    // Ads are played whole, from 0 to their full length, and advance the cursor by
                    // that length.
                    out.add(RetroSeg(ad, 0, ad.durSec, true, progIdx, cursorMs))
                    cursorMs += ad.durSec * 1000L
                    total += ad.durSec
                    adIdx++
                    added++
                }
            } else {
                // Window mode takes one ad per break, in order, wrapping after the last. `lap`
                // counts full passes over the list.
                val ad = ads[adTurn % ads.size]
                val lap = adTurn / ads.size
                val dur = ad.durSec
                // Range of start offsets that keeps the slice clear of the ad's edges, at least 1.
                // For a 300 s ad and target 120: max(255, 121) - 120 = 135.
                val span = (dur - 45).coerceAtLeast(breakTarget + 1) - breakTarget
                // Each lap moves the start by 3 × target modulo the span, plus 15 s. With the
                // numbers above, laps 0, 1 and 2 start at 15, 105 and 60 seconds.
                val from = (lap.toLong() * breakTarget * 3 % span.coerceAtLeast(1)).toInt() + 15
                // The slice ends `breakTarget` seconds after its start, cut short at the ad's end.
                // The 300 s ad on lap 0 plays 15..135.
                out.add(RetroSeg(ad, from, (breakTarget + from).coerceAtMost(dur), true, progIdx, cursorMs))
                val last = out.last()
                // The cursor advances by the slice's actual length, which can be shorter than the
                // target when the ad is short.
                cursorMs += (last.to - last.from) * 1000L
            }
            adTurn++
        }

        // Seconds of programme played since the last break. It carries across programme
        // boundaries, so a break can fall inside the next show.
        var sinceBreak = 0
        progs.forEachIndexed { idx, item ->
            val dur = item.durSec.coerceAtLeast(60)
            var pos = 0
            while (pos < dur) {
                var chunk = dur - pos
                // The piece that reaches the next break point, or the rest of the programme if
                // that is shorter.
                val take = minOf(breakEvery - sinceBreak, chunk)
                val rest = chunk - take
                // A remainder of up to a minute stays with this segment instead of following the break.
                if (rest !in 1..60) chunk = take
                val end = pos + chunk
                out.add(RetroSeg(item, pos, end, false, idx, cursorMs))
                cursorMs += chunk * 1000L
                sinceBreak += chunk
                // A segment that ran past the interval, because it kept its remainder, still
                // triggers just one break, and the counter restarts at 0.
                if (sinceBreak >= breakEvery) {
                    addBreak(idx)
                    sinceBreak = 0
                }
                pos = end
            }
        }
        // Closes the loop with a break if more than half an interval has played since the last
        // one. With interval 1200 that means over 600 s. It is attributed to the final programme.
        if (sinceBreak > breakEvery / 2) addBreak(progs.size - 1)
        return out
    }

    private fun parseStream(st: java.io.InputStream, src: String): Boolean {
        return try {
        // Streams the JSON token by token instead of building a full tree. Any malformed input
        // throws and lands in the catch below.
        val r = android.util.JsonReader(st.reader())
        // Defaults used when neither the file nor any channel supplies break settings.
        var breakEvery = 1200; var breakTarget = 120
        val raws = ArrayList<RawCh>()
        r.beginObject()
        while (r.hasNext()) {
            // Top-level keys. Unknown keys are skipped with their whole value.
            when (r.nextName()) {
                "channels" -> {
                    r.beginArray()
                    while (r.hasNext()) {
                        // Scalar fields of one channel, as text.
                        val o = HashMap<String, String>()
                        val progs = ArrayList<HashMap<String, String>>()
                        val ads = ArrayList<HashMap<String, String>>()
                        r.beginObject()
                        while (r.hasNext()) {
                            // Only the programme and ad arrays are read as item lists. Other
                            // nested values are dropped by `parseStreamStr`.
                            when (val n = r.nextName()) {
                                "programmes" -> parseStreamItemList(r, progs)
                                "ads" -> parseStreamItemList(r, ads)
                                else -> parseStreamStr(r)?.let { o[n] = it }
                            }
                        }
                        r.endObject()
                        // Channel objects without "key" are read through but discarded.
                        val key = o["key"]
                        if (key != null) {
                            val ch = RawCh(key)
                            ch.name = o["name"]
                            ch.era = o["era"]
                            // Any mode other than "window" later builds whole-ad breaks.
                            ch.mode = o["mode"] ?: "list"
                            // Numbers arrive as text; parse them through Double.
                            breakEvery = o["breakEverySec"]?.toDoubleOrNull()?.toInt() ?: breakEvery
                            breakTarget = o["breakTargetSec"]?.toDoubleOrNull()?.toInt() ?: breakTarget
                            ch.progs.addAll(progs)
                            ch.ads.addAll(ads)
                            raws.add(ch)
                        }
                    }
                    r.endArray()
                }
                "breakEverySec" -> breakEvery = parseStreamStr(r)?.toDoubleOrNull()?.toInt() ?: 0
                "breakTargetSec" -> breakTarget = parseStreamStr(r)?.toDoubleOrNull()?.toInt() ?: 0
                else -> r.skipValue()
            }
        }
        r.endObject()

        // Example: 0 or an unreadable value becomes 60 s here, and 30 s for the target below.
        breakEvery = breakEvery.coerceIn(60, 3600)
        // Break length is kept between 30 and 360 seconds.
        breakTarget = breakTarget.coerceIn(30, 360)
        // Built into a fresh map and only published when non-empty, so a failed parse leaves the
        // current lineups untouched.
        val out = HashMap<String, RetroLineup>()
        for (rc in raws) {
            // Lineup keys not in `JSON_KEY` are ignored.
            val k = JSON_KEY[rc.key] ?: continue
            // In the episode order chosen on the channel's pop-up, as user lineups are.
            val progs = UserSources.ordered(k, itemsOf(rc.progs))
            val ads = itemsOf(rc.ads)
            // A channel with no playable programmes gets no lineup. Ads alone are not enough.
            if (progs.isEmpty()) continue
            // The lineup name and era fall back to the catalog key when missing.
            out[k] = RetroLineup(k, rc.name ?: k, rc.era ?: k, progs, build(progs, ads, rc.mode == "window", breakEvery, breakTarget))
        }
        // An empty result counts as failure, which makes `loadLocal` try the next source.
        if (out.isEmpty()) false
        else {
            breakEverySec = breakEvery
            // Publishing replaces the map reference in one write. Both memo caches are cleared
            // after it.
            lineups = out; memo.clear(); YtChannels.memo.clear()
            android.util.Log.i("BooKooRetro", "parsed $src (stream)")
            true
        }
    } catch (t: Throwable) { android.util.Log.w("BooKooRetro", "parseStream $src: $t"); false }
    }

    /**
     * Holds one channel's raw text rows until all channels have been read, so the shared break
     * settings are known before any lineup is built.
     */
    private class RawCh(val key: String) {
        var name: String? = null; var era: String? = null; var mode = "list"
        val progs = ArrayList<HashMap<String, String>>()
        val ads = ArrayList<HashMap<String, String>>()
    }

    /**
     * Reads an array of flat objects into string maps. Nested values inside an item are dropped,
     * and an item with no fields still adds an empty map, which `itemsOf` later rejects.
     */
    private fun parseStreamItemList(r: android.util.JsonReader, list: ArrayList<HashMap<String, String>>) {
        r.beginArray()
        while (r.hasNext()) {
            // Initial capacity of 12.
            val o = HashMap<String, String>(12)
            r.beginObject()
            while (r.hasNext()) { val n = r.nextName(); parseStreamStr(r)?.let { o[n] = it } }
            r.endObject()
            list.add(o)
        }
        r.endArray()
    }

    // Reads a scalar as text; JSON null and non-scalar values give null.
    private fun parseStreamStr(r: android.util.JsonReader): String? = when (r.peek()) {
        // Null must be consumed explicitly to move the reader past it.
        android.util.JsonToken.NULL -> { r.nextNull(); null }
        // Numbers are read as text, keeping their literal form, so callers parse them themselves.
        android.util.JsonToken.STRING, android.util.JsonToken.NUMBER -> r.nextString()
        // Booleans become "true" or "false".
        android.util.JsonToken.BOOLEAN -> r.nextBoolean().toString()
        else -> { r.skipValue(); null }
    }

    /**
     * Picks the lineup source and publishes it through `parseStream`. It does nothing without a
     * stored application context, which `init` sets first.
     */
    fun loadLocal() {
        // Start time, used only for the timing in the final log line.
        val t = System.currentTimeMillis()
        val c = app ?: return
        // Drop leftovers of the former remote schedule cache.
        val prefs = try { c.getSharedPreferences("bookoo_retro", 0) } catch (_: Throwable) { null }
        // Removes the old "json" entry if present, ignoring failures.
        if (prefs != null && prefs.contains("json")) try { prefs.edit().remove("json").apply() } catch (_: Throwable) {}
        // Failures deleting the old file are ignored so loading still proceeds.
        try {
            val legacy = java.io.File(c.filesDir, "retro_remote.json")
            if (legacy.exists()) legacy.delete()
        } catch (_: Throwable) {}
        // Only the web cache is read; without it the bundled asset is used.
        val webFile = if (WebChannels.appCtx != null && WebChannels.cfg != null) java.io.File(WebChannels.appCtx!!.filesDir, "web_retro.json").takeIf { it.isFile } else null
        // An exception while reading is treated the same as a parse that found no lineups.
        val webParsed = if (webFile != null) {
            try { webFile.inputStream().use { parseStream(it, "web") } } catch (t: Throwable) { android.util.Log.w("BooKooRetro", "web: $t"); false }
        } else false
        // A web cache that fails to parse is dropped together with its stored version.
        if (webFile != null && !webParsed) WebChannels.appCtx?.let { cx ->
            try {
                // Deletes the web channel config, the retro file and the stored "v" value
                // together.
                java.io.File(cx.filesDir, "web_channels.json").delete()
                webFile.delete()
                cx.getSharedPreferences("bookoo_web", 0).edit().remove("v").apply()
            } catch (_: Throwable) {}
        }
        // Tracks whether any source succeeded, for the log only. With neither source parsed, the
        // lineups stay as they were, empty on a first load.
        var ok = webParsed
        // Bundled fallback, tried only when the web file was absent or failed.
        if (!ok) try { c.assets.open("retro_channels.json").use { parseStream(it, "asset") }.let { ok = it } }
            catch (t: Throwable) { android.util.Log.w("BooKooRetro", "asset: $t") }
        // Logs success, elapsed time, and each lineup's segment count and loop length.
        android.util.Log.i("BooKooRetro", "loaded=$ok in ${System.currentTimeMillis() - t}ms ${lineups.values.joinToString { "${it.key}:${it.segs.size}seg/${it.loopMs}ms" }}")
    }

    // Math-only schedule lookup: (segment index, offset in seconds) at the given wall time.
    fun now(c: Channel, wall: Long = System.currentTimeMillis()): Pair<Int, Int>? {
        // Goes through `lineup`, so it also triggers the one-time load when the context is known.
        val rl = lineup(c) ?: return null
        // Loop length of the lineup in milliseconds.
        val loop = rl.loopMs
        // A zero-length loop has no position to report.
        if (loop <= 0) return null
        // Position within the current lap. `floorMod` keeps it non-negative even for times before
        // `ANCHOR`. With a 3,600,000 ms loop, a wall time 7,500,000 ms after the anchor gives
        // 300,000.
        val t = Math.floorMod(wall - ANCHOR, loop)
        val segs = rl.segs
        // Binary search for the last segment whose start is at or before `t`. Rounding `mid` up
        // stops `lo = mid` from looping forever.
        var lo = 0; var hi = segs.size - 1
        // Segments starting at 0, 1,200,000 and 1,320,000 ms with `t` = 1,250,000 end on index 1.
        while (lo < hi) { val mid = (lo + hi + 1) / 2; if (segs[mid].startMs <= t) lo = mid else hi = mid - 1 }
        val s = segs[lo]
        // Offset in whole seconds into the segment, counted from the segment's own start, clamped
        // to 0..length-1. For index 1 above it gives 50. The caller adds the segment's `from` to
        // reach a media position.
        return lo to (((t - s.startMs) / 1000).toInt().coerceIn(0, (s.to - s.from - 1).coerceAtLeast(0)))
    }

}
