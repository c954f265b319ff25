/*
 * Maps one argument to a value by kind: kinds 0 to 13 give a plug-in's count from the shared
 * preferences file "bookoo_free" or from UserSources, and the rest turn a single object into a hex
 * pair, a flag, a label or a key string. The companion holds one ready instance for each kind from
 * 0 to 25, and CataloguePluginCounts calls instances 0 to 13 and casts each result to Int.
 */
package com.renlator.player

import android.content.Context
import java.net.URLEncoder

/**
 * One shared function type whose behaviour is chosen by kind. Every branch casts p1 to the type
 * it expects, so passing the wrong argument type throws ClassCastException.
 */
internal class SharedValueFns(private val kind: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return when (kind) {
    0 -> {
        val context = (p1 as Context)
        val sp = context.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
        // A missing preference and a stored null both reach countIfSet as an empty string.
        val remote = sp.getString("pro_xt_url", "") ?: ""
        Plugins.countIfSet(remote)
    }
    
    // Kinds 1 to 6, 9 and 10 each report the size of the pair list UserSources keeps under one
    // key.
    1 -> {
        val context = (p1 as Context)
        UserSources.pairs(context, "us_link").size
    }
    
    2 -> {
        val context = (p1 as Context)
        UserSources.pairs(context, "us_ia").size
    }
    
    3 -> {
        val context = (p1 as Context)
        UserSources.pairs(context, "us_site").size
    }
    
    4 -> {
        val context = (p1 as Context)
        UserSources.pairs(context, "us_peer").size
    }
    
    5 -> {
        val context = (p1 as Context)
        UserSources.pairs(context, "us_ody").size
    }
    
    6 -> {
        val context = (p1 as Context)
        UserSources.pairs(context, "us_pod").size
    }
    
    // Kinds 7, 8, 11 and 13 count a saved server by its name field; with no object saved, an empty
    // name goes to countIfSet.
    7 -> {
        val context = (p1 as Context)
        val e = UserSources.obj(context, "us_abs")
        Plugins.countIfSet(e?.optString("name") ?: "")
    }
    
    8 -> {
        val context = (p1 as Context)
        val e = UserSources.obj(context, "us_navi")
        Plugins.countIfSet(e?.optString("name") ?: "")
    }
    
    9 -> {
        val context = (p1 as Context)
        UserSources.pairs(context, "us_funk").size
    }
    
    10 -> {
        val context = (p1 as Context)
        UserSources.pairs(context, "us_mxc").size
    }
    
    11 -> {
        val context = (p1 as Context)
        val e = UserSources.obj(context, "us_emby")
        Plugins.countIfSet(e?.optString("name") ?: "")
    }
    
    // Kind 12 gets its name from UserSources.plexName instead of a stored object.
    12 -> {
        val context = (p1 as Context)
        Plugins.countIfSet(UserSources.plexName(context))
    }
    
    13 -> {
        val context = (p1 as Context)
        val e = UserSources.obj(context, "us_jelly")
        Plugins.countIfSet(e?.optString("name") ?: "")
    }
    
    // Only the low byte is kept, then formatted as two lowercase hex digits: 255 becomes byte -1
    // and prints "ff", and 300 keeps 44 and prints "2c"; kind 23 does the same.
    14 -> {
        "%02x".format((p1 as Number).toByte())
    }
    
    15 -> {
        val channel = (p1 as Channel)
        val c = ProSources.cache
        val g: String = channel.group
        val name: String = channel.name
        // gAfter is the group's text after the first "• ", or the whole group when there is none,
        // so "Sports • Deportes" gives "Deportes".
        val gAfter = g.substringAfter("• ", g)
        // true when the group or the channel name looks non-English
        val foreignSignal = run {
            // Each text is tried three ways and the first match wins: raw against NON_LATIN,
            // trimmed against NON_EN_CODE, and lowercased with every run of characters outside a-z
            // and 0-9 turned into one space against NON_EN_WORD, so "Canal+ HD!" is tested as
            // "canal hd ".
            val gAfterNorm = gAfter.lowercase().replace(Regex("[^a-z0-9]+"), " ")
            val nameNorm = name.lowercase().replace(Regex("[^a-z0-9]+"), " ")
            when {
                ProSources.NON_LATIN.containsMatchIn(gAfter) -> true
                ProSources.NON_LATIN.containsMatchIn(name) -> true
                ProSources.NON_EN_CODE.containsMatchIn(gAfter.trim()) -> true
                ProSources.NON_EN_CODE.containsMatchIn(name.trim()) -> true
                ProSources.NON_EN_WORD.containsMatchIn(gAfterNorm) -> true
                ProSources.NON_EN_WORD.containsMatchIn(nameNorm) -> true
                else -> false
            }
        }
        foreignSignal
    }
    
    16 -> {
        // Loop length is in whole minutes by integer division: a loopMs of 5,400,000 shows 90 min,
        // and anything under 60,000 shows 0 min.
        val lineup = (p1 as RetroLineup)
        "${lineup.name}: ${lineup.programmes.size} programmes, ${lineup.breaks} breaks, loop ${lineup.loopMs / 60000} min"
    }
    
    17 -> {
        val it = (p1 as Profiles.UserProfile)
        it.name
    }
    
    18 -> {
        val entry = (p1 as Map.Entry<*, *>)
        "${entry.key}: ${entry.value}"
    }
    
    19 -> {
        val msg = (p1 as Social.Msg)
        msg.id
    }
    
    20 -> {
        // The second element must be a CharSequence or the cast throws; a blank one leaves just
        // the title.
        val (title, by) = (p1 as Pair<*, *>)
        "$title" + (if ((by as CharSequence).isBlank()) "" else "  •  📺 $by")
    }
    
    21 -> {
        val pair = (p1 as Pair<*, *>)
        pair.first as CharSequence
    }
    
    // Both sides must be Strings and are form-encoded by URLEncoder, which turns a space into "+":
    // ("q", "a b") gives "q=a+b".
    22 -> {
        val (keyRaw, valueRaw) = (p1 as Pair<*, *>)
        URLEncoder.encode(keyRaw as String, "UTF-8") + "=" + URLEncoder.encode(valueRaw as String, "UTF-8")
    }
    
    23 -> {
        "%02x".format((p1 as Number).toByte())
    }
    
    // Builds a key from the channel's key, name hash, item count, first item id and first file's
    // hash; with no items the last two parts are empty and "".hashCode() is 0, so the key ends in
    // ":0::0".
    24 -> {
        val userChannel = (p1 as UserSources.UCh)
        val nameHash = userChannel.name.hashCode()
        val itemsList = userChannel.items
        val intCount = itemsList.size
        val firstId = itemsList.firstOrNull()?.id ?: ""
        val firstFile = itemsList.firstOrNull()?.file ?: ""
        "${userChannel.key}:$nameHash:$intCount:$firstId:${firstFile.hashCode()}"
    }
    
    else -> {
        // Any kind above 24, including 25 from the companion, expects a YtVideo and returns its id
        // and duration joined by a colon.
        val video = (p1 as YtVideo)
        "${video.id}:${video.durSec}"
    }
}
    }
    /**
     * One shared instance per kind, 0 to 25, so callers need not build their own.
     */
    companion object {
        val instance0 = SharedValueFns(0)
        
        val instance1 = SharedValueFns(1)
        
        val instance2 = SharedValueFns(2)
        
        val instance3 = SharedValueFns(3)
        
        val instance4 = SharedValueFns(4)
        
        val instance5 = SharedValueFns(5)
        
        val instance6 = SharedValueFns(6)
        
        val instance7 = SharedValueFns(7)
        
        val instance8 = SharedValueFns(8)
        
        val instance9 = SharedValueFns(9)
        
        val instance10 = SharedValueFns(10)
        
        val instance11 = SharedValueFns(11)
        
        val instance12 = SharedValueFns(12)
        
        val instance13 = SharedValueFns(13)
        
        val instance14 = SharedValueFns(14)
        
        val instance15 = SharedValueFns(15)
        
        val instance16 = SharedValueFns(16)
        
        val instance17 = SharedValueFns(17)
        
        val instance18 = SharedValueFns(18)
        
        val instance19 = SharedValueFns(19)
        
        val instance20 = SharedValueFns(20)
        
        val instance21 = SharedValueFns(21)
        
        val instance22 = SharedValueFns(22)
        
        val instance23 = SharedValueFns(23)
        
        val instance24 = SharedValueFns(24)
        
        val instance25 = SharedValueFns(25)
        
    }
}

/** The counts ([Plugins.Plugin.n]) kept as [SharedValueFns] 0 to 13, under the catalogue's names. */
internal object CataloguePluginCounts {
    fun xtream(c: Context) = SharedValueFns.instance0(c) as Int
    fun cloudDirect(c: Context) = SharedValueFns.instance1(c) as Int
    fun internetArchive(c: Context) = SharedValueFns.instance2(c) as Int
    fun sites(c: Context) = SharedValueFns.instance3(c) as Int
    fun peertube(c: Context) = SharedValueFns.instance4(c) as Int
    fun odysee(c: Context) = SharedValueFns.instance5(c) as Int
    fun podcasts(c: Context) = SharedValueFns.instance6(c) as Int
    fun audiobookshelf(c: Context) = SharedValueFns.instance7(c) as Int
    fun navidrome(c: Context) = SharedValueFns.instance8(c) as Int
    fun funkwhale(c: Context) = SharedValueFns.instance9(c) as Int
    fun mixcloud(c: Context) = SharedValueFns.instance10(c) as Int
    fun emby(c: Context) = SharedValueFns.instance11(c) as Int
    fun plex(c: Context) = SharedValueFns.instance12(c) as Int
    fun jellyfin(c: Context) = SharedValueFns.instance13(c) as Int
}
