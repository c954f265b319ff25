/*
 * kind decides what the function does. Kind 0 starts the guide on the main thread once a weather
 * snapshot has a latitude. Kind 1 adds or removes a plugin key in a set. Any other kind finds a
 * channel's programme for a game. The first two return Unit; the last returns a SmartRemindHit or
 * null.
 */
package com.renlator.player

import android.content.Context
import java.util.HashSet
import kotlin.math.abs

class WeatherToggleRemindFns(private val first: Any?, private val kind: Int, private val second: Any?)
    : (Any?) -> Any? {

    override fun invoke(it: Any?): Any? { return when (kind) { 0 -> {
            val snapshot = it as Weather.Snapshot
            if (snapshot.lat != null) {
                val ctx = first as Context
                val parsed = second as FreeLineup.Parsed
                Loader.main.post { Loader.startGuide(ctx, parsed) }
            }
            Unit
        }
        1 -> {
            val flip = it as Boolean
            val plugin = second as Plugins.Plugin
            val set = first as HashSet<String>
            // True removes the key and false adds it; repeating either leaves the set unchanged.
            if (flip) set.remove(plugin.key) else set.add(plugin.key)
            Unit
        }
        else -> {
            val game = first as SmartRemind.Game
            val rule = second as SmartRemind.Rule
            val ch = it as Channel
            // First programme starting within 30 minutes of the game whose title holds the rule key.
            Repo.programmesFor(ch).firstOrNull { g -> abs(g.start - game.start) < 30 * 60_000L && SmartRemind.norm(g.title).contains(rule.key)
            }?.let { g -> SmartRemindHit(ch, g) }
        }
    } }
}
