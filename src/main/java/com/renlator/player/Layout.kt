/*
 * Keeps the user's channel layout (group order, hidden groups and channels, channel-to-group
 * moves, per-group channel order, favourites) in shared mutable collections. init loads them once
 * from a JSON string in SharedPreferences, and save writes them back. save needs a prior init,
 * because it returns silently while no context is stored. Both save and reload finish by calling
 * Repo.applyLayout.
 */
package com.renlator.player

object Layout {
    val groupOrder = ArrayList<String>()
    val hiddenGroups = HashSet<String>()
    val hiddenCh = HashSet<String>()
    val chGroup = HashMap<String, String>()
    val chOrder = HashMap<String, ArrayList<String>>()
    // Favoriler — kanal anahtarlarının (key) sıralı listesi.
    val favs = ArrayList<String>()
    private var app: android.content.Context? = null

    fun init(c: android.content.Context) {
        // Only the first call loads data. Later calls would otherwise append the same entries
        // again, because the loads below use +=.
        if (app != null) return
        app = c.applicationContext
        // A missing "layout" entry reads as an empty string, so the collections stay empty.
        val raw = c.getSharedPreferences("bookoo", 0).getString("layout", "") ?: ""
        if (raw.isBlank()) return
        // Any exception stops loading, but entries added before it stay in the collections.
        try {
            val o = org.json.JSONObject(raw)
            // A missing key gives an empty list instead of throwing.
            fun arr(key: String): List<String> {
                val a = o.optJSONArray(key) ?: return emptyList()
                return (0 until a.length()).map { a.getString(it) }
            }
            groupOrder += arr("go")
            // "m31" işareti olmayan eski layout'larda istenen (wantedGroup) gruplar gizli sayılmaz.
            hiddenGroups += arr("hg").filter { o.optBoolean("m31") || !Filters.wantedGroup(it) }
            hiddenCh += arr("hc")
            favs += arr("fav")
            // "cg" maps each channel key to the name of the group it was moved to.
            o.optJSONObject("cg")?.let { cg -> cg.keys().forEach { chGroup[it] = cg.getString(it) } }
            o.optJSONObject("co")?.let { co ->
                co.keys().forEach { g ->
                    val a = co.getJSONArray(g)
                    chOrder[g] = ArrayList((0 until a.length()).map { a.getString(it) })
                }
            }
        } catch (x: Exception) { /* bozuksa yok say */ }
    }

    /**
     * Uses streamId when it is present, otherwise the name with a prefix; a channel named "Spor"
     * with no streamId gives "n:Spor".
     */
    fun key(c: Channel) = c.streamId ?: "n:${c.name}"

    // Düzeni diskten yeniden oku ve çalışma kopyalarını sıfırla; app dolu kaldıkça
    // init() hiçbir şey yapmadığından önce app sıfırlanır. Ardından Repo'ya yeniden uygulanır.
    fun reload(c: android.content.Context) {
        groupOrder.clear(); hiddenGroups.clear(); hiddenCh.clear()
        chGroup.clear(); chOrder.clear(); favs.clear()
        app = null
        init(c)
        Repo.applyLayout()
    }

    fun save() {
        val c = app ?: return
        // "m31" is always written as true, so hidden groups saved here load unfiltered next time.
        val o = org.json.JSONObject()
            .put("go", org.json.JSONArray(groupOrder))
            .put("hg", org.json.JSONArray(hiddenGroups))
            .put("m31", true)
            .put("hc", org.json.JSONArray(hiddenCh))
            .put("fav", org.json.JSONArray(favs))
            .put("cg", org.json.JSONObject(chGroup as Map<*, *>))
            .put("co", org.json.JSONObject().let { co ->
                chOrder.forEach { (g, l) -> co.put(g, org.json.JSONArray(l)) }
                co
            })
        c.getSharedPreferences("bookoo", 0).edit().putString("layout", o.toString()).apply()
        Repo.applyLayout()
    }
}
