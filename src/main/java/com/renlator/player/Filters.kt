/*
 * Holds the user's channel filters as shared mutable state, loads them once from shared
 * preferences and writes them back as JSON, and offers checks for a channel's region tag, quality
 * tier and group. init has to run before save, because save does nothing while app is null. save
 * also empties matchers and then asks Repo to reapply the filters. The region, quality and group
 * checks depend only on their input and the regexes declared here.
 */
package com.renlator.player

import android.content.Context
import java.util.HashMap
import java.util.HashSet
import java.util.regex.Pattern
import kotlin.text.Regex
import org.json.JSONArray
import org.json.JSONObject

// User filters, persisted to prefs, plus pure region/quality predicates.
object Filters {
    @JvmField var app: Context? = null
    val hiddenCats = HashSet<String>()
    val hiddenTypes = HashSet<String>()
    val hiddenRegions = HashSet<String>()
    val hiddenQuality = HashSet<String>()
    val keywords = HashMap<String, String>()
    @JvmField var include = ""
    @JvmField var exclude = ""
    @JvmField var guideOnly = false
    @JvmField var dedupe = false
    @JvmField var bypass = false
    @JvmField @Volatile var hiddenCount = 0

    /**
     * linkedMapOf keeps these type names in insertion order when iterated; each value is one
     * comma-separated string of lowercase terms.
     */
    val TYPES = linkedMapOf(
        "Sports" to "sport,espn,fox sports,bein,dazn,nba,nfl,nhl,mlb,ufc,wwe,golf,tennis,f1,racing,soccer,football,cricket,sky sports,bt sport,tsn,sportsnet,eurosport,arena",
        "News" to "news,cnn,bbc world,msnbc,cnbc,bloomberg,al jazeera,sky news,fox news,euronews,france 24,newsmax,cbc news",
        "Movies" to "movie,cinema,film,hbo,cinemax,showtime,starz,amc,tcm,mgm,paramount,sony movies,filmbox,cine",
        "Kids" to "kids,kid,cartoon,disney,nick,junior,boomerang,baby,cbeebies,pbs kids,toon",
        "Music" to "music,mtv,vh1,bet jams,cmt,radio,hits,concert,jukebox,vevo",
        "Entertainment" to "entertainment,comedy,tlc,bravo,e!,lifetime,a&e,fx,tbs,tnt,usa network,syfy,hgtv,food,travel,reality",
        "Documentary" to "documentary,docu,discovery,national geographic,nat geo,history,animal planet,science,smithsonian,investigation",
        "Religious" to "religio,church,gospel,christian,god,catholic,islam,quran,daystar,tbn,ewtn,faith,bible",
        "Adult/XXX" to "xxx,adult,18+,porn,playboy,hustler,brazzers,redlight,private,vivid,dorcel,penthouse",
        "PPV/Events" to "ppv,pay per view,event,live event,fight night,boxing",
        "24/7" to "24/7,24-7,247,24x7",
        "Local" to "local,abc,cbs,nbc,fox ,pbs,cw,wabc,wcbs,wnbc,kabc,ktla"
    )
    val QUALITY = listOf("4K/UHD", "FHD", "HD", "SD")
    /**
     * This runs on text whose non-alphanumeric runs have become single spaces, so "(^| )" and "(
     * |$)" act as word edges: "NFL-Sunday" becomes "nfl sunday" and matches, but "nflx" does not.
     */
    val wantedRx = Regex("(^| )(ppv ?1|nfl|mlb|ncaa|nhl|nba)( |$)")
    val adultRx = Regex("xxx|adult|18\\+|porn")
    val matchers = HashMap<String, List<(String) -> Boolean>>()
    /**
     * Matches a 2–4 letter prefix, with or without brackets, followed by |, : or -; "[us] | CNN"
     * gives "us" and "UK: BBC" gives "UK", while "CNN HD" gives nothing.
     */
    val regionRx = Regex("^\\s*\\[?([A-Za-z]{2,4})\\]?\\s*[|:\\-]")
    val q4k = Regex("\\b(4k|uhd|2160p?)\\b")
    val qfhd = Regex("\\b(fhd|1080p?)\\b")
    val qhd = Regex("\\b(hd|720p?)\\b")
    val qsd = Regex("\\bsd\\b")

    fun hay(c: Channel) = (c.name + " " + c.group).lowercase()

    fun init(c: Context) {
        // Only the first call loads prefs, and later calls never reload them.
        if (app != null) return
        app = c.applicationContext
        val p = c.getSharedPreferences("bookoo", Context.MODE_PRIVATE)
        val s = p.getString("filters", "") ?: ""
        // Adult channels stay hidden until the user has saved filters.
        if (s.isBlank()) { hiddenTypes.add("Adult/XXX"); return }

        // Adds to the existing sets without clearing them first.
        fun arr(o: JSONObject, key: String, target: HashSet<String>) {
            o.optJSONArray(key)?.let { a -> for (i in 0 until a.length()) target.add(a.getString(i)) }
        }

        // If parsing fails partway, keys applied before the failure remain, and Adult/XXX is added
        // as well.
        try {
            val o = JSONObject(s)
            arr(o, "cat", hiddenCats)
            arr(o, "type", hiddenTypes)
            arr(o, "reg", hiddenRegions)
            arr(o, "q", hiddenQuality)
            o.optJSONObject("kw")?.let { k -> for (key in k.keys()) keywords[key] = k.getString(key) }
            // Missing keys read as "" or false.
            include = o.optString("inc"); exclude = o.optString("exc")
            guideOnly = o.optBoolean("guide"); dedupe = o.optBoolean("dup"); bypass = o.optBoolean("all")
        } catch (e: Exception) { hiddenTypes.add("Adult/XXX") }
    }

    fun region(c: Channel): String? {
        // The group is tried only when the name has no region prefix.
        val m = regionRx.find(c.name) ?: regionRx.find(c.group)
        return m?.groupValues?.get(1)?.uppercase()
    }
    fun quality(c: Channel): String {
        val n = c.name.lowercase()
        // The first matching tier wins, so "ESPN FHD 1080p" gives FHD, and a name with no tag
        // defaults to HD.
        return when {
            q4k.containsMatchIn(n) -> "4K/UHD"
            qfhd.containsMatchIn(n) -> "FHD"
            qhd.containsMatchIn(n) -> "HD"
            qsd.containsMatchIn(n) -> "SD"
            else -> "HD"
        }
    }
    fun save() {
        val ctx = app ?: return
        val o = JSONObject()
        o.put("cat", JSONArray(hiddenCats.toList())); o.put("type", JSONArray(hiddenTypes.toList()))
        o.put("reg", JSONArray(hiddenRegions.toList())); o.put("q", JSONArray(hiddenQuality.toList()))
        o.put("kw", JSONObject(keywords)); o.put("inc", include); o.put("exc", exclude)
        o.put("guide", guideOnly); o.put("dup", dedupe); o.put("all", bypass); o.put("m31", true)
        // apply() commits the write in the background rather than blocking.
        ctx.getSharedPreferences("bookoo", Context.MODE_PRIVATE).edit().putString("filters", o.toString()).apply()
        // matchers is emptied before Repo.applyFilters runs, so that call finds no entries from
        // before the change.
        matchers.clear()
        Repo.applyFilters()
    }

    fun wantedGroup(groupRaw: String?): Boolean {
        if (groupRaw.isNullOrBlank()) return false
        val g = groupRaw.lowercase()
        // Adult terms are checked on the raw lowercase text, because the normalization below would
        // strip the "+" from "18+".
        if (adultRx.containsMatchIn(g)) return false
        val n = Pattern.compile("[^a-z0-9]+").matcher(g).replaceAll(" ").trim()
        return wantedRx.containsMatchIn(n)
    }

}
