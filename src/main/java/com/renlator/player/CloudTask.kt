/*
 * Runs one background job, selected by the index given at construction. Each branch calls one
 * helper, and most catch any Throwable so that a failure ends the job quietly; some of them log a
 * warning. Some branches then post follow-up work to a main-thread handler.
 */
package com.renlator.player

import android.content.Context
import android.util.Log

import org.json.JSONObject

// runs one background job, chosen by index
class CloudTask(
    private val context: Context,
    private val index: Int
) : Runnable {
    override fun run() {
        when (index) {
            7 -> {
                try { WebChannels.check(context) } catch (e: Throwable) {
                    Log.w("BooKooWeb", "check: ${e.message}")
                }
            }
            // Indexes 5 and 6 both run the same non-forced Loader.load.
            5 -> {
                try { Loader.load(context, false) } catch (_: Throwable) {}
            }
            6 -> {
                try { Loader.load(context, false) } catch (_: Throwable) {}
            }
            // This branch has no catch, so an exception from Social.call propagates out of run.
            // The client id serves as both the item id and its cid field.
            4 -> {
                Social.call("items/save", JSONObject().put("dataCollectionId", "BktvPresence").put("dataItem",
                    JSONObject().put("id", Social.cid(context)).put("data",
                        JSONObject().put("cid", Social.cid(context))
                         .put("name", Social.name(context))
                         .put("room", "app")
                         .put("watching", Social.nowSid)
                         .put("watchingName", Social.nowName))))
            }
            3 -> {
                val tw = System.currentTimeMillis()
                try { Retro.init(context) } catch (e: Throwable) { Log.w("BooKooRetro", "warm: ${e.message}") }
                // The elapsed time is logged even when Retro.init failed.
                Log.i("BooKooRetro", "warm done in ${System.currentTimeMillis() - tw} ms")
                Loader.epgListener?.let { Loader.main.post(RepoTask(it, 2)) }
            }
            2 -> {
                try {
                    val before = Pro.unlocked(context)
                    // UserSources are refreshed only when Net.refresh reports success and the Pro
                    // unlock state has changed.
                    if (Net.refresh(context) && before != Pro.unlocked(context)) UserSources.refresh(context)
                } catch (_: Throwable) {}
            }
            1 -> {
                try {
                    val txt = UserSources.headlines(context)
                    // The news is replaced, and LoaderTask(2) posted, when the new text is
                    // non-empty or the old news was non-empty, so clearing the news also gets
                    // posted.
                    if (txt.isNotEmpty() || GuideExtras.news.isNotEmpty()) { GuideExtras.news = txt; GuideExtras.main.post(LoaderTask(2)) }
                } catch (_: Throwable) {}
            }
            0 -> {
                try { ReminderStore.push(context) } catch (_: Throwable) {}
            }
            else -> {
                try { Bkx.checkPlugins(context) } catch (_: Throwable) {}
            }
        }
    }
}
