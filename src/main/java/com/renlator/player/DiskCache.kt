package com.renlator.player

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's lineup cache on disk (not coil's image cache): the Pro channels in pro_channels.json, read
 * back by [ProSources.cachedOrDisk], and the free channels in free_channels.json.
 */
object DiskCache {
    /** Lays the Pro channels out behind the free ones with the saved layout; returns the guide's channels. */
    fun layoutCatalogue(c: Context, pro: List<Channel>, free: List<Channel>): List<Channel> {
        ProSources.index(pro)
        ProSources.cache = pro
        Repo.all = free + pro
        Repo.applyLayout()
        return Repo.channels
    }

    fun saveFree(c: Context) = write(File(c.filesDir, "free_channels.json"), null,
        ProSources.cache.toHashSet().let { pro -> Repo.channels.filter { it !in pro } })

    fun savePro(c: Context) = write(File(c.filesDir, "pro_channels.json"), ProSources.sig(c), ProSources.cache)

    // Same short keys as ProSources.cachedOrDisk reads; written to a .part file, then renamed.
    private fun write(f: File, sig: String?, list: List<Channel>) {
        val a = JSONArray()
        for (ch in list) a.put(JSONObject().put("n", ch.name).put("u", ch.url).put("l", ch.logo.orEmpty())
            .put("g", ch.group).put("e", ch.epgId.orEmpty()).put("s", ch.streamId.orEmpty()).put("d", ch.direct.orEmpty()))
        val part = File(f.path + ".part")
        part.writeText(JSONObject().put("sig", sig ?: "").put("channels", a).toString())
        if (!part.renameTo(f)) part.delete()
    }
}
