package com.renlator.player

import android.content.Context
import kotlin.text.regionMatches

internal class PluginsPairLambda(private val add: Any?, private val check: Boolean, private val classId: Int) : (Any?, Any?) -> Any? {
    /**
     * Fixes classId to 0 and stores the fallback function in add.
     */
    constructor(check: Boolean, add: (String, Context, String) -> String) : this(add, check, 0)
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (classId) {
    0 -> {
        val config = (p1 as Context)
        val config2 = (p2 as Map<*, *>)
        run {
            val link = ((config2["link"] as String?) ?: "").trim()
            (if (check) Plugins.reach(link, null) else null)
                ?: (add as (String, Context, String) -> String)((config2["name"] as String?) ?: "", config, link)
        }
    }
    
    1 -> {
        val idx3 = (p1 as CharSequence).indexOfAny((add as CharArray), (p2 as Number).toInt(), check)
        // Matches are always one character long; check selects ignoreCase.
        if (idx3 < 0) null else idx3 to 1
    }
    
    else -> {
        val pair1 = (p1 as CharSequence)
        val pair2 = (add as List<*>)
        // first of the strings found at or after the start index, as (index, length)
        run {
            // A single needle with case-sensitive matching uses plain indexOf. Any other case
            // scans each position from the start index.
            if (!(check || pair2.size != 1)) {
                val pair3 = (p2 as Number).toInt()
                val single = pair2.single() as String
                val found = pair1.indexOf(single, pair3)
                if (found < 0) null else found to single
            } else {
                val pair4 = (p2 as Number).toInt()
                // The range includes length, so an empty needle can match at the end. At one
                // position the earlier list entry wins: ["ab","abc"] in "abc" gives (0, 2).
                kotlin.ranges.IntRange(pair4.coerceAtLeast(0), pair1.length).firstNotNullOfOrNull { i ->
                    pair2.firstOrNull { c -> (c as String).let { s -> pair1.regionMatches(i, s, 0, s.length, check) } }
                        ?.let { c -> i to (c as String) }
                }
            }
        }?.let { (idx, str) -> idx to str.length }
    }
    
}
    }
}

/**
 * The save functions of the name + link plug-ins: the form's "name" and "link" go to the first
 * catalogue's entry that stores the same kind of link; the link is tried first unless forced.
 */
internal object PluginsAll18 {
    private fun add(key: String, c: Context, v: Map<String, String>, force: Boolean) =
        PluginsPairLambda({ name: String, x: Context, link: String -> Plugins.all.first { it.key == key }.apply(x, mapOf("label" to name, "url" to link)) }, !force, 0)(c, v) as String?
    fun chsrv(c: Context, v: Map<String, String>, force: Boolean) = add("tvmate", c, v, force)
    fun cam(c: Context, v: Map<String, String>, force: Boolean) = add("kiosk", c, v, force)
    fun own(c: Context, v: Map<String, String>, force: Boolean) = add("own", c, v, force)
    fun radio(c: Context, v: Map<String, String>, force: Boolean) = add("radio", c, v, force)
    fun link(c: Context, v: Map<String, String>, force: Boolean) = add("driveshare", c, v, force)
    fun ia(c: Context, v: Map<String, String>, force: Boolean) = add("ia", c, v, force)
    fun site(c: Context, v: Map<String, String>, force: Boolean) = add("site", c, v, force)
    fun peer(c: Context, v: Map<String, String>, force: Boolean) = add("peer", c, v, force)
    fun ody(c: Context, v: Map<String, String>, force: Boolean) = add("ody", c, v, force)
    fun pod(c: Context, v: Map<String, String>, force: Boolean) = add("pod", c, v, force)
    fun funk(c: Context, v: Map<String, String>, force: Boolean) = add("funk", c, v, force)
    fun mix(c: Context, v: Map<String, String>, force: Boolean) = add("mxc", c, v, force)
}
