package com.renlator.player

import android.content.Context
import kotlin.text.regionMatches

internal class LinkSaveAndDelimiterFns(private val add: Any?, private val check: Boolean, private val kind: Int) : (Any?, Any?) -> Any? {
    /**
     * Fixes kind to 0 and stores the fallback function in add.
     */
    constructor(check: Boolean, add: (String, Context, String) -> String) : this(add, check, 0)
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (kind) {
    0 -> {
        val context = (p1 as Context)
        val form = (p2 as Map<*, *>)
        run {
            val link = ((form["link"] as String?) ?: "").trim()
            (if (check) Plugins.reach(link, null) else null)
                ?: (add as (String, Context, String) -> String)((form["name"] as String?) ?: "", context, link)
        }
    }
    
    1 -> {
        val found = (p1 as CharSequence).indexOfAny((add as CharArray), (p2 as Number).toInt(), check)
        // Matches are always one character long; check selects ignoreCase.
        if (found < 0) null else found to 1
    }
    
    else -> {
        val text = (p1 as CharSequence)
        val needles = (add as List<*>)
        // first of the strings found at or after the start index, as (index, length)
        run {
            // A single needle with case-sensitive matching uses plain indexOf. Any other case
            // scans each position from the start index.
            if (!(check || needles.size != 1)) {
                val start = (p2 as Number).toInt()
                val single = needles.single() as String
                val found = text.indexOf(single, start)
                if (found < 0) null else found to single
            } else {
                val start = (p2 as Number).toInt()
                // The range includes length, so an empty needle can match at the end. At one
                // position the earlier list entry wins: ["ab","abc"] in "abc" gives (0, 2).
                kotlin.ranges.IntRange(start.coerceAtLeast(0), text.length).firstNotNullOfOrNull { i ->
                    needles.firstOrNull { c -> (c as String).let { s -> text.regionMatches(i, s, 0, s.length, check) } }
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
internal object LinkPluginActivators {
    private fun add(key: String, c: Context, v: Map<String, String>, force: Boolean) =
        LinkSaveAndDelimiterFns({ name: String, x: Context, link: String -> Plugins.all.first { it.key == key }.apply(x, mapOf("label" to name, "url" to link)) }, !force, 0)(c, v) as String?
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
