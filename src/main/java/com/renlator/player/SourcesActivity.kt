package com.renlator.player

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.StateListDrawable
import android.media.AudioManager
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import kotlin.jvm.internal.Ref

/**
 * Sign-in, plugin picker and the extra option groups.
 */
class SourcesActivity : AppCompatActivity() {
    // drawn like the rest of the app, not the default white dialog
    fun dialog(): AlertDialog.Builder =
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)

    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        // Both the down and the up event are consumed, but back fires only on ACTION_UP, so one
        // press goes back once and the down never reaches the focused view.
        val back = e.keyCode == KeyEvent.KEYCODE_ESCAPE ||
            // delete acts as back too, but leave real typing alone
            (e.keyCode == KeyEvent.KEYCODE_DEL && currentFocus !is EditText)
        return if (back) {
            if (e.action == KeyEvent.ACTION_UP) onBackPressedDispatcher.onBackPressed()
            true
        } else super.dispatchKeyEvent(e)
    }

    // inline status line, set up once the layout exists (below)
    lateinit var msg: TextView

    // repaints the plugin checkboxes
    var refreshChecks: () -> Unit = {}

    // Open the Guide through the loading screen, passing on this screen's extras
    // and the channel to start on.
    fun go() {
        val launch = Intent(this, if (GuideActivity::class.java == GuideActivity::class.java)
            LoadingActivity::class.java else GuideActivity::class.java)
        intent.extras?.let { launch.putExtras(it) }
        if (GuideActivity::class.java == GuideActivity::class.java) {
            val requested = launch.getStringExtra("startupStreamId")
            // If the requested id isn't a Guide row, the first row is used. With no rows at all
            // the extras are passed on unchanged.
            val target = Repo.guideRows.firstOrNull { it.streamId == requested }
                ?: Repo.guideRows.firstOrNull()
            if (target != null) {
                // "idx" is the row's position in Repo.channels, or -1 when the row isn't in that
                // list.
                launch.putExtra("startupStreamId", target.streamId).putExtra("idx", Repo.channels.indexOf(target))
            }
        }
        if (GuideActivity::class.java == GuideActivity::class.java)
            launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(launch)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Volume keys on this screen change media volume.
        volumeControlStream = AudioManager.STREAM_MUSIC

        // main column; its width is capped further down
        val card = Net.vbox(this).apply {
            setPadding(Net.dp(this@SourcesActivity, 24), Net.dp(
                this@SourcesActivity, 20), Net.dp(this@SourcesActivity, 24), Net.dp(
                this@SourcesActivity, 24))
        }

        // option groups; the "open" extra picks one of them to show
        var into = Net.vbox(this)
        val app = Net.vbox(this); val account = Net.vbox(this)
        val channels = Net.vbox(this); val personal = Net.vbox(this)

        // the step bar only shows for signed-in users
        val accountSetup = Pro.signedIn(this)
        if (accountSetup) Net.add(card, Net.stepBar(this, 1), 0)

        // brand banner: logo and app name
        val banner = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(Net.glowLogo(this@SourcesActivity, 72))
            addView(Net.label(this@SourcesActivity,
                applicationInfo.loadLabel(packageManager).toString(), 26f, 0xFFFFFFFF.toInt()).apply {
                setPadding(Net.dp(this@SourcesActivity, 14), 0, 0, 0)
            })
        }
        Net.add(card, banner, if (accountSetup) 14 else 0)

        // ---- extra tools; chat and remote only in the mobile build
        val optionalReviewFeaturesAllowed =
            "com.renlator.bktvxmobile".endsWith("mobile")
        // Adds to whatever `into` holds at call time, so each reassignment of `into` below decides
        // which group the following buttons land in. A "(Pro)" suffix is added while Pro is
        // locked.
        fun addOption(s: String, go: () -> Unit) = Net.add(into, Net.button(this,
            if (Pro.unlocked(this)) s else "$s  (Pro)", go), 8)
        into = channels
        addOption("Channel editor (make your own channels)", { editor() })
        addOption("Ad-break pack", { adBreakPack() })
        addOption("Share my lineup", { shareMyLineup() })
        into = account
        Net.add(into, Net.button(this, "Pro: free trial, gift and family codes", {
                subscribeMenu()
            }), 8)

        if (optionalReviewFeaturesAllowed) {
            into = personal
            Net.add(into, Net.button(this, "Chat, watch parties and lineup gallery",
                { socialSurface() }), 8)
        }

        // `into` is still `personal` here, set in the block above under the same condition.
        if (optionalReviewFeaturesAllowed) {
            Net.add(into, Net.button(this, "Remote: control my other device",
                { remoteControl() }), 8)
        }
        into = app
        Net.add(into, Net.button(this, "Profiles (now: ${Profiles.current(this).name})", { profiles() }), 8)
        Net.add(into, Net.button(this, "My watch stats", { watchStats() }), 8)
        val save = { backupDialog() }
        Net.add(into, Net.button(this, "Backup and restore", save), 8)
        val sync = { cloudSyncPanel() }
        Net.add(into, Net.button(this, "Account sync (backup + resume on other devices)", sync), 8)
        into = channels
        addOption("News headlines in the Guide crawl (RSS)", { pickHeadlineFeeds() })

        // ---- account panel ----
        val signedIn = Pro.signedIn(this)
        val acct = Net.vbox(this).apply {
            setPadding(Net.dp(this@SourcesActivity, 18), Net.dp(this@SourcesActivity, 14),
                Net.dp(this@SourcesActivity, 18), Net.dp(this@SourcesActivity, 16))
            background = Net.round(this@SourcesActivity, 0xFF141A24.toInt(), 0xFF232D3B.toInt(), 14, 1)
        }
        Net.add(card, acct, 14)

        // the button that gets focus first
        val first: View
        if (signedIn) {
            // A missing name gives an empty string, and the account suffix is stripped for
            // display.
            val name = (getSharedPreferences("bookoo_free", MODE_PRIVATE).getString("acct_name", "") ?: "")
                .removeSuffix("@accounts.example")
            Net.add(acct, Net.label(this, "Signed in as $name", 18f, 0xFFFFFFFF.toInt()), 0)
            Net.add(acct, Net.label(this, Net.label(this), 13f, 0xFF93A1B3.toInt()), 2)
            val buttonRow = LinearLayout(this); Net.add(acct, buttonRow, 10)
            // row buttons that split the width
            fun small(label: String, go: () -> Unit): Button {
                val button = Net.button(this, label, go)
                buttonRow.addView(button, LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginEnd = Net.dp(this@SourcesActivity, 8) })
                return button
            }
            first = small("Watch", { saveAndGo(null) })
            // The row has two or three buttons. Each has weight 1, so they share the width equally
            // either way.
            if (!Pro.unlocked(this))
                small("Get Pro", { getPro() })
            small("Sign out", { signOut() })
            small("Switch account", { SourcesMenuActions(this, 11)() })
        } else {
            Net.add(acct, Net.label(this, "Sign in", 18f, 0xFFFFFFFF.toInt()), 0)
            Net.add(acct, Net.label(this, "Use your accounts.example account. Guests can watch, but plugins need an account.", 13f, 0xFF93A1B3.toInt()), 2)
            val fieldRow = LinearLayout(this); Net.add(acct, fieldRow, 8)
            val u = Net.field(this, "Username or email", "", false)
            val p = Net.field(this, "Password", password = true)
            fieldRow.addView(u, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                .apply { marginEnd = Net.dp(this@SourcesActivity, 8) })
            fieldRow.addView(p, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val buttonRow = LinearLayout(this); Net.add(acct, buttonRow, 8)
            fun smallA(label: String, go: () -> Unit): Button {
                val button = Net.button(this, label, go)
                buttonRow.addView(button, LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginEnd = Net.dp(this@SourcesActivity, 8) })
                return button
            }
            // signs in or creates the account; a licence key typed as the password unlocks Pro
            fun submit(create: Boolean) { submit(u, p, this, create) }
            smallA("Sign in", { submit(false) })
            smallA("Create account", { submit(true) })
            first = smallA("Watch as guest", { saveAndGo(null) })
        }

        // inline status line
        msg = Net.label(this, "", 14f, 0xFFFFCC80.toInt())
        Net.add(card, msg, 6)

        // ---- plugin browser: two columns of tick boxes ----
        val columns = LinearLayout(this)
        Net.add(card, columns, 12)
        val checks = ArrayList<Pair<CheckBox, Plugins.Plugin>>()
        // `wanted` is a copy of the saved selection in insertion order. Ticking changes only this
        // copy until NEXT installs it. `next` stays null for guests, so paintNext does nothing for
        // them.
        val wanted = LinkedHashSet(Plugins.selected(this)); var next: Button? = null

        // NEXT reflects the pending group: nothing selected vs how many get set up next
        fun paintNext() { next?.text = if (wanted.isEmpty()) "Tick the plugins you want, then set them up" else "Next: set up ${wanted.size} plugin${if (wanted.size == 1) "" else "s"}  \u25b8" }

        // one column of plugins (channel or VOD), a tick box per plugin
        fun col(heading: String, plugs: List<Plugins.Plugin>): LinearLayout {
            val col = Net.vbox(this).apply {
                setPadding(Net.dp(this@SourcesActivity, 12), Net.dp(this@SourcesActivity, 12),
                    Net.dp(this@SourcesActivity, 12), Net.dp(this@SourcesActivity, 12))
                background = Net.round(this@SourcesActivity, 0xFF10151D.toInt(), 0xFF232D3B.toInt(), 14, 1)
            }
            val head = Net.label(this, "$heading  (${plugs.size})", 18f, Net.ACCENT).apply {
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            }
            Net.add(col, head, 0)
            for (plugin in plugs) {
                val item = Net.vbox(this).apply {
                    setPadding(Net.dp(this@SourcesActivity, 10), Net.dp(this@SourcesActivity, 8),
                        Net.dp(this@SourcesActivity, 10), Net.dp(this@SourcesActivity, 8))
                    isFocusable = true; isClickable = true
                    // outline the row while it has focus
                    background = StateListDrawable().apply {
                        addState(intArrayOf(android.R.attr.state_focused),
                            Net.round(this@SourcesActivity, 0xFF1C2B3F.toInt(), Net.ACCENT, 10, 2))
                        // The empty state set matches every state. It must come after the focused
                        // state because StateListDrawable uses the first match.
                        addState(intArrayOf(),
                            Net.round(this@SourcesActivity, 0x00000000, 0x00000000, 10, 0))
                    }
                }
                // Not clickable itself: the row takes the click.
                val box = CheckBox(this).apply {
                    text = plugin.name + if (plugin.free || Pro.unlocked(this@SourcesActivity))
                        "" else "  (Pro)"
                    setTextColor(0xFFFFFFFF.toInt()); textSize = 15f
                    // Tick state comes only from `wanted` through refreshChecks. A box that
                    // toggled itself would drift from the set.
                    isFocusable = false; isClickable = false
                }
                item.addView(box)
                item.addView(Net.label(this, plugin.short, 12f, 0xFF93A1B3.toInt()).apply {
                    setPadding(Net.dp(this@SourcesActivity, 32), 0, 0, 0)
                })
                item.setOnClickListener {
                    // Guests get a message, and their selection never changes.
                    if (!signedIn) say("Sign in to use plugins.")
                    else {
                        if (plugin.key in wanted) wanted.remove(plugin.key) else wanted.add(plugin.key)
                        paintNext(); refreshChecks()
                    }
                }
                // A plugin that is both channel and VOD appears in both columns. Its two boxes
                // stay in step because refreshChecks repaints every pair.
                checks.add(box to plugin)
                Net.add(col, item, 4)
            }
            return col
        }

        // tick each box whose plugin is wanted
        refreshChecks = {
            for ((cb, plug) in checks) cb.isChecked = plug.key in wanted
        }

        // channel and VOD plugins in separate columns
        val channelPlugins = Plugins.every.filter { it.ch }
        val vodPlugins = Plugins.every.filter { it.vod }
        val colA = col("Channel plugins", channelPlugins)
        columns.addView(colA, LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
            marginEnd = Net.dp(this@SourcesActivity, 8) })
        val colB = col("VOD plugins", vodPlugins)
        columns.addView(colB, LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
            marginStart = Net.dp(this@SourcesActivity, 8) })

        // This must run after both columns are built, since it walks `checks`.
        refreshChecks()
        if (signedIn) {
            // NEXT saves the ticked plugins and goes on to set them up (FieldReader kind 14)
            val button = Net.button(this, "", {
                // Reports n switched on. With n = 0 it shows the error, or "Those need Pro." when
                // there is none.
                if (wanted.isEmpty()) FieldReader(wanted, 14, this)() else Plugins.installSelected(this, wanted) { n, err ->
                    say(if (n > 0)
                        "Switched on $n plugin${if (n == 1) "" else "s"}." else (err ?: "Those need Pro."))
                    refreshChecks()
                    if (n > 0) FieldReader(wanted, 14, this)()
                }
            })
            next = button
            Net.add(card, button, 14)
            // This is called after `next` is set. Earlier calls found it null.
            paintNext()
        }

        into = account
        Net.add(account, Net.button(this, "Sign out", { signOut() }), 8)

        // the "open" extra picks the group to show
        intent.getStringExtra("open")?.let { sec ->
            val target = when (sec) {
                "ch" -> Pair(channels, "Make your own channels")
                "tog" -> Pair(personal, "Chat, parties and remote")
                "you" -> Pair(app, "Profiles and backup")
                else -> Pair(account, "Account and Pro")
            }
            val group = target.first
            val title = target.second
            // Posted so the group opens after onCreate finishes and the content view is set.
            window.decorView.post { showGroup(group, title) }
        }

        // center the card, at most 1100dp wide
        val wrap = FrameLayout(this)
        // For example, 1100dp at density 2 is 2200px. On a 1920px-wide screen the card is 1920px.
        val width = Math.min(resources.displayMetrics.widthPixels, Net.dp(this, 1100))
        wrap.addView(card, FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        val scroller = ScrollView(this)
        // Short content still fills the screen, so the centred card sits mid-screen.
        scroller.isFillViewport = true
        scroller.setBackgroundColor(0xFF0B0D12.toInt())  // keep the whole config surface dark
        scroller.addView(wrap, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(scroller)
        // Posted so focus is requested once the view is attached.
        first.post { first.requestFocus() }

        // Back goes on to the Guide once signed in.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // For guests, back is consumed and does nothing, so the screen stays open. Escape
                // and delete end up here too.
                if (Pro.signedIn(this@SourcesActivity)) {
                    go()
                }
            }
        })
    }

    // A shared channel waiting to be joined: if it's in our Guide, switch to it
    // and open the Guide; if not, say why.
    override fun onResume() {
        super.onResume()
        Social.joinSid?.let { sid ->
            Social.joinSid = null
            if (Repo.guideRows.any { it.streamId == sid }) {
                // Put on this screen's intent because go() copies its extras into the next one.
                intent.putExtra("startupStreamId", sid); Settings.setLastStream(this, sid, "All")
                go()
            } else say("That channel isn't in your Guide on this device.")
        }
    }

    // repaint the ticks whenever the screen gets focus back
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) refreshChecks()
    }

    /**
     * The status line is always updated. The toast shows only for non-blank text, and toast
     * failures are ignored. This relies on `msg`, so it must not be called before onCreate sets
     * it.
     */
    fun say(text: String) { msg.text = text; if (text.isNotBlank()) try { Toast.makeText(this, text, Toast.LENGTH_LONG).show() } catch (_: Throwable) {} }

    /** Run a task off the UI thread, showing its status first. */
    fun work(status: String, task: () -> Unit) {
        say(status)
        // The task runs on a new thread, not the UI thread.
        Thread({
            task()
        }).start()
    }

    // The option buttons and the account row; their bodies are SourcesMenuActions's cases.
    fun editor() = SourcesMenuActions(this, 0)()
    fun profiles() = SourcesMenuActions(this, 1)()
    fun watchStats() = SourcesMenuActions(this, 2)()
    fun backupDialog() = SourcesMenuActions(this, 3)()
    fun cloudSyncPanel() = SourcesMenuActions(this, 4)()
    fun pickHeadlineFeeds() = SourcesMenuActions(this, 6)()
    fun getPro() = SourcesMenuActions(this, 8)()
    fun signOut() = SourcesMenuActions(this, 9)()
    /** Watch: keeps the account choice (guest when none was made) and opens the Guide. */
    fun saveAndGo(@Suppress("UNUSED_PARAMETER") mode: String?) = SourcesMenuActions(this, 10)()
    fun adBreakPack() = SourcesMenuActions(this, 13)()
    fun shareMyLineup() = SourcesMenuActions(this, 14)()
    fun subscribeMenu() = SourcesMenuActions(this, 15)()
    fun socialSurface() = SourcesMenuActions(this, 16)()
    fun remoteControl() = SourcesMenuActions(this, 17)()
    /** Signs in or creates the account, then reports or reloads the screen; background thread. */
    fun signIn(user: String, pass: String, create: Boolean) = ShareAndSignInTasks(this, user, pass, create).run()
    fun backupAction(which: Int) = BackupAndStatsClicks(this, 0).onClick(null, which)
    fun useAdPack(link: String) = PastedCodeClicks(this, EditText(this).apply { setText(link) }, 0).onClick(null, 0)
    fun refreshHeader() = recreate()
    fun openBuilderEditor(indexToEdit: Int?) =
        SourcesActivityChannelEditListener(this, UserSources.mixes(this)).onClick(null, indexToEdit ?: -1)
    fun mixActions(mix: UserSources.Mix) = SourcesActivityChannelEditListener(this, listOf(mix)).onClick(null, 0)
    fun askProfileAdd() = Profiles.all(this).let { IdeasMenuClicks(it, Profiles.current(this), this, 7).onClick(null, it.size) }
    fun askProfileRemove() = Profiles.all(this).let { IdeasMenuClicks(it, Profiles.current(this), this, 7).onClick(null, it.size + 1) }

    /** Shows one option group (the "open" extra) in a dialog. */
    fun showGroup(group: LinearLayout, title: String) {
        (group.parent as? ViewGroup)?.removeView(group)
        dialog().setTitle(title).setView(ScrollView(this).apply { addView(group) })
            .setNegativeButton("Close", null).show()
    }

    companion object {
        /** Signs in or creates the account; a licence key typed as the password unlocks Pro. */
        @JvmStatic fun submit(u: EditText, p: EditText, a: SourcesActivity, create: Boolean) = with(a) {
                val user = u.text.toString()
                val pass = p.text.toString()
                // The prefix check and the stored key use the trimmed text, while Pro.verify gets
                // the text as typed.
                if (pass.trim().startsWith("BKTV-")) {
                    val err = if (!Pro.verify(this, pass, false)) {
                        if (pass.isBlank()) "Enter your licence key"
                        else "That key isn't valid for this device (or has expired)"
                    } else {
                        getSharedPreferences("bookoo_free", 0).edit()
                            .putString("pro_key", pass.trim()).apply()
                        Pro.okKey = null
                        null
                    }
                    // recreate() rebuilds the screen so every "(Pro)" label reflects the new key.
                    if (err != null) say(err) else recreate()
                } else if (user.isNotBlank() && pass.isNotEmpty()) {
                    say(if (create) "Creating your account\u2026" else "Signing in\u2026")
                    // signIn runs on a background thread, not the UI thread.
                    Thread { signIn(user, pass, create) }.start()
                } else say("Enter your username and password")
        }

        @JvmStatic fun backupDialogMake(activity: SourcesActivity, logins: Boolean) = com.renlator.player.backupDialogMake(activity, logins)

        /** The channel editor's last step: asks the play order, then SourcesActivityMixSaveListener saves the mix. */
        @JvmStatic fun mixEditFinish(mix: UserSources.Mix?, activity: SourcesActivity, id: String?, name: String, src: List<String>,
                                     num: EditText, logo: EditText, shows: List<String>, fav: List<String>) {
            val codes = arrayOf("shuffle", "order", "rr")
            val orderIndex = Ref.IntRef().apply { element = codes.indexOf(mix?.order ?: "shuffle").coerceAtLeast(0) }
            activity.dialog().setTitle("What order?")
                .setSingleChoiceItems(arrayOf<CharSequence>("Shuffle", "In order", "Take turns between shows"), orderIndex.element) { _, which -> orderIndex.element = which }
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", SourcesActivityMixSaveListener(activity, id, name, ArrayList(src), shows, fav, codes, orderIndex, num, logo)).show()
        }

        /** NEXT reflects the pending plugins: nothing ticked vs how many get set up next. */
        @JvmStatic fun paintNextButton(next: Ref.ObjectRef<*>, wanted: Set<*>) {
            (next.element as? Button)?.text = if (wanted.isEmpty()) "Tick the plugins you want, then set them up"
                else "Next: set up ${wanted.size} plugin${if (wanted.size == 1) "" else "s"}  \u25b8"
        }
    }
}

/** Imports the lineup share code pasted into [pasted] (the Share my lineup dialog). */
fun importLineupCode(activity: SourcesActivity, pasted: EditText) = PastedCodeClicks(activity, pasted, 1).onClick(null, 0)

/** Makes a backup code, copies it and says where it was saved; with logins it also holds the server sign-ins. */
private fun backupDialogMake(activity: SourcesActivity, accountAuth: Boolean) {
    // The code is made before copying. A clipboard failure is ignored and the dialog still shows.
    val code = FullBackup.code(activity, accountAuth)
    try {
        (activity.getSystemService("clipboard") as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("RenlaTor backup", code))
    } catch (_: Throwable) {}
    val where = FullBackup.file(activity).absolutePath
    activity.dialog().setTitle("Backup made").setMessage(
        "The backup code was copied, and saved on this device as:\n$where\n\n" +
        "Paste the code somewhere safe (a note or an email to yourself). On another " +
        "device, open Backup and restore and choose Restore from a code." +
        if (accountAuth) "\n\nThis backup includes your server sign-ins. Keep it private." else "")
        .setPositiveButton("OK", null).show()
}

