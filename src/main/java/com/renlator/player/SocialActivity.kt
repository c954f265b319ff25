/*
 * Builds a chat screen whose message log is refreshed by polling, plus dialogs for switching
 * rooms, running watch parties, listing who's online, browsing and posting lineups, and editing
 * the chat name and sharing switch. The current room string drives everything. paint() resets the
 * header and log for that room. load() queries the room's messages through Social.call on a
 * background thread and hands them to showMessages() on the UI thread. A Runnable on the main
 * handler repeats load() every three seconds between onResume and onPause, and the alive flag
 * stops both new polls and late results. The party code and chat name are kept in the
 * "bookoo_free" preferences.
 */
package com.renlator.player

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Chat rooms with a display name, watch parties joined by a short code,
 * a "who's on" presence list and a shared lineup gallery.
 */
class SocialActivity : AppCompatActivity() {

    /**
     * Main-thread handler that runs the poll loop; background threads return to the UI through
     * runOnUiThread instead.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Holds either a key from Social.ROOMS or "party-" plus a code. load() filters chat rows by
     * this exact string, and roomName() turns it into the header text.
     */
    internal var room = "general"
    /**
     * True only between onResume and onPause. While it is false, poll stops rescheduling and
     * load() drops its result.
     */
    private var alive = false
    /**
     * Comma-joined ids of the last rendered message list, or "?" when none has been rendered.
     * showMessages() skips re-rendering when a new list produces the same string.
     */
    private var lastIds = "?"

    private lateinit var head: TextView
    internal lateinit var status: TextView
    private lateinit var log: LinearLayout
    private lateinit var scroll: ScrollView

    // ESC always acts as Back; DEL acts as Back only while no text field has focus.
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        // A focused EditText is taken to mean the user is typing, so DEL must reach the field as a
        // normal delete.
        val imeOpen = currentFocus is EditText
        if (e.keyCode == KeyEvent.KEYCODE_ESCAPE ||
            (e.keyCode == KeyEvent.KEYCODE_DEL && !imeOpen)) {
            // Both the down and the up event are consumed, but Back fires only on ACTION_UP, so
            // one key press triggers it once.
            if (e.action == KeyEvent.ACTION_UP) {
                onBackPressedDispatcher.onBackPressed()
            }
            return true
        }
        return super.dispatchKeyEvent(e)
    }

    /**
     * Each tick starts a fresh thread for load() and reschedules itself 3000 ms later on the main
     * handler, without waiting for the previous load to finish. onResume starts the chain and
     * onPause cuts it.
     */
    private val poll = object : Runnable {
        override fun run() {
            // Checked first so that a tick already queued when onPause ran neither loads nor
            // reschedules.
            if (!alive) return
            Thread { load() }.start()
            main.postDelayed(this, 3000)
        }
    }

    /** A dark alert dialog; every dialog in this chat goes through here. */
    internal fun dialog(): AlertDialog.Builder =
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)

    /**
     * Width 0 with weight 1 gives every button in the bar an equal share of the row; the height
     * wraps the content.
     */
    private fun addSmallButton(activity: SocialActivity, layout: LinearLayout, label: String, onClick: () -> Unit) {
        val button = Net.button(activity, label, onClick)
        layout.addView(
            button,
            LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f,
            )
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = Net.vbox(this)
        root.setPadding(Net.dp(this, 16), Net.dp(this, 12), Net.dp(this, 16), Net.dp(this, 12))

        head = Net.label(this, "", 20f, Color.WHITE)
        Net.add(root, head, 0)

        // Channel of the week: picked from the week number, so every device
        // shows the same one during the same week.
        val names = Retro.builtinNames().sortedBy { it.second }
        // Epoch milliseconds become a day count, then a week count, so the index stays fixed for
        // seven days. Example: day 20000 gives 20003 / 7 = 2857, times 7919 is 22624583, and with
        // 10 names the index is 3. The list is sorted by display name so all devices index the
        // same order, and an empty list shows no button.
        val feature = if (names.isEmpty()) null
        else names[(((System.currentTimeMillis() / 86_400_000L + 3) / 7) * 7919 % names.size).toInt()]
        if (feature != null) {
            Net.add(
                root,
                Net.button(this, "⭐  Channel of the week: ${feature.second}  •  Watch") {
                    startActivity(
                        Intent(this, RetroActivity::class.java)
                            .putExtra("channelId", feature.first).putExtra("play", true)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }, 6
            )
        }

        val bar = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Picking a room switches at once: paint() clears the log and a one-off load runs without
        // waiting for the next poll tick.
        addSmallButton(this, bar, "Rooms") {
            dialog().setTitle("Chat rooms")
                .setItems(
                    Social.ROOMS.map { it.second }.toTypedArray()
                ) { _, i -> room = Social.ROOMS[i].first; paint(); Thread { load() }.start() }
                .show()
        }
        addSmallButton(this, bar, "Party") {
            // A saved party code adds three more entries, so indexes 2 to 4 exist only when saved
            // is non-null, which is what lets saved!! in branch 2 hold.
            val saved = getSharedPreferences("bookoo_free", MODE_PRIVATE)
                .getString("so_party", "")?.ifEmpty { null }
            val items = mutableListOf("Start a new watch party", "Join a party with a code")
            if (saved != null) {
                items += "Open my party ($saved)"
                items += "Bring everyone to my channel" +
                    (Social.nowName.takeIf(String::isNotBlank)?.let { " ($it)" } ?: "")
                items += "Leave the party"
            }
            dialog().setTitle("Watch party")
                .setItems(items.toTypedArray()) { _, i ->
                    when (i) {
                        0 -> {
                            // Six characters from a 32-symbol alphabet that leaves out I, O, 0 and
                            // 1. The code is both stored as the user's party and used as the room
                            // suffix.
                            val code = (1..6).map {
                                "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random()
                            }.joinToString("")
                            Social.setParty(this, code)
                            room = "party-$code"
                            paint()
                            Thread { load() }.start()
                        }
                        1 -> {
                            val edit = Net.field(this, "Party code", "", false)
                            dialog().setTitle("Join a watch party")
                                .setMessage("Enter the room code your friend shared:")
                                .setView(edit)
                                .setNegativeButton("Cancel", null)
                                .setPositiveButton("Join") { _, _ ->
                                    val code = edit.text.toString().trim().uppercase().filter { it.isLetterOrDigit() }.take(8)
                                    // After trimming, upper-casing and dropping non-alphanumerics,
                                    // at least 4 characters must remain. Example: " ab-12 cd"
                                    // becomes "AB12CD" and opens room "party-AB12CD", while "a-b"
                                    // leaves "AB" and only sets the status line.
                                    if (code.length >= 4) {
                                        Social.setParty(this, code)
                                        room = "party-$code"
                                        paint()
                                        Thread { load() }.start()
                                    } else status.text = "That code is too short."
                                }
                                .show()
                        }
                        2 -> {
                            room = "party-" + saved!!; paint(); Thread { load() }.start()
                        }
                        3 -> {
                            // The room is copied before the thread starts, so the "tune" post goes
                            // to the room that was open when the entry was picked, even if the
                            // user switches meanwhile.
                            val tuneRoom = room
                            Thread {
                                // The row is sent with empty text; showMessages() renders "tune"
                                // rows from their watchingName, not their text.
                                val err = Social.send(applicationContext, tuneRoom, "", "tune")
                                runOnUiThread { status.text = err ?: "" }
                                // load() is called directly on this background thread, whether or
                                // not the post failed.
                                load()
                            }.start()
                        }
                        else -> {
                            // Leaving clears the saved code, so the next launch opens the general
                            // room.
                            Social.setParty(this, null); room = "general"; paint()
                            Thread { load() }.start()
                        }
                    }
                }
                .show()
        }
        addSmallButton(this, bar, "Who's on") {
            status.text = "Looking…"
            Thread {
                // Asks for presence rows updated in the last five minutes, newest first, at most
                // 100, with the cutoff formatted as a UTC ISO-8601 timestamp. A null response
                // leaves rows null, which the dialog reports as a load failure.
                val rows = Social.call(
                    "items/query", JSONObject()
                        .put("dataCollectionId", "BktvPresence")
                        .put("query", JSONObject()
                            .put("filter", JSONObject().put("_updatedDate", JSONObject().put("\$gt",
                                JSONObject().put("\$date", java.text.SimpleDateFormat(
                                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US
                                ).apply { timeZone = TimeZone.getTimeZone("UTC") }
                                    .format(java.util.Date(System.currentTimeMillis() - 5 * 60_000)))))
                            )
                            .put("sort", JSONArray().put(JSONObject().put("fieldName", "_updatedDate").put("order", "DESC")))
                            .put("paging", JSONObject().put("limit", 100))
                    )
                )?.let {
                    buildList {
                        for (o in Social.rows(it)) {
                            // A blank name shows as "Guest"; an empty watchingName later gets the
                            // idle marker instead of a channel name.
                            add((o.optString("name").ifBlank { "Guest" }) to o.optString("watchingName"))
                        }
                    }
                }
                runOnUiThread {
                    status.text = ""
                    // The query may outlive the screen, so nothing is shown on a finishing or
                    // destroyed activity; the status line is cleared first either way.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    val text = when {
                        rows == null -> "The list couldn't be loaded."
                        rows.isEmpty() -> "Nobody is sharing what they're watching right now."
                        else -> rows.joinToString("\n") { (name, watching) ->
                            if (watching.isBlank()) "🟡 $name" else "🟢 $name — $watching"
                        }
                    }
                    dialog().setTitle("Who's on now").setMessage(text)
                        .setPositiveButton("OK", null).show()
                }
            }.start()
        }
        addSmallButton(this, bar, "Gallery") {
            status.text = "Loading the gallery…"
            Thread {
                // Fetches the 50 newest gallery rows and keeps only those whose code starts with
                // "BKL1-", so rows with any other code never appear and are never imported.
                val all = Social.call(
                    "items/query", JSONObject()
                        .put("dataCollectionId", "BktvGallery")
                        .put("query", JSONObject()
                            .put("sort", JSONArray().put(JSONObject().put("fieldName", "_createdDate").put("order", "DESC")))
                            .put("paging", JSONObject().put("limit", 50))
                        )
                )?.let { resp ->
                    buildList {
                        for (o in Social.rows(resp)) {
                            if (o.optString("code").startsWith("BKL1-")) add(o)
                        }
                    }.map {
                        Social.Shared(
                            it.optInt("n"), it.optString("title"),
                            it.optString("by"), it.optString("code")
                        )
                    }
                }
                runOnUiThread {
                    status.text = ""
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    val rows = all ?: emptyList()
                    // The share entry is appended after the rows, so its index equals rows.size.
                    // On a failed load, rows is empty and the share entry is the only item.
                    dialog().setTitle(if (all == null) "Lineup gallery (couldn't load)" else "Lineup gallery")
                        .setItems(
                            rows.map {
                                "${it.title}  •  by ${it.by}" +
                                    (if (it.n > 0) "  •  ${it.n} channels" else "")
                            }.toTypedArray() + arrayOf("➕  Share my lineup to the gallery")
                        ) { d, i ->
                            if (i == rows.size) {
                                val pad = Net.dp(this, 20)
                                val lay = Net.vbox(this).apply { setPadding(pad, pad / 2, pad, pad / 4) }
                                val title = Net.field(this, "Lineup title", Retro.title, false)
                                Net.add(lay, title, 6)
                                dialog().setTitle("Share your lineup").setView(lay)
                                    .setMessage("Posted publicly as \"${Social.name(this)}\" — keep it kid-safe.")
                                    .setNegativeButton("Cancel", null)
                                    .setPositiveButton("Post") { _, _ ->
                                        status.text = "Posting…"
                                        Thread {
                                            val code = UserSources.shareCode(applicationContext)
                                            // The title is cleaned and cut to 40 characters before
                                            // validation, so the empty and link checks apply to
                                            // what would actually be posted.
                                            val titleSafe = Social.clean(title.text.toString().trim()).take(40)
                                            val err: String? = when {
                                                // Checks run in order and the first failure becomes
                                                // the status text. A share code shorter than 20
                                                // characters is treated as having nothing to share.
                                                code.length < 20 -> "You have no shareable lists yet (custom YouTube, Archive, podcasts, radio)."
                                                titleSafe.isEmpty() -> "Give your lineup a title."
                                                Social.LINK.containsMatchIn(titleSafe) -> "Links aren't allowed in the title."
                                                else -> {
                                                    val channelCount = UserSources.channels.size
                                                    // Posts the title, chat name, share code and current
                                                    // channel count to the gallery collection; a null
                                                    // response is the only failure signal here.
                                                    val resp = ReminderStore.data(
                                                        applicationContext, "save", JSONObject().put("dataCollectionId", "BktvGallery")
                                                            .put("dataItem", JSONObject().put("data", JSONObject()
                                                                .put("title", titleSafe).put("by", Social.name(applicationContext))
                                                                .put("code", code).put("n", channelCount)))
                                                    )
                                                    if (resp == null) "It couldn't be posted. Make sure you're signed in and online." else null
                                                }
                                            }
                                            runOnUiThread { status.text = err ?: "Posted to the gallery." }
                                        }.start()
                                    }
                                    .show()
                            } else IdeasDialogClicks(rows, 7, this).onClick(d, i)
                        }
                        .show()
                }
            }.start()
        }
        addSmallButton(this, bar, "Me") {
            dialog().setTitle("Me")
                .setItems(
                    arrayOf(
                        "Change my chat name (${Social.name(this)})",
                        "Share what I'm watching: " + if (Social.shareOn(this)) "On" else "Off"
                    )
                ) { _, i ->
                    if (i == 0) {
                        val lay = Net.vbox(this).apply {
                            setPadding(Net.dp(this@SocialActivity, 20), Net.dp(this@SocialActivity, 10),
                                Net.dp(this@SocialActivity, 20), Net.dp(this@SocialActivity, 4))
                        }
                        val edit = Net.field(this, "Chat name", Social.name(this), false)
                        Net.add(lay, edit, 6)
                        dialog().setTitle("Chat name").setView(lay)
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Save") { _, _ ->
                                val newName = edit.text.toString().trim()
                                // A blank entry is ignored. Otherwise the stored name is cleaned
                                // and cut to 20 characters, and the header is redrawn through
                                // Social.name() so it shows the stored value.
                                if (newName.isNotEmpty()) {
                                    getSharedPreferences("bookoo_free", MODE_PRIVATE).edit()
                                        .putString("so_name", Social.clean(newName).take(20)).apply()
                                    head.text = "${roomName()}   •   you are ${Social.name(this)}"
                                }
                            }
                            .show()
                    } else {
                        // The flag is flipped and written, then read back through Social.shareOn()
                        // for both the presence save and the status text; the presence is saved
                        // only when sharing turns on.
                        val on = !Social.shareOn(this)
                        getSharedPreferences("bookoo_free", MODE_PRIVATE).edit()
                            .putBoolean("so_share", on).apply()
                        if (Social.shareOn(this)) Thread(CloudTask(applicationContext, 4)).start()
                        status.text = if (Social.shareOn(this))
                            "On: others can see your chat name and the channel you're watching."
                        else "Off: nobody sees what you're watching."
                    }
                }
                .show()
        }
        Net.add(root, bar, 6)

        log = Net.vbox(this)
        // The scroll view gets weight 1 with height 0, so it fills whatever height the header,
        // bar, status and compose rows leave.
        scroll = ScrollView(this).apply { addView(log) }
        root.addView(
            scroll,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = Net.dp(this@SocialActivity, 8) })

        status = Net.label(this, "", 12f, 0xFFFFCC80.toInt())
        Net.add(root, status, 4)

        // Compose bar: field + Send. The message is posted on a background
        // thread; the field is cleared once the post succeeds.
        val edit = Net.field(this, "Say something…", "", false)
        // Empty or whitespace-only messages are not sent. On success the field is cleared and the
        // room reloads at once; on failure the text stays in the field and the error shows in the
        // status line.
        val send = Net.button(this, "Send") {
            val msg = edit.text.toString().trim()
            if (msg.isNotEmpty()) {
                status.text = "Posting…"
                Thread {
                    // room is read when the thread body runs, so the message goes to the room open
                    // at send time.
                    val err = Social.send(applicationContext, room, msg, "msg")
                    runOnUiThread {
                        if (err == null) edit.setText("")
                        status.text = err ?: ""
                    }
                    if (err == null) load()
                }.start()
            }
        }
        Net.add(root, LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(edit, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(send, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }, 4)

        root.setBackgroundColor(0xFF0A1420.toInt())
        setContentView(root)

        // Reopen the saved party room, if any.
        val saved = getSharedPreferences("bookoo_free", MODE_PRIVATE).getString("so_party", "")
        // Restores the saved party before paint() draws the header; polling for it starts only in
        // onResume.
        if (!saved.isNullOrEmpty()) room = "party-$saved"
        paint()
    }

    /**
     * Built-in rooms show their listed name. Anything else is shown as a party with the "party-"
     * prefix removed, e.g. "party-AB12CD" gives "🎉 Party AB12CD".
     */
    private fun roomName(): String =
        Social.ROOMS.firstOrNull { it.first == room }?.second
            ?: "🎉 Party ${room.removePrefix("party-")}"

    /**
     * Must run on the UI thread. Resetting lastIds to "?" ensures the next loaded list, even an
     * empty one, differs from it and replaces the placeholder.
     */
    internal fun paint() {
        head.text = "${roomName()}   •   you are ${Social.name(this)}"
        lastIds = "?"
        log.removeAllViews()
        log.addView(Net.label(this, "Loading…", 13f, 0xFF90A4AE.toInt()))
    }

    internal fun load() {
        // The room is captured up front so that a reply arriving after a room switch can be
        // recognized and dropped.
        val forRoom = room
        // Queries the newest 60 rows of this room and keeps only the "msg", "me" and "tune" kinds.
        // mine is set when a row's cid equals Social.cid(), and the list is reversed so the oldest
        // shows first. A null response yields null, which showMessages() treats as a load failure.
        val rows = Social.call(
            "items/query", JSONObject()
                .put("dataCollectionId", "BktvChat")
                .put("query", JSONObject()
                    .put("filter", JSONObject().put("room", forRoom))
                    .put("sort", JSONArray().put(JSONObject().put("fieldName", "_createdDate").put("order", "DESC")))
                    .put("paging", JSONObject().put("limit", 60))
                )
        )?.let { resp ->
            val me = Social.cid(applicationContext)
            buildList {
                for (o in Social.rows(resp)) {
                    if (o.optString("kind") in setOf("msg", "me", "tune")) add(o)
                }
            }.map {
                Social.Msg(
                    id = it.optString("_id"),
                    who = it.optString("name").ifBlank { "Guest" },
                    text = it.optString("text"),
                    kind = it.optString("kind"),
                    sid = it.optString("watching"),
                    chName = it.optString("watchingName"),
                    mine = it.optString("cid") == me,
                )
            }.reversed()
        }
        // Callable from any thread; the UI update is posted, and skipped if the screen paused or
        // the room changed while the query ran.
        runOnUiThread { if (alive && room == forRoom) showMessages(rows) }
    }

    private fun showMessages(list: List<Social.Msg>?) {
        // Example: ids a, b, c give "a,b,c". A poll returning the same three ids leaves the log
        // untouched, while any added or removed id triggers a full rebuild.
        val ids = list?.joinToString(",") { it.id } ?: "?"
        if (ids == lastIds) return   // nothing changed — no re-render
        lastIds = ids
        log.removeAllViews()
        val rows = list
        if (rows == null) {
            log.addView(Net.label(this, "Couldn't load the chat. Check the Wi-Fi and pull back to refresh.", 13f, 0xFFCC9900.toInt()))
            return
        }
        if (rows.isEmpty()) {
            log.addView(Net.label(this, "It's quiet in here — say hi!", 14f, 0xFF8F9292.toInt()))
            return
        }
        for (m in rows) {
            // "msg" rows show the name and cleaned text. "tune" rows name the channel, or fall
            // back to "something new", and say "You" for the user's own rows. Every other kept
            // kind ("me") becomes an action line with any "/me " prefix removed, or a wave when
            // empty.
            val line = when (m.kind) {
                "msg" -> "${m.who}:  ${Social.clean(m.text)}"
                "tune" -> {
                    val channel = m.chName.ifBlank { "something new" }
                    if (m.mine) "📺  You brought everyone to $channel" else "📺  ${m.who} brought everyone to $channel"
                }
                else -> "•  ${m.who} ${Social.clean(m.text).removePrefix("/me ").ifBlank { "👋" }}"
            }
            // Ordinary messages use a larger font. The color rule checks kind before mine, so the
            // user's own "tune" and "me" rows keep their kind's color.
            Net.add(log, Net.label(this, line, if (m.kind == "msg") 15f else 13f,
                when {
                    m.kind == "tune" -> 0xFFFFB347.toInt()
                    m.kind != "msg" -> 0xFF8F9292.toInt()
                    m.mine -> 0xFF6FE3FF.toInt()
                    else -> Color.WHITE
                }).apply {
                    // A "brought everyone to" row takes this device to that channel in the Guide.
                    if (m.kind == "tune" && m.sid.isNotEmpty()) { isFocusable = true; setOnClickListener { FieldReader(m, 10, this@SocialActivity).invoke() } }
                }, 6)
        }
        // Posted so that the scroll happens after the new labels are laid out.
        scroll.post { scroll.fullScroll(ScrollView.FOCUS_DOWN) }
    }

    override fun onResume() {
        super.onResume()
        // Setting alive before posting poll lets the first tick load immediately.
        alive = true
        main.post(poll)
    }

    override fun onPause() {
        super.onPause()
        // Clearing alive also drops any load() result still in flight.
        alive = false
        main.removeCallbacks(poll)
    }
}

/** Reloads the open room's messages after a party switch (kinds 1 and 6); background thread. */
class SocialReloadTask(private val activity: SocialActivity, private val kind: Int) : Runnable {
    override fun run() = activity.load()
}

/** "Bring everyone to my channel": posts a tune row to [room], shows the outcome, reloads; background thread. */
class SocialTuneTask(private val activity: SocialActivity, private val room: String, private val kind: Int) : Runnable {
    override fun run() {
        val err = Social.send(activity.applicationContext, room, "", "tune")
        activity.runOnUiThread { activity.status.text = err ?: "" }
        activity.load()
    }
}

/** OK buttons of the party dialogs: 0 joins the party whose code is in [field], 2 posts the lineup titled [field] to the gallery. */
class SocialDialogClicks(private val field: EditText, private val activity: SocialActivity, private val kind: Int) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (kind == 0) {
            val code = field.text.toString().trim().uppercase().filter { it.isLetterOrDigit() }.take(8)
            if (code.length < 4) { activity.status.text = "That code is too short."; return }
            Social.setParty(activity, code); activity.room = "party-$code"; activity.paint()
            Thread(SocialReloadTask(activity, 6)).start()
            return
        }
        activity.status.text = "Posting…"
        Thread {
            val appContext = activity.applicationContext
            val code = UserSources.shareCode(appContext)
            val title = Social.clean(field.text.toString().trim()).take(40)
            val err = when {
                code.length < 20 -> "You have no shareable lists yet (custom YouTube, Archive, podcasts, radio)."
                title.isEmpty() -> "Give your lineup a title."
                Social.LINK.containsMatchIn(title) -> "Links aren't allowed in the title."
                else -> ReminderStore.data(appContext, "save", JSONObject().put("dataCollectionId", "BktvGallery")
                    .put("dataItem", JSONObject().put("data", JSONObject().put("title", title).put("by", Social.name(appContext))
                        .put("code", code).put("n", UserSources.channels.size))))
                    .let { if (it == null) "It couldn't be posted. Make sure you're signed in and online." else null }
            }
            activity.runOnUiThread { activity.status.text = err ?: "Posted to the gallery." }
        }.start()
    }
}

/** Sends a chat line to the open room; clears [edit] and reloads on success, else shows the error. Background thread. */
class SocialSendTask(private val activity: SocialActivity, private val text: String, private val edit: EditText) : Runnable {
    override fun run() {
        val err = Social.send(activity.applicationContext, activity.room, text, "msg")
        activity.runOnUiThread { if (err == null) edit.setText(""); activity.status.text = err ?: "" }
        if (err == null) activity.load()
    }
}
