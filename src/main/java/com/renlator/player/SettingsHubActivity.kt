/*
 * Builds a settings front page as a grid of focusable tiles, each made from a title, a subtitle
 * and an action held together in one list. Actions either start another screen, open a section
 * page through the local open() helper, or pop up a dialog built with Ideas. The page adds the app
 * mark and, when a stored health note is non-empty, a warning banner, then lays the tiles out in
 * rows of one or two by screen width. Focus goes to the first tile, and the bottom row returns to
 * the loading screen.
 */
package com.renlator.player

import android.content.Intent
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

/**
 * A menu-style front page that opens a full page per section. Reuses the wizard page chrome.
 */
class SettingsHubActivity : WizPage() {

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        page("Settings", "Everything in one place. Back to TV reloads your guide with your changes.")

        // The app's own mark, up top.
        val mark = Net.glowLogo(this, 64)
        // Index 0 puts the mark ahead of everything page() has already added to root.
        root.addView(mark, 0, LinearLayout.LayoutParams(-2, -2).apply { gravity = Gravity.START })

        // A source that failed its last check gets a banner.
        getSharedPreferences("bookoo_free", 0).getString("bkx_health", "")?.takeIf { it.isNotEmpty() }?.let { dead ->
            Net.add(root, Net.label(this, "⚠  Not working at the last check: $dead. Open Sources and plugins to fix or remove.", 14f, 0xFFFFCC80.toInt()), 10)
        }

        // Opens a section page, telling it that it came from the hub.
        fun open(cls: Class<*>, arg: String?) {
            // Section pages get "hub" = true, and get "open" only when arg is non-null. Tiles that
            // call startActivity directly send neither extra.
            startActivity(Intent(this, cls).putExtra("hub", true).also { if (arg != null) it.putExtra("open", arg) })
        }

        // Each Triple is (title, subtitle, click action); list order is tile order, filled row by
        // row.
        val items = mutableListOf<Triple<String, String, () -> Unit>>(
            Triple("Sources and plugins", "Sign in, pick plugins and set them up (then groups, order, genres and settings)") { startActivity(Intent(this, SourcesActivity::class.java)) },
            Triple("Channels and groups", "Keep, remove or move channels and groups") { open(GroupsActivity::class.java, null) },
            Triple("Channel order", "Put your channels in the order you want") { open(OrderActivity::class.java, null) },
            Triple("On-demand genres", "Pick which genres from your libraries load") { open(VodActivity::class.java, null) },
            Triple("All settings", "Guide, widgets, your channels, account and plugins on / off") { open(SettingsSetupActivity::class.java, null) },
            Triple("Make your own channels", "Channel editor, ad-break pack, news headlines, share my lineup") { open(SourcesActivity::class.java, "ch") },
            Triple("Profiles and backup", "Who's watching, watch stats, backup, account sync") { open(SourcesActivity::class.java, "you") },
            Triple("What's on now", "Every channel as a tile with what's playing right now") { startActivity(Intent(this, NowGridActivity::class.java)) },
            Triple("Latest", "New on your servers, and what's starting in the next hour") { Ideas.latestPage(this) { open(SourcesActivity::class.java, "pro") } },
            Triple("Mixed-genre channels", "Pick two genres and get a channel that mixes them") {
                val mixes = Ideas.mixes(this)
                // The rows are one per saved mix plus a final "make" row, so with 2 mixes there
                // are 3 rows and index 2 is the add entry.
                val rows = mixes.map { "\u2715  ${it.first} + ${it.second}" } + "\u2795  Make a new mix"
                Ideas.dlg(this).setTitle("Mixed-genre channels")
                    .setItems(rows.toTypedArray()) { _, which -> if (which < mixes.size) Ideas.removeMix(this, mixes[which]) else Ideas.addMix(this) }
                    .setNegativeButton("Close", null)
                    .show()
            },
            Triple("My lists", "Your lists play as channels. Share one with a code") {
                // Names are copied once, so each tap index maps to the key order shown when the
                // dialog opened.
                val names = Ideas.lists.keys.toList()
                val builder = Ideas.dlg(this).setTitle("My lists")
                // A list with no entry in Ideas.lists shows a count of 0.
                val rows = names.map { "\uD83D\uDCCB  $it  (${Ideas.lists[it]?.size ?: 0})" } + "\u2B07  Get a list from a code"
                // As with mixes, the last row (index == names.size) imports a list from a code.
                builder.setItems(rows.toTypedArray()) { _, which -> if (which < names.size) Ideas.listMenu(this, names[which]) else Ideas.importList(this) }
                    .setNegativeButton("Close", null)
                    .show()
            },
            Triple("Follow shows and actors", "A pop-up when they're on soon") {
                val follows = Ideas.follows(this)
                // The last row adds a follow, and each earlier row unfollows the matching entry.
                val rows = follows.map { "\u2715  $it" } + "\u2795  Follow a show or actor\u2026"
                Ideas.dlg(this).setTitle("Followed shows and actors")
                    .setItems(rows.toTypedArray()) { _, which -> if (which < follows.size) Ideas.unfollow(this, follows[which]) else Ideas.addFollow(this) }
                    .setNegativeButton("Close", null)
                    .show()
            },
            Triple("Backup to a code", "Keep your setup on sync.example and restore it on any device") {
                // Make a code saves the setup and Restore loads it. The dialog text states that
                // server sign-ins are not included.
                Ideas.dlg(this).setTitle("Backup to a code")
                    .setMessage("Saves your plugins choice, channels, groups, order, lists and settings on sync.example under a short code. Server sign-ins are not included.")
                    .setPositiveButton("Make a code") { _, _ -> Ideas.backupMake(this) }
                    .setNeutralButton("Restore") { _, _ -> Ideas.backupRestore(this) }
                    .setNegativeButton("Close", null)
                    .show()
            },
            Triple("Games", "PixelBox games") { startActivity(Intent(this, GamesActivity::class.java)) },
        ).apply {
            if ("com.renlator.bktvxmobile".endsWith("mobile")) add(Triple("Chat, parties and remote", "Chat, watch parties, lineup gallery, control another device") { open(SourcesActivity::class.java, "tog") })
            // Appended after the optional chat tile, so account stays the final tile.
            add(Triple("Account and Pro", Net.label(this@SettingsHubActivity) + ". Free trial, gift codes, sign out") { open(SourcesActivity::class.java, "pro") })
        }

        // Two columns where there's the width.
        val cols = if (resources.displayMetrics.widthPixels >= Net.dp(this, 760)) 2 else 1
        // Holds the first tile built, for the initial focus request below.
        var first: View? = null
        // start jumps by cols. With 2 columns and 15 tiles, rows begin at 0, 2, …, 14, and the
        // last row holds a single tile.
        for (start in items.indices step cols) {
            val row = LinearLayout(this)
            Net.add(root, row, 10)
            // minOf keeps the final short row from indexing past the end of items.
            for (i in start until minOf(start + cols, items.size)) {
                val (title, sub, action) = items[i]
                val tile = Net.vbox(this)
                tile.setPadding(Net.dp(this, 18), Net.dp(this, 14), Net.dp(this, 18), Net.dp(this, 14))
                tile.isFocusable = true
                tile.isClickable = true
                // StateListDrawable uses the first matching state, so the focused look must be
                // added before the empty state, which matches every state.
                tile.background = StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_focused), Net.round(this@SettingsHubActivity, 0xFF1C2B3F.toInt(), 0xFF4FC3F7.toInt(), 14, 2))
                    addState(intArrayOf(), Net.round(this@SettingsHubActivity, 0xFF141A24.toInt(), 0xFF232D3B.toInt(), 14, 1))
                }
                tile.addView(Net.label(this, title, 19f, -1))
                tile.addView(Net.label(this, sub, 13f, 0xFF93A1B3.toInt()))
                tile.setOnClickListener { action() }
                // Width 0 with weight 1 splits the row equally. Only the second tile in a row gets
                // the 12dp gap.
                row.addView(tile, LinearLayout.LayoutParams(0, -2, 1f).apply { if (i > start) marginStart = Net.dp(this@SettingsHubActivity, 12) })
                if (first == null) first = tile
            }
        }

        // CLEAR_TOP together with finish() returns to the loading screen so the guide reloads with
        // the changes.
        navRow("Back to TV  ▸" to { startActivity(Intent(this, LoadingActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)); finish() })

        // Start with the first tile focused.
        first?.post { first?.requestFocus() }
    }
}
