/*
 * Holds the guide's menu actions behind one invoke that branches on classId. Most branches start
 * another screen, show a dialog or toast, or flip a stored setting, and then return Unit. Branches
 * 10, 11 and 12 return a built object to the caller instead. Branches 14 and 23 save the singleton
 * they change, re-apply it through Repo, then reload the guide.
 */
package com.renlator.player

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import java.io.File
import org.json.JSONObject

// classId selects which guide menu action this instance runs
class GuideMenuActions(private val guide: GuideActivity, private val classId: Int) : () -> Any? {
    override fun invoke(): Any? {
        val off = "off"
        // Set only by the backup branch; it stays null when writing the file fails.
        var fileSavedWhere: String? = null
        when (classId) {
            0 -> {
                guide.shortToast("🔒 Sign in with a RenlaTor account to use this (guests can only watch)")
                return Unit
            }
            // Releases the guide preview before leaving, as branch 26 also does, then finishes the
            // guide so SourcesActivity replaces it.
            1 -> { guide.preview.release(); guide.startActivity(Intent(guide, SourcesActivity::class.java)); guide.finish(); return Unit }
            2 -> { Ideas.latestPage(guide, GuideOnResumeAction(guide, 1)); return Unit }
            3 -> {
                // Builds one label per filter: index 0 gets a hollow circle and every other index
                // a filled circle. The current filter also gets a trailing check mark.
                val items = guide.FILTERS.mapIndexed { i, name ->
                    val mark = if (i == guide.genreFilter) "   ✓" else ""
                    val prefix = if (i == 0) "○  " else "●  "
                    SpannableString("$prefix$name$mark").apply {
                        // Colours only the first character, the circle, so FILTER_COLORS needs an
                        // entry for each filter index above 0.
                        if (i > 0) setSpan(ForegroundColorSpan(guide.FILTER_COLORS[i]), 0, 1, 0)
                    }
                }
                // A pick goes to GuideMenuDialogClicks kind 0, which sets the filter and runs the
                // filter cycle.
                AlertDialog.Builder(guide, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("Show only…")
                    .setItems(items.toTypedArray(), GuideMenuDialogClicks(guide, 0)).show()
                return Unit
            }
            4 -> {
                guide.openGuideSearch("")
                return Unit
            }
            5 -> {
                // Turns kid profiles away here; branch 16 also requires sign-in before opening the
                // same screen.
                if (Profiles.kidNow) guide.shortToast("Switch to a grown-up profile first")
                else guide.startActivity(Intent(guide, SocialActivity::class.java))
                return Unit
            }
            6 -> { Net.remoteDialog(guide); return Unit }
            7 -> { guide.startActivity(Intent(guide, SettingsHubActivity::class.java)); return Unit }
            8 -> { guide.startActivity(Intent(guide, NowGridActivity::class.java)); return Unit }
            9 -> { Net.offer(guide); return Unit }
            10 -> return MovieOffer(guide, GuideMovieOfferAction(guide))
            11 -> {
                // Builds a label that starts hidden (GONE); the caller gets it back and decides
                // when to show it.
                val tv = Net.label(guide, "", 22f, -1).apply {
                    visibility = View.GONE
                    setPadding(Net.dp(guide, 16), Net.dp(guide, 8), Net.dp(guide, 16), Net.dp(guide, 8))
                    background = GradientDrawable().apply {
                        setColor(-0x1A000000)
                        setStroke(Net.dp(guide, 2), Net.ACCENT)
                        cornerRadius = 0f
                    }
                }
                // Lays the label over the activity's content at wrap-content size (-2), centered
                // at the top and 24dp down.
                guide.addContentView(tv, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = Net.dp(guide, 24) })
                return tv
            }
            // Returns the NumberEntry, wired to two guide callbacks, instead of Unit.
            12 -> return NumberEntry(GuideOnResumeAction(guide, 2), GuideOnResumeAction(guide, 3))
            13 -> { guide.startActivity(Intent(guide, SettingsHubActivity::class.java)); return Unit }
            14 -> {
                // Empties every filter list, then adds Adult/XXX back to hiddenTypes, so that type
                // stays hidden after a reset. Filters are saved before Repo re-applies them, and
                // applyFilters runs before applyLayout.
                Filters.hiddenCats.clear(); Filters.hiddenRegions.clear(); Filters.hiddenQuality.clear(); Filters.keywords.clear(); Filters.hiddenTypes.clear(); Filters.hiddenTypes.add("Adult/XXX"); Filters.include = ""; Filters.exclude = ""; Filters.guideOnly = false; Filters.dedupe = false; Filters.bypass = false; Filters.save(); Repo.applyFilters(); Repo.applyLayout()
                guide.reloadGuide("filters reset"); return Unit
            }
            15 -> { guide.startActivity(Intent(guide, SettingsHubActivity::class.java)); return Unit }
            16 -> {
                when {
                    // Checks sign-in before the kid profile, so a signed-out user sees the sign-in
                    // message.
                    !Pro.signedIn(guide) -> guide.shortToast("Sign in with an account to use this")
                    Profiles.kidNow -> guide.shortToast("Switch to a grown-up profile first")
                    else -> guide.startActivity(Intent(guide, SocialActivity::class.java))
                }
                return Unit
            }
            17 -> {
                // Inverts what GuideExtras.crawlOn reports and stores it under gx_crawl. The
                // activity is then recreated so the guide is built again.
                val on = !GuideExtras.crawlOn(guide)
                guide.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).edit().putBoolean("gx_crawl", on).apply()
                guide.recreate()
                return Unit
            }
            18 -> {
                val on = !GuideExtras.saverOn(guide)
                guide.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).edit().putBoolean("gx_saver", on).apply()
                guide.shortToast("Screensaver " + (if (GuideExtras.saverOn(guide)) "on" else off))
                return Unit
            }
            19 -> {
                val on = !Settings.previewAudio(guide); guide.getSharedPreferences("bookoo", Context.MODE_PRIVATE).edit().putBoolean("pvAudio", on).apply(); guide.shortToast("Preview audio " + (if (Settings.previewAudio(guide)) "on" else off)); return Unit
            }
            20 -> {
                val on = !Settings.startLast(guide); guide.getSharedPreferences("bookoo", Context.MODE_PRIVATE).edit().putBoolean("startLast", on).apply(); guide.shortToast("Resume last channel " + (if (Settings.startLast(guide)) "on" else off)); return Unit
            }
            21 -> {
                // With no rules, shows a single placeholder row. Otherwise each rule gets a row,
                // worded by whether its kind is team. The same list goes to SmartRuleStopClick, so
                // a tapped index matches its rule.
                val list = SmartRemind.rules(guide)
                if (list.isEmpty()) Net.popup(guide, "Smart reminders", listOf("None yet — set a reminder, then choose “every episode / every game”." to StatelessJobs))
                else {
                    androidx.appcompat.app.AlertDialog.Builder(guide).setTitle("Smart reminders")
                        .setItems(list.map { (if (it.kind == "team") "🏟 Every ${it.label} game" else "📺 Every ${it.label}") + "  (tap to stop)" }.toTypedArray(), SmartRuleStopClick(guide, list, 1))
                        .setNegativeButton("Close", null).show()
                }
                return Unit
            }
            22 -> {
                // Clears the list Net.load returns and the stored recents string.
                Net.load(guide).clear(); guide.getSharedPreferences("bookoo", Context.MODE_PRIVATE).edit().putString("recents", "").apply(); guide.shortToast("Recently watched cleared")
                return Unit
            }
            23 -> {
                // channels whose stream failed at least three times get hidden
                val dead = Repo.channels.filter { ch -> ch.streamId.let { id -> id != null && guide.getSharedPreferences("bookoo_dead", Context.MODE_PRIVATE).getInt(id, 0) >= 3 } }
                // Adds each dead channel's layout key to the hidden set. Every failure counter is
                // then cleared, so counting starts again from zero.
                dead.forEach { Layout.hiddenCh.add(Layout.key(it)) }
                Layout.save(); guide.getSharedPreferences("bookoo_dead", Context.MODE_PRIVATE).edit().clear().apply()
                Repo.applyLayout()
                guide.reloadGuide("hide dead"); return Unit
            }
            24 -> {
                // Nothing is reset until Reset is tapped. That button goes to
                // GuideMenuDialogClicks kind 2, which clears the layout and reloads the guide.
                androidx.appcompat.app.AlertDialog.Builder(guide).setTitle("Reset layout?")
                    .setMessage("Restores original order, groups and hidden items, and clears Favorites.")
                    .setPositiveButton("Reset", GuideMenuDialogClicks(guide, 2))
                    .setNegativeButton("Cancel", null).show()
                return Unit
            }
            25 -> { guide.startActivity(Intent(guide, GroupsActivity::class.java).putExtra("hub", true)); return Unit }
            26 -> {
                guide.preview.release()
                // Drops the loaded channels, both indexes and the autoDone flag. It then starts
                // MainActivity in a new task with the old task cleared, so no guide stays behind
                // it.
                Repo.channels = emptyList(); Repo.keyIdx = null; Repo.sidIdx = null; MainActivity.autoDone = false
                guide.startActivity(Intent(guide, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)); guide.finish()
                return Unit
            }
            27 -> {
                guide.shortToast("RenlaTor 1.12.0 • ${Repo.channels.size} channels loaded"); return Unit
            }
            28 -> {
                val prefs = guide.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
                // A missing value reads as false, so the first toggle turns hiding on; the reload
                // reason reads the stored value back.
                val on = !prefs.getBoolean("hideDead", false)
                prefs.edit().putBoolean("hideDead", on).apply()
                Repo.applyLayout(); guide.reloadGuide("hideDead=" + guide.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE).getBoolean("hideDead", false)); return Unit
            }
            else -> {
                fileSavedWhere = try {
                    // getExternalFilesDir returns null when shared storage is unavailable; the
                    // app's internal files directory is used then.
                    val dir = guide.getExternalFilesDir(null) ?: guide.filesDir
                    val file = File(dir, "RenlaTor-backup.json")
                    // Overwrites any earlier backup; the saved layout string defaults to empty
                    // when none is stored.
                    file.writeText(JSONObject().put("layout", guide.getSharedPreferences("bookoo", Context.MODE_PRIVATE).getString("layout", "") ?: "").put("ver", "1.12.0").toString())
                    file.absolutePath
                } catch (e: Throwable) { null }
                guide.shortToast(fileSavedWhere?.let { "Saved: $it" } ?: "Backup failed"); return Unit
            }
        }
    }
}
