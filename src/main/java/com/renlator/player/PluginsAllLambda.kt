package com.renlator.player

import android.content.Context
import java.net.URLEncoder

/**
 * One shared function type whose behaviour is chosen by classId. Every branch casts p1 to the type
 * it expects, so passing the wrong argument type throws ClassCastException.
 */
internal class PluginsAllLambda(private val classId: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return when (classId) {
    0 -> {
        val config = (p1 as Context)
        val sp = config.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
        // A missing preference and a stored null both reach normalizeName as an empty string.
        val remote = sp.getString("pro_xt_url", "") ?: ""
        Plugins.normalizeName(remote)
    }
    
    1 -> {
        val config = (p1 as Context)
        UserSources.pairs(config, "us_link").size
    }
    
    2 -> {
        val config = (p1 as Context)
        UserSources.pairs(config, "us_ia").size
    }
    
    3 -> {
        val config = (p1 as Context)
        UserSources.pairs(config, "us_site").size
    }
    
    4 -> {
        val config = (p1 as Context)
        UserSources.pairs(config, "us_peer").size
    }
    
    5 -> {
        val config = (p1 as Context)
        UserSources.pairs(config, "us_ody").size
    }
    
    6 -> {
        val config = (p1 as Context)
        UserSources.pairs(config, "us_pod").size
    }
    
    7 -> {
        val config = (p1 as Context)
        val e = UserSources.obj(config, "us_abs")
        // A missing entry or a missing "name" field both fall back to an empty string.
        Plugins.normalizeName(e?.optString("name") ?: "")
    }
    
    8 -> {
        val config = (p1 as Context)
        val e = UserSources.obj(config, "us_navi")
        Plugins.normalizeName(e?.optString("name") ?: "")
    }
    
    9 -> {
        val config = (p1 as Context)
        UserSources.pairs(config, "us_funk").size
    }
    
    10 -> {
        val config = (p1 as Context)
        UserSources.pairs(config, "us_mxc").size
    }
    
    11 -> {
        val config = (p1 as Context)
        val e = UserSources.obj(config, "us_emby")
        Plugins.normalizeName(e?.optString("name") ?: "")
    }
    
    12 -> {
        val config = (p1 as Context)
        Plugins.normalizeName(UserSources.plexName(config))
    }
    
    13 -> {
        val config = (p1 as Context)
        val e = UserSources.obj(config, "us_jelly")
        Plugins.normalizeName(e?.optString("name") ?: "")
    }
    
    14 -> {
        "%02x".format((p1 as Number).toByte())
    }
    
    15 -> {
        val channel = (p1 as Channel)
        val c = ProSources.cache
        val g: String = channel.group
        val name: String = channel.name
        // Takes the text after the first "• ". A group without that marker is used whole, so "UK •
        // Sport" gives "Sport" and "Sport" stays "Sport".
        val gAfter = g.substringAfter("• ", g)
        // true when the group or the channel name looks non-English
        val foreignSignal = run {
            // Runs of anything outside a-z and 0-9 collapse to one space, so "Sky-News HD!"
            // becomes "sky news hd ".
            val gAfterNorm = gAfter.lowercase().replace(Regex("[^a-z0-9]+"), " ")
            val nameNorm = name.lowercase().replace(Regex("[^a-z0-9]+"), " ")
            when {
                // Stops at the first hit. Script checks use the raw text, code checks use trimmed
                // text, and word checks use the normalized text.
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
        val logo = (p1 as RetroLineup)
        "${logo.name}: ${logo.programmes.size} programmes, ${logo.breaks} breaks, loop ${logo.loopMs / 60000} min"
    }
    
    17 -> {
        val it = (p1 as Profiles.P)
        it.name
    }
    
    18 -> {
        val entryValue = (p1 as Map.Entry<*, *>)
        "${entryValue.key}: ${entryValue.value}"
    }
    
    19 -> {
        val msg = (p1 as Social.Msg)
        msg.id
    }
    
    20 -> {
        val (title, by) = (p1 as Pair<*, *>)
        "$title" + (if ((by as CharSequence).isBlank()) "" else "  •  📺 $by")
    }
    
    21 -> {
        val pair = (p1 as Pair<*, *>)
        pair.first as CharSequence
    }
    
    22 -> {
        val (keyRaw, valueRaw) = (p1 as Pair<*, *>)
        // Form encoding turns a space into "+". A null key or value fails the String cast.
        URLEncoder.encode(keyRaw as String, "UTF-8") + "=" + URLEncoder.encode(valueRaw as String, "UTF-8")
    }
    
    23 -> {
        "%02x".format((p1 as Number).toByte())
    }
    
    24 -> {
        val ctr = (p1 as UserSources.UCh)
        // The key changes only when the key, name, item count or first item changes. Edits to
        // later items leave it the same.
        val nameHash = ctr.name.hashCode()
        val itemsList = ctr.items
        val intCount = itemsList.size
        val firstId = itemsList.firstOrNull()?.id ?: ""
        val firstFile = itemsList.firstOrNull()?.file ?: ""
        "${ctr.key}:$nameHash:$intCount:$firstId:${firstFile.hashCode()}"
    }
    
    else -> {
        // Reached by every id outside 0..24, which here means instance25.
        val video = (p1 as YtVideo)
        "${video.id}:${video.durSec}"
    }
}
    }
    companion object {
        /**
         * One shared instance per id, so callers never allocate a new one.
         */
        val instance0 = PluginsAllLambda(0)
        
        val instance1 = PluginsAllLambda(1)
        
        val instance2 = PluginsAllLambda(2)
        
        val instance3 = PluginsAllLambda(3)
        
        val instance4 = PluginsAllLambda(4)
        
        val instance5 = PluginsAllLambda(5)
        
        val instance6 = PluginsAllLambda(6)
        
        val instance7 = PluginsAllLambda(7)
        
        val instance8 = PluginsAllLambda(8)
        
        val instance9 = PluginsAllLambda(9)
        
        val instance10 = PluginsAllLambda(10)
        
        val instance11 = PluginsAllLambda(11)
        
        val instance12 = PluginsAllLambda(12)
        
        val instance13 = PluginsAllLambda(13)
        
        val instance14 = PluginsAllLambda(14)
        
        val instance15 = PluginsAllLambda(15)
        
        val instance16 = PluginsAllLambda(16)
        
        val instance17 = PluginsAllLambda(17)
        
        val instance18 = PluginsAllLambda(18)
        
        val instance19 = PluginsAllLambda(19)
        
        val instance20 = PluginsAllLambda(20)
        
        val instance21 = PluginsAllLambda(21)
        
        val instance22 = PluginsAllLambda(22)
        
        val instance23 = PluginsAllLambda(23)
        
        val instance24 = PluginsAllLambda(24)
        
        val instance25 = PluginsAllLambda(25)
        
    }
}

/** The counts ([Plugins.Plugin.n]) kept as [PluginsAllLambda] 0 to 13, under the catalogue's names. */
internal object PluginsAll3 {
    fun xtream(c: Context) = PluginsAllLambda.instance0(c) as Int
    fun cloudDirect(c: Context) = PluginsAllLambda.instance1(c) as Int
    fun internetArchive(c: Context) = PluginsAllLambda.instance2(c) as Int
    fun sites(c: Context) = PluginsAllLambda.instance3(c) as Int
    fun peertube(c: Context) = PluginsAllLambda.instance4(c) as Int
    fun odysee(c: Context) = PluginsAllLambda.instance5(c) as Int
    fun podcasts(c: Context) = PluginsAllLambda.instance6(c) as Int
    fun audiobookshelf(c: Context) = PluginsAllLambda.instance7(c) as Int
    fun navidrome(c: Context) = PluginsAllLambda.instance8(c) as Int
    fun funkwhale(c: Context) = PluginsAllLambda.instance9(c) as Int
    fun mixcloud(c: Context) = PluginsAllLambda.instance10(c) as Int
    fun emby(c: Context) = PluginsAllLambda.instance11(c) as Int
    fun plex(c: Context) = PluginsAllLambda.instance12(c) as Int
    fun jellyfin(c: Context) = PluginsAllLambda.instance13(c) as Int
}
