/*
 * Packs several deferred actions into one zero-argument function object: the constructor captures
 * three untyped values and a kind number, and invoke casts the values back and runs the matching
 * branch. The branches share state through singletons such as Repo, Layout, ProSources, Loader and
 * Plugins, and through the bookoo_free preferences file. Branch 7 returns the label it creates,
 * the fallback branch returns the cleaned certificate list, and every other branch returns Unit.
 */
package com.renlator.player

import android.app.Dialog
import android.content.Context
import android.util.Log
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import okhttp3.Address
import okhttp3.CertificatePinner
import okhttp3.Handshake

import org.json.JSONObject

/**
 * Closure object: kind picks the branch in invoke, and first, second and third hold that branch's inputs,
 * recovered by casts whose types differ per branch. A wrong kind or capture order fails with
 * ClassCastException only when invoked.
 */
class CancelPluginAction(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int,
) : () -> Any? {

    /**
     * Builds the token-refresh branch (kind 1). Context is stored in first and token in
     * second, the reverse of the parameter order.
     */
    constructor(
        token: @ParameterName("token") String,
        context: @ParameterName("context") Context,
        onUserChanged: @ParameterName("onChanged") (Boolean) -> Unit,
    ) : this(
        first = context,
        second = token,
        third = onUserChanged,
        kind = 1,
    )

    /**
     * Needed for the generic casts such as Comparator<Any?> and List<Plugins.Plugin>, whose
     * element types are not checked at runtime, so a wrong element type fails later, where it is
     * used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? =
        when (kind) {
            // Merges a fetched Pro lineup into the guide: first is the Context, second the
            // ProLineup, third the parsed free lineup.
            0 -> run {
                        // Row keys are captured before any change so the comparison at the end can
                        // tell whether the visible guide changed.
                        val before = Repo.guideRows.map { Layout.key(it) }
                        val context = first as Context
                        val lineup = second as ProLineup
                        val fetched = lineup.channels
                        // an empty fetch keeps the cached Pro channels
                        if (fetched.isEmpty() && lineup.failures.isNotEmpty()
                            && ProSources.cache.isNotEmpty()) {
                            // The cache is kept only when all three conditions hold; an empty
                            // fetch with no failures, or with nothing cached, falls through and
                            // replaces the cache with the empty list.
                            Log.w("BooKooPro", "fetch failed, keeping ${ProSources.cache.size} cached channels")
                        } else {
                            // The stored set is copied before adding to it, since
                            // SharedPreferences requires callers not to modify the instance
                            // getStringSet returns.
                            val seen = context.getSharedPreferences("bookoo_free",
                                Context.MODE_PRIVATE)
                                .getStringSet("pro_seen_groups", emptySet())!!.toMutableSet()
                            // groups never seen before start out hidden
                            val fresh = fetched.map { it.group }.toMutableSet().toList()
                                .filter { it !in seen }
                            // Example: fetched groups News, Sports, News with seen = {News} give
                            // fresh = [Sports]; Sports is hidden and recorded, so later fetches no
                            // longer treat it as fresh and this branch does not hide it again.
                            if (fresh.isNotEmpty()) {
                                Layout.hiddenGroups.addAll(fresh)
                                seen.addAll(fresh)
                                context.getSharedPreferences("bookoo_free",
                                    Context.MODE_PRIVATE).edit()
                                    .putStringSet("pro_seen_groups", seen).apply()
                                Layout.save()
                            }
                            ProSources.index(fetched)
                            ProSources.cache = fetched
                            // The background save captures the application context rather than the
                            // passed context, which may be an activity.
                            val appContext = context.applicationContext
                            // The save is not awaited; the lines below read ProSources.cache from
                            // memory, not from what the thread writes.
                            Thread({ ProSources.saveCache(appContext, lineup) },
                                "bk-proSave").start()
                        }
                        // Runs on both paths, so the guide gets the free lineup plus whichever Pro
                        // cache is current, newly fetched or kept.
                        Repo.all = FreeLineup.forZip(context, third as FreeLineup.Parsed) + ProSources.cache
                        Repo.applyLayout()
                        Repo.creds = ProSources.creds(context)
                        val after = Repo.guideRows.map { Layout.key(it) }
                        // Fires only when the row keys differ in content or order; a refresh that
                        // yields the same rows notifies nobody, and a null listener is skipped.
                        if (after != before) Loader.channelsListener?.invoke()
                        Unit
            }
            // Refreshes the account: first is the Context, second the stored refresh token, third
            // the change callback.
            1 -> with(Pro) {
                        // Any exception from the token call, or an empty access_token, ends the
                        // branch with nothing stored.
                        val grant = try { val tk = token(JSONObject()
                                .put("grantType", "refresh_token").put("refreshToken", second as String))
                            val a = tk.optString("access_token"); if (a.isEmpty()) return@with Unit
                            // A missing refresh_token becomes null, so the stored refresh token is
                            // replaced only when the response carries a new one.
                            val r = tk.optString("refresh_token").ifEmpty { null }; Pair(a, r)
                        } catch (e: Exception) { return@with Unit }
                        val (accessNow, rotatedRefresh) = grant
                        val context = first as Context
                // Failures while writing preferences or checking the plan are swallowed, leaving
                // whatever was already written.
                try {
                            rotatedRefresh?.let {
                                context.getSharedPreferences("bookoo_free",
                                    Context.MODE_PRIVATE).edit()
                                    .putString("acct_refresh", it).apply()
                            }
                            // Pro status is read before and after acct_pro is written; the
                            // callback gets true only when that status flipped, not on every
                            // refresh.
                            val wasPro = isPro(context)
                            context.getSharedPreferences("bookoo_free",
                                Context.MODE_PRIVATE).edit()
                                .putBoolean("acct_pro", hasProPlan(accessNow)).apply()
                            if (wasPro != isPro(context)) (third as (Boolean) -> Any?)(true)
                } catch (e: Exception) { }
                Unit
            }
            // Shows a channel picker for a guide shortcut: first is the GuideActivity, second the
            // display name, third the Regex that selects groups.
            2 -> run {
            val activity = first as GuideActivity
            val name = second as String
            val kw = third as Regex
            val groupsNow = GuideActivity.shortcutGroups(kw)
            Log.i("BooKooGuide", "shortcut $name groups=$groupsNow")
            // With no matching group the popup has one entry whose action does nothing.
            if (groupsNow.isEmpty()) {
                activity.popup("$name unavailable", listOf(
                    Pair("No $name group from your provider.", {})))
            } else {
                // picks keeps the order of Repo.all, and the dialog's which index maps straight
                // back into it; the group prefix appears only when several groups matched, such as
                // "[Sports] " before each name.
                val picks = Repo.all.filter { it.group in groupsNow }
                AlertDialog.Builder(activity)
                    .setTitle("$name • ${picks.size} channels")
                    .setItems(picks.map {
                        (if (groupsNow.size > 1) "[${it.group}] " else "") + channelDisplayName(it.name)
                    }.toTypedArray()) { _, which -> activity.tune(picks[which]) }
                    .setNegativeButton("Close", null).show()
            }
            Unit
            }
            // Capture order differs from argument order: first holds the Channel, second the
            // Dialog, third the GuideActivity.
            3 -> {
                openGuideSearchTune(second as Dialog, third as GuideActivity, first as Channel, null)
                Unit
            }
            // Sorts the order list in place with the captured comparator, then repaints and shows
            // the label held in third.
            4 -> run {
            val activity = first as OrderActivity
            activity.items.sortWith(second as Comparator<Any?>)
            // The old pick index would point at a different item after sorting, so the selection
            // is cleared.
            activity.picked = -1
            activity.paint()
            activity.toast("Sorted: ${third as String}")
            Unit
    }
            // Clears saved settings for each selected service, then moves on to LoadingActivity.
            5 -> run {
            val selected = first as HashSet<String>
            val activity = second as SettingsSetupActivity
            // An empty selection skips both clearing and the plugin update. Example: if third
            // lists plugins a, b, c and selected is {b}, the new selection is [a, c].
            if (selected.isNotEmpty()) {
                selected.forEach { svc ->
                    try {
                        val p = activity.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
                        when (svc) {
                        "tuner" -> {
                            p.edit().remove("us_hdhr").remove("us_hdhr_cache").apply() }
                        "site" -> p.edit().remove("us_site").apply()
                        "mix"  -> p.edit().remove("us_mxc").apply()
                        "smb"  -> UserSources.smbSignOut(activity)
                        "plex" -> p.edit().remove("us_plex").remove("us_pfl_cache").apply()
                        "jelly" -> p.edit().remove("us_jelly").apply()
                        "emby" -> p.edit().remove("us_emby").apply()
                        "chsrv" -> p.edit().remove("us_chsrv")
                            .remove("us_chsrv_cache").apply()
                        "dvr" -> UserSources.dvrClear(activity)
                        "cam"  -> p.edit().remove("us_cam").apply()
                        "funk" -> p.edit().remove("us_funk").apply()
                        "navi" -> p.edit().remove("us_navi").apply()
                        "kodi" -> p.edit().remove("us_kodi").apply()
                        "dlna" -> p.edit().remove("us_dlna").apply()
                        "link" -> p.edit().remove("us_link")
                            .remove("us_link_dur").apply()
                        "peer" -> p.edit().remove("us_peer").apply()
                        "ody" -> p.edit().remove("us_ody").apply()
                        "radio" -> p.edit().remove("us_radio").apply()
                        "pod" -> p.edit().remove("us_pod").apply()
                        "ia"   -> p.edit().remove("us_ia").apply()
                        "abs"  -> p.edit().remove("us_abs").apply()
                        "local" -> p.edit().remove("us_local").apply()
                        "own"  -> p.edit().remove("us_own").apply()
                        "yt"   -> p.edit().remove("us_yt").apply()
                        "twitch" -> p.edit().remove("us_twitch").apply()
                        "pl" -> p.edit().remove("pro_pl_url").apply()
                        "xt" -> p.edit().remove("pro_xt_url")
                            .remove("pro_xt_user").remove("pro_xt_pass").apply()
                        // a plugin of the first catalogue: what it saved under its own store key
                        else -> Plugins.get(svc)?.store?.takeIf { it.isNotEmpty() }?.let { p.edit().remove(it).apply() }
                    } } catch (_: Throwable) { }
                }
                // plugins stay selected unless they were just cleared
                Plugins.setSelected(activity, ((third as List<Plugins.Plugin>).map { it.key }
                    - selected))
            }
            // Reached whether or not anything was cleared.
            activity.next(LoadingActivity::class.java)
            Unit
    }
            // Runs the captured tap action first, then drops the plugin from the setup selection,
            // saves and redraws the form.
            6 -> run {
        val onTap = first as () -> Any?
        val activity = second as SetupActivity
        onTap()
        activity.sel.remove(third as Plugins.Plugin)
        activity.save()
        activity.showForm()
        Unit
            }
            // The label is built on the calling thread but attached on the UI thread; it is
            // returned at once, possibly before it is attached.
            7 -> run {
                val plug = first as Plugins.Plugin
                val activity = second as SetupActivity
                val form = third as LinearLayout
                val msg: TextView = activity.label("⏳  Loading ${plug.name}…", 15f, 0xFFE3F2FD.toInt())
                activity.runOnUiThread { form.addView(msg) }
                msg
            }
            // The captured set is changed in place, so whoever holds it also sees the added items
            // before painting.
            8 -> run {
                val live = first as HashSet<Any?>
                live.addAll(second as List<Any?>)
                VodActivity.onCreatePaint(third as ArrayList<Any?>, live)
                Unit
            }
            else -> @Suppress("INVISIBLE_REFERENCE") run {
                (first as CertificatePinner).certificateChainCleaner!!.clean((second as Handshake).peerCertificates,
                            (third as Address).url.host)
            }
        }
}
