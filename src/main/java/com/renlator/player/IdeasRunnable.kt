/*
 * Holds many small jobs behind one Runnable, picked by kind, with first and second cast to
 * whatever that kind expects; a wrong pairing throws a cast exception. Kind 2 loads the channel
 * pool and then posts kind 3 to the UI thread with the result, and kind 3 fills the GroupsActivity
 * entries and group toggles and draws them. Kind 9 switches the preview between its yt view and a
 * lazily created StreamPlayer, stopping or releasing whichever is not needed. Kind 10 runs a block
 * and logs any failure instead of rethrowing it.
 */
package com.renlator.player

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

// Runs one of several small tasks, picked by kind, on the two values it was given.
class IdeasRunnable(@JvmField val first: Any?, @JvmField val kind: Int, @JvmField val second: Any?) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            0 -> {
                val shared = first as JSONObject?
                val a = second as Activity
                // A null object means the code matched no shared list.
                if (shared == null) {
                    Ideas.toast(a, "No list with that code")
                } else {
                    // A missing "t" array gives an empty title list, and the saved name is cut to
                    // 30 characters, while the toast below shows the full name.
                    val titleArray = shared.optJSONArray("t") ?: JSONArray()
                    val name = shared.optString("name", "Shared").take(30)
                    val titles = (0 until titleArray.length()).map { titleArray.getString(it) }
                    Ideas.saveLists(a, Ideas.lists + (name to titles))
                    Ideas.toast(
                        a,
                        "Got \u201c" + shared.optString("name") +
                            "\u201d. Titles you have in your libraries play on its channel."
                    )
                }
            }
            1 -> YtView.Bridge.onMessage(first as YtView, second as String)
            2 -> {
                val c = first as Context?
                val act = second as GroupsActivity
                // A null context makes c!! throw inside the try, so it is swallowed like a failed
                // load; loading runs only when Repo holds no channels yet.
                try {
                    Bkx.init(c!!)
                    if (Repo.all.isEmpty()) {
                        Loader.load(c, true)
                    }
                } catch (e: Throwable) {
                    // A failed load still shows whatever the pool holds.
                }
                // The pool is read even after a failure, so the screen can still fill from what
                // Bkx already holds.
                val pool = Bkx.pool()
                // The activity's views are built on the UI thread, so the pool is handed to kind 3
                // there.
                act.runOnUiThread(IdeasRunnable(pool, 3, act))
            }
            3 -> {
                val pool = first as List<Channel>
                val act = second as GroupsActivity
                for (c in pool) {
                    val key = Layout.key(c)
                    val group = Bkx.groupOf(c)
                    // An entry starts kept unless its own key or its whole group is in a drop set.
                    val keep = !Bkx.drop.contains(key) && !Bkx.dropGroups.contains(group)
                    act.all.add(GroupsActivity.PoolEntry(key, c, group, keep))
                }
                // Each group appears once, sorted without regard to case, so groups "b", "A", "b"
                // give the order "A", "b".
                act.groupOrder.addAll(act.all.map { it.group }.distinct().sortedBy { it.lowercase() })
                for (g in act.groupOrder) {
                    // A group's toggle reflects only the dropped-groups set, not whether single
                    // channels in it were dropped.
                    act.groupKeep[g] = !Bkx.dropGroups.contains(g)
                }
                act.draw()
                val label = if (act.hub) "Save" else "Next: put them in order  \u25b8"
                // Focus goes to the last button, which is the save or next action.
                act.navRow(
                    "Back" to { act.finish() },
                    "Keep everything" to { act.keepAll() },
                    label to { act.next() }
                ).last().requestFocus()
            }
            4 -> {
                val act = first as GuideActivity
                val q = second as String
                if (!act.isFinishing) {
                    act.openGuideSearch(q)
                }
            }
            5 -> {
                val act = first as GuideActivity
                val input = second as EditText
                // The safe cast leaves imm null when the service is not an InputMethodManager, and
                // then nothing is shown.
                val imm = act.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
            }
            6 -> {
                val frame = first as FrameLayout
                val label = second as TextView
                // Floor of 1 keeps the modulo below from dividing by zero when the label fills the
                // frame or neither is laid out yet.
                val w = (frame.width - label.width).coerceAtLeast(1)
                val h = (frame.height - label.height).coerceAtLeast(1)
                // The shared step is bumped before use, so each run moves the label: frame 500
                // wide and label 200 give w 300, and step 4 gives 548 % 300 = 248.
                label.translationX = (++GuideExtras.step * 137 % w).toFloat()
                label.translationY = (GuideExtras.step * 89 % h).toFloat()
            }
            7 -> {
                val c = first as Context
                val lineup = second as FreeLineup.Parsed
                try {
                    // If forZip or applyLayout throws, the listener is not called, and the catch
                    // only contains the failure.
                    Repo.all = FreeLineup.forZip(c, lineup) + ProSources.cache
                    Repo.applyLayout()
                    Loader.channelsListener?.invoke()
                } catch (e: Throwable) {
                    // The lineup stays as it was when rebuilding fails.
                }
            }
            8 -> (first as TextView).text = second as String
            9 -> {
                val preview = first as Preview
                val c = second as Channel
                // A preview whose target has since changed, or which is blocked, ignores this
                // stale request.
                if (preview.target == c && !preview.blocked) {
                    if (YtChannels.isYt(c)) {
                        // The stream player is detached and released before yt playback, so only
                        // one source plays.
                        preview.pv.player = null
                        val old = preview.sp
                        if (old != null) {
                            old.exo.release()
                            old.channel = null
                        }
                        preview.sp = null
                        preview.status.text = ""
                        preview.applyVol()
                        if (preview.yt.channel != c) {
                            preview.yt.play(c)
                        } else {
                            Log.i("BooKooPreview", "already on " + channelDisplayName(c.name))
                        }
                        preview.applyVol()
                    } else {
                        val yt = preview.yt
                        if (yt.channel != null) {
                            yt.stop()
                        }
                        var sp = preview.sp
                        // The stream player is made once on first use and attached to the
                        // preview's view; its status callback writes into the status label.
                        if (sp == null) {
                            val a = preview.activity
                            sp = StreamPlayer(a, Settings.previewAudio(a)) { msg: String -> preview.status.text = msg }
                            preview.sp = sp
                            preview.pv.player = sp.exo
                        }
                        preview.applyVol()
                        if (sp.channel != c) {
                            if (YtChannels.isYt(c)) {
                                sp.exo.stop()
                                sp.exo.clearMediaItems()
                                sp.channel = null
                            } else {
                                sp.channel = c
                                // Retry state is reset so the new channel starts with fresh
                                // attempts.
                                sp.tryNum = 0
                                sp.lastHttp = null
                                sp.hardRetryDone = false
                                sp.onStatus.invoke("Loading " + channelDisplayName(c.name) + "\u2026")
                                Log.i(
                                    "BooKooPreview",
                                    "play start channel=" + channelDisplayName(c.name) + " stream_id=" + c.streamId
                                )
                                // Only the first variant from Net is played here; an empty variant
                                // list would make first() throw.
                                sp.exo.setMediaItem(Playback.item(c, Net.variants(c).first()))
                                sp.exo.prepare()
                                sp.exo.playWhenReady = true
                            }
                        } else {
                            Log.i("BooKooPreview", "already on " + channelDisplayName(c.name))
                        }
                    }
                }
            }
            10 -> {
                val block = first as Function0<*>
                val name = second as String
                try {
                    // Any Throwable is caught and logged with the thread name, so the failure does
                    // not escape the runnable.
                    block.invoke()
                } catch (e: Throwable) {
                    Log.e("BooKooSafe", "thread '" + name + "' failed (contained): " + e, e)
                }
            }
            11 -> {
                val label = first as TextView
                val plugin = second as Plugins.Plugin
                label.text = "\u2713  " + plugin.name + " loaded"
                label.setTextColor(-8271996)
            }
            12 -> Net.add(first as LinearLayout, second as TextView, 4)
            13 -> {
                val c = first as Context?
                val activity = second as SourcesActivity
                // On failure the message is the exception's own, or "error" when it has none.
                val msg = try {
                    Pro.push(c!!)
                } catch (e: Throwable) {
                    e.message ?: "error"
                }
                // The toast is posted to the UI thread, so the push above can run off it.
                activity.runOnUiThread { Ideas.toast(activity, msg) }
            }
            14 -> {
                val rows = first as ArrayList<TextView>
                val nav = second as List<View>
                (rows.firstOrNull() ?: nav.last()).requestFocus()
            }
            15 -> (first as Function1<Weather.Snapshot, Unit>).invoke(second as Weather.Snapshot)
            16 -> (first as Function1<Any?, Unit>).invoke((second as Pair<*, *>).second)
            17 -> (first as Function1<YtVideo?, Unit>).invoke(second as YtVideo?)
            else -> {
                // Any unlisted kind loads a fixed page into the web view, and does nothing when
                // the view is null.
                val web = first as WebView?
                web?.loadUrl("https://localnow.com/channels/epg-local-now-" + "pittsburgh")
            }
        }
    }
}

/** The setup label (kind 12) uses this name. */
typealias IdeasUiTask = IdeasRunnable
