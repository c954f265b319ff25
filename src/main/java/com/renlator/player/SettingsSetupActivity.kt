/*
 * Builds one setup page of ON/OFF rows under headings, then a ZIP code button, a kids-profile
 * section and one row per selected plugin, all added to root in that order. Each toggle row comes
 * from row(), which keeps its own on/off value and hands every flip to a setter that writes a
 * preference key at once, so these toggles need no save step. Plugin rows only collect
 * switched-off ids in offList, and nothing is done with them until the forward button in navRow
 * runs the cancel action and, if any were switched off, a background CloudTask. The ZIP and kids
 * dialogs save and then call recreate(), which rebuilds the whole page from stored values.
 */
package com.renlator.player

import android.app.AlertDialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The turn it on or off screen: every toggle in one list, each explained in plain words.
 */
class SettingsSetupActivity : WizPage() {
    override val backTo: Class<*> = VodActivity::class.java

    /** One toggle: its label, a sentence that explains it, and how to read/write it. */
    class ToggleSetting(val title: String, val desc: String, val get: () -> Boolean, val set: (Boolean) -> Unit)

    override fun onCreate(s: Bundle?) {
        /**
         * super.onCreate has to run before page() and before any view is added to root.
         */
        super.onCreate(s)
        page("Your settings",
            "Turn things on or off. You can change all of this later with the Settings button in the guide.")

        // each group: a heading and the toggles under it
        val groups = listOf(
            "TV guide" to listOf(
                ToggleSetting("Guide auto-scroll", "The guide slowly scrolls by itself like the old TV Guide Channel when you leave it alone.",
                    { getSharedPreferences("bookoo", 0).getBoolean("autoScroll", true) }, { getSharedPreferences("bookoo", 0).edit().putBoolean("autoScroll", it).apply() }),
                ToggleSetting("Preview sound", "Play the sound of the channel in the small preview window while you browse the guide.",
                    { Settings.previewAudio(this) }, { getSharedPreferences("bookoo", 0).edit().putBoolean("pvAudio", it).apply() }),
                ToggleSetting("Start on the last channel", "When the app opens, tune to the channel you were watching last time.",
                    { Settings.startLast(this) }, { getSharedPreferences("bookoo", 0).edit().putBoolean("startLast", it).apply() }),
                ToggleSetting("Weather and news crawl", "A ticker along the bottom of the guide with your weather and headlines.",
                    { GuideExtras.crawlOn(this) }, { p -> getSharedPreferences("bookoo_free", 0).edit().putBoolean("gx_crawl", p).apply() }),
                ToggleSetting("Screensaver", "Dims to a screensaver when nothing has been pressed for a while.",
                    { GuideExtras.saverOn(this) }, { p -> getSharedPreferences("bookoo_free", 0).edit().putBoolean("gx_saver", p).apply() }),
                ToggleSetting("Remove channels with no guide info", "Channels that have no TV listings are left out of the guide. Your own channels (Emby, Plex, YouTube and the rest) always stay.",
                    { getSharedPreferences("bookoo_free", 0).getBoolean("bkx_noepg", false) }, { p -> getSharedPreferences("bookoo_free", 0).edit().putBoolean("bkx_noepg", p).apply() }),
                ToggleSetting("Remove channels that only say “Live”", "Channels whose guide info is just “Live” (no real show names) are left out of the guide. Your own library channels always stay.",
                    { getSharedPreferences("bookoo_free", 0).getBoolean("bkx_liveonly", true) }, { p -> getSharedPreferences("bookoo_free", 0).edit().putBoolean("bkx_liveonly", p).apply() }),
                ToggleSetting("Hide channels that don't play", "Channels that keep failing to play are skipped in the guide.",
                    { getSharedPreferences("bookoo_free", 0).getBoolean("hideDead", false) }, { p -> getSharedPreferences("bookoo_free", 0).edit().putBoolean("hideDead", p).apply() }),
            ),
            "Your channels" to listOf(
                ToggleSetting("Auto channels from my libraries", "Makes channels from your Emby, Plex, Jellyfin and Kodi libraries: by genre, by decade, one per big show, and New on my server.",
                    { getSharedPreferences("bookoo_free", 0).getBoolean("us_auto", true) }, { p -> getSharedPreferences("bookoo_free", 0).edit().putBoolean("us_auto", p).apply() }),
                ToggleSetting("Smart channels", "Extra channels that change with the time and season: Prime Time, Late Night, holidays, marathons, double features.",
                    { UserSources.smartOn(this) }, { p -> getSharedPreferences("bookoo_free", 0).edit().putBoolean("us_smart", p).apply() }),
                ToggleSetting("Channel logo on screen", "Shows the channel's logo in the corner while you watch, like real TV.",
                    { getSharedPreferences("bookoo_free", 0).getBoolean("us_bug", false) }, { p -> getSharedPreferences("bookoo_free", 0).edit().putBoolean("us_bug", p).apply() }),
                ToggleSetting("Station idents and Up next", "Short 'you're watching' and 'up next' pop-ups between shows on your own channels.",
                    { getSharedPreferences("bookoo_free", 0).getBoolean("us_tips", true) }, { p -> getSharedPreferences("bookoo_free", 0).edit().putBoolean("us_tips", p).apply() }),
            ),
            "Account and devices" to (listOf(
                ToggleSetting("Sync to my account", "Saves your setup to your tvsync.example account so other devices can pick up where you left off.",
                    { getSharedPreferences("bookoo_free", 0).getBoolean("cl_on", true) }, { p -> getSharedPreferences("bookoo_free", 0).edit().putBoolean("cl_on", p).apply() }),
            ) + if (BuildConfig.APPLICATION_ID.endsWith("mobile")) listOf(
                ToggleSetting("Let my phone be a remote", "Lets your other signed-in devices control this one.",
                    { Remote.listens(this) }, { p -> getSharedPreferences("bookoo_free", 0).edit().putBoolean("rc_on", p).apply() }),
                ToggleSetting("Share what I'm watching", "Friends in chat can see which channel you're on.",
                    { Social.shareOn(this) }, { p -> getSharedPreferences("bookoo_free", 0).edit().putBoolean("so_share", p).apply() }),
            ) else emptyList()),
        )

        /**
         * Holds the first toggle row built; focus goes there once layout has run.
         */
        var focused: View? = null
        /**
         * The groups list is walked in order, heading first, then its rows. The third group has
         * the remote and share rows only when the application id ends in "mobile"; otherwise it
         * holds just the sync toggle. Some getters read through helper objects, while each setter
         * writes its key straight into the bookoo or bookoo_free preferences.
         */
        for ((g, items) in groups) {
            Net.add(root, Net.label(this, g, 18f, 0xFF4FC3F7.toInt()), 16)
            for (item in items) {
                // item.get() is read once here, so a row starts from the stored value or the key's
                // default: on a fresh install bkx_liveonly starts ON and hideDead starts OFF.
                val r = row(item.title, item.desc, item.get()) { on -> item.set(on) }
                Net.add(root, r, 4)
                // The first group is never empty, so this is always the auto-scroll row.
                if (focused == null) focused = r
            }
        }

        // Your area: the ZIP the weather, the nearby channels and the local news market come from.
        Net.add(root, Net.label(this, "Your area", 18f, 0xFF4FC3F7.toInt()), 16)
        /**
         * The label shows the ZIP as it was when the page was built. A successful save calls
         * recreate() to bring the label up to date.
         */
        Net.add(root, Net.button(this, "ZIP code: " + Weather.zip(this)) {
            // The field is prefilled with the current ZIP.
            val zip = Net.field(this, "ZIP code (5 digits)", Weather.zip(this), false)
            AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Your ZIP code").setView(zip).setNegativeButton("Cancel", null)
                .setPositiveButton("Save") { _, _ ->
                    val z = zip.text.toString().trim()
                    // The text is trimmed first, so surrounding spaces never reach validZip or the
                    // stored value. On a bad ZIP the dialog still closes after the toast and
                    // nothing is saved.
                    if (!Weather.validZip(z)) toast("A ZIP code is 5 digits")
                    else { getSharedPreferences("bookoo", 0).edit().putString("weatherZip", z).apply(); recreate() }
                }
                .show()
        }, 6)

        // The kids profile: a note, and a button to make one when there is none.
        Net.add(root, Net.label(this, "Kids profile", 18f, 0xFF4FC3F7.toInt()), 16)
        /**
         * Every kids profile is listed by name, joined with ", ". With two kids profiles named
         * Kids and Teens the note reads "You have a kids profile: Kids, Teens."
         */
        val kids = Profiles.all(this).filter { it.kid }
        Net.add(root, Net.label(this,
            if (kids.isEmpty()) "Make a profile for children. It only shows the Kids & Family channels."
            else "You have a kids profile: " + kids.joinToString { it.name } + ". Switch profiles from Settings › Profiles and backup.",
            13f, 0xFF93A1B3.toInt()), 4)
        if (kids.isEmpty()) {
            // Shown only when there is no kids profile. After "Make it", recreate() rebuilds the
            // page, so the button goes away once Profiles.all returns the new kid profile.
            Net.add(root, Net.button(this, "Make a kids profile", {
                val nameField = Net.field(this, "Name (e.g. Kids)", "Kids", false)
                val form = Net.vbox(this).apply {
                    setPadding(Net.dp(this@SettingsSetupActivity, 20), Net.dp(this@SettingsSetupActivity, 10),
                        Net.dp(this@SettingsSetupActivity, 20), Net.dp(this@SettingsSetupActivity, 4))
                    Net.add(this, nameField, 6)
                }
                AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("Kids profile").setView(form).setNegativeButton("Cancel", null)
                    .setPositiveButton("Make it") { _, _ ->
                        Profiles.add(this, nameField.text.toString(), true)
                        // Reruns onCreate, so the kids note is built again from Profiles.all.
                        recreate()
                    }
                    .show()
            }), 6)
        }

        // installed plugins: one toggle each
        val plugs = Plugins.selected(this).mapNotNull { Plugins.get(it) }
        /**
         * This set lives only in this activity instance and is never stored. A recreate() from the
         * ZIP or kids dialog starts a fresh empty set, and every plugin row comes back ON.
         */
        val offList = HashSet<String>()                   // ids switched off in this session
        /**
         * mapNotNull drops selected ids that Plugins.get cannot resolve, so the Plugins heading
         * appears only when at least one resolves.
         */
        if (plugs.isNotEmpty()) {
            Net.add(root, Net.label(this, "Plugins", 18f, 0xFF4FC3F7.toInt()), 16)
            for (pl in plugs) {
                // Every plugin row starts ON. Flipping a row off adds its id and flipping it back
                // removes it. The set keeps one copy per id, so off, on, off leaves that id in it
                // once.
                Net.add(root, row(pl.name, "Turn off to remove this plugin and everything it added. " + pl.short_, true) { on ->
                    if (on) offList.remove(pl.id) else offList.add(pl.id)
                }, 4)
            }
        }

        /**
         * The forward label and its wording depend on hub. Both labels are passed as
         * label-to-action pairs.
         */
        navRow("Back" to { onBackPressedDispatcher.onBackPressed() },
            (if (hub) "Save" else "Finish: load my TV  ▸") to {
                // Clears what each plugin switched off here added and drops it from the selection,
                // then moves on: from the hub it says Saved and closes, in the setup flow the guide
                // loads, which keeps the plugin list it ended with.
                CancelPluginAction(offList, this, plugs, 5)()
                // the lineup in memory is loaded again without what they added
                if (offList.isNotEmpty()) Thread(CloudTask(applicationContext, 5)).start()
                // Runs after the cancel action and after the reload thread has been started, not
                // after it has finished. It is skipped when the page was opened from the hub.
                if (!hub) Plist.capture(this)
            })
        /**
         * post delays the focus request until the row has been attached and laid out.
         */
        focused?.post { focused?.requestFocus() }
    }

    /**
     * The whole row, not the ON/OFF badge, takes clicks and focus. The row's current value lives
     * in the local on, which both the click listener and paint capture.
     */
    fun row(title: String, desc: String, initial: Boolean, onFlip: (Boolean) -> Unit): LinearLayout {
        // After the first read, on is never compared with the stored preference again. Only clicks
        // on this row change it.
        var on = initial
        val r = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(Net.dp(this@SettingsSetupActivity, 12), Net.dp(this@SettingsSetupActivity, 10),
                Net.dp(this@SettingsSetupActivity, 12), Net.dp(this@SettingsSetupActivity, 10))
            focusRow()
        }
        val words = Net.vbox(this).apply {
            addView(Net.label(this@SettingsSetupActivity, title, 16f, 0xFFFFFFFF.toInt()))
            addView(Net.label(this@SettingsSetupActivity, desc, 13f, 0xFF93A1B3.toInt()))
        }
        // A width of 0 with weight 1 gives the title and description all the space the badge
        // leaves, which pushes the badge to the right edge.
        r.addView(words, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // paint reads the captured on, so it has to be called after every change to on.
        fun paint(b: TextView) {
            b.text = if (on) "ON" else "OFF"
            b.setTextColor(if (on) 0xFF0B0E12.toInt() else 0xFF93A1B3.toInt())
            // ON passes the same accent color (the one the headings use) for both colors, and OFF
            // passes two darker ones.
            b.background = Net.round(this@SettingsSetupActivity, if (on) 0xFF4FC3F7.toInt() else 0xFF1A2230.toInt(), if (on) 0xFF4FC3F7.toInt() else 0xFF2C3A4D.toInt(), 16, 1)
        }
        val btn = Net.label(this, "", 15f, 0xFFFFFFFF.toInt()).apply {
            setPadding(Net.dp(this@SettingsSetupActivity, 14), Net.dp(this@SettingsSetupActivity, 6),
                Net.dp(this@SettingsSetupActivity, 14), Net.dp(this@SettingsSetupActivity, 6))
            // The minimum width keeps the badge the same size when its text switches between "ON"
            // and "OFF".
            minWidth = Net.dp(this@SettingsSetupActivity, 64)
            gravity = Gravity.CENTER
        }
        r.addView(btn)
        // The badge starts empty, so this first paint is what shows the initial state.
        paint(btn)
        // The order is flip, then tell the owner, then repaint. If onFlip throws, on has already
        // changed but the badge still shows the old state.
        r.setOnClickListener { on = !on; onFlip(on); paint(btn) }
        return r
    }
}
