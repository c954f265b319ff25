/*
 * Keeps up to six user profiles as JSON in shared preferences, tracks the current one, and hides
 * non-kid channels while a kid profile is active. all() feeds current(), add() and switchTo(), and
 * falls back to a single "main" profile on empty or unreadable data. kidNow caches the current
 * profile's kid flag, so init() must run at startup and after each switch before allows() can
 * filter correctly.
 */
package com.renlator.player

import android.content.Context

object Profiles {
    // Keywords in a channel's group or name that keep it visible while a kid profile is active
    val KID = Regex("kid|cartoon|disney|nick|junior|boomerang|baby|cbeebies|toon|family|animat|pbs", RegexOption.IGNORE_CASE)
    @Volatile var kidNow = false

    class UserProfile(val id: String, val name: String, val kid: Boolean)

    fun all(c: Context): List<UserProfile> = try {
        val p = c.getSharedPreferences("bookoo_free", 0)
        val arr = org.json.JSONArray(p.getString("pf_list", "[]"))
        (0 until arr.length()).map { val o = arr.getJSONObject(it); UserProfile(o.getString("id"), o.getString("n"), o.optBoolean("kid")) }
            .ifEmpty { listOf(UserProfile("main", "Main", false)) }
    } catch (_: Throwable) { listOf(UserProfile("main", "Main", false)) }

    fun write(c: Context, list: List<UserProfile>) {
        val arr = org.json.JSONArray(); for (p in list) arr.put(org.json.JSONObject().put("id", p.id).put("n", p.name).put("kid", p.kid))
        c.getSharedPreferences("bookoo_free", 0).edit().putString("pf_list", arr.toString()).apply()
    }

    fun current(c: Context): UserProfile {
        val list = all(c)
        val id = c.getSharedPreferences("bookoo_free", 0).getString("pf_cur", "main")
        // list[0] always exists because all() never returns an empty list, so a stale saved id
        // falls back to the first profile.
        return list.firstOrNull { it.id == id } ?: list[0]
    }

    fun init(c: Context) { kidNow = runCatching { current(c).kid }.getOrDefault(false) }

    /**
     * With kidNow true, a channel with group "Kids" passes, while group "News" and name "CNN"
     * fail.
     */
    fun allows(ch: Channel): Boolean = !kidNow || KID.containsMatchIn(ch.group + " " + ch.name)

    fun add(c: Context, name: String, kid: Boolean): String? {
        val list = all(c); if (list.size >= 6) return "You can have up to 6 profiles."
        // The id is the current time in hex; the name is trimmed and cut to 20 characters.
        write(c, list + UserProfile(java.lang.Long.toHexString(System.currentTimeMillis()), name.trim().take(20), kid)); return null
    }

    fun switchTo(c: Context, id: String) {
        val cur = current(c)
        // Returning early stops the saved layout being overwritten with itself.
        if (cur.id == id) return
        ReminderStore.flush(c)
        // Save the current profile's layout, then load the layout stored for the new one
        val p = c.getSharedPreferences("bookoo_free", 0)
        p.edit().putString("pf_layout_" + cur.id, c.getSharedPreferences("bookoo", 0).getString("layout", "") ?: "")
            .putString("pf_cur", id).apply()
        // A profile with no saved layout gets an empty string.
        val mine = p.getString("pf_layout_" + id, "") ?: ""
        c.getSharedPreferences("bookoo", 0).edit().putString("layout", mine).apply()
        init(c); runCatching { Layout.reload(c) }
        runCatching { Loader.main.post { Loader.epgListener?.invoke() } }
    }
}
