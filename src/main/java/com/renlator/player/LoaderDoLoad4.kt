package com.renlator.player

import android.content.Context
import java.util.HashSet
import kotlin.math.abs

class LoaderDoLoad4(private val c: Any?, private val classId: Int, private val lineup: Any?)
    : (Any?) -> Any? {

    override fun invoke(it: Any?): Any? { return when (classId) { 0 -> {
            val snapshot = it as Weather.Snapshot
            // The guide starts only when the snapshot has a latitude, and it starts on the main
            // thread.
            if (snapshot.lat != null) {
                val ctx = c as Context
                val parsed = lineup as FreeLineup.Parsed
                Loader.main.post { Loader.startGuide(ctx, parsed) }
            }
            Unit
        }
        1 -> {
            val flip = it as Boolean
            val key = lineup as Plugins.Plugin
            val set = c as HashSet<String>
            // flip true removes the plugin key, false adds it.
            if (flip) set.remove(key.key) else set.add(key.key)
            Unit
        }
        else -> {
            val gameTime = c as SmartRemind.Game
            val rule = lineup as SmartRemind.Rule
            val ch = it as Channel
            // First programme starting within 30 minutes of the game whose title holds the rule key.
            Repo.programmesFor(ch).firstOrNull { g -> abs(g.start - gameTime.start) < 30 * 60_000L && SmartRemind.norm(g.title).contains(rule.key)
            }?.let { g -> SmartRemindHit(ch, g) }
        }
    } }
}
