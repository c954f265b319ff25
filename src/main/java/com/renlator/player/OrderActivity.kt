/*
 * Shows the kept channels as one list that the user puts in order, and that order becomes the
 * channel numbers. onCreate builds items from Bkx.keep, looking each key up in Bkx.pool() and
 * applying group overrides, then wires the move buttons, the sort buttons and the ListView.
 * Tapping a row or pressing OK on it sets picked. move, the "To #" dialog and the D-pad handling
 * in dispatchKeyEvent then shift that channel, and picked follows it. paint redraws the rows and
 * the hint after every change. Bkx is only written on Accept, which rewrites Bkx.keep from items,
 * but star toggles are saved to Layout straight away.
 */
package com.renlator.player

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.util.LinkedHashMap
import java.util.Locale

class OrderActivity : WizPage() {
    override val backTo = GroupsActivity::class.java
    /**
     * The working order, which is edited in place; Bkx.keep only sees it when the user accepts.
     */
    internal val items = ArrayList<Channel>()
    /**
     * Index in items of the channel being carried, or -1 when none is picked; every reorder
     * updates it so it keeps pointing at the same channel.
     */
    internal var picked = -1
    internal lateinit var lv: ListView
    private lateinit var hint: TextView

    private inner class OrderActivityAdapter : android.widget.BaseAdapter() {
        override fun getCount() = items.size
        override fun getItem(i: Int) = items[i]
        override fun getItemId(i: Int) = i.toLong()
        override fun getView(i: Int, old: View?, parent: ViewGroup): View {
            val tv = (old as? TextView) ?: Net.label(this@OrderActivity, "", 16f, Color.WHITE).apply {
                setPadding(
                    Net.dp(this@OrderActivity, 14), Net.dp(this@OrderActivity, 10),
                    Net.dp(this@OrderActivity, 14), Net.dp(this@OrderActivity, 10)
                )
            }
            val c = items[i]
            val star = if (Layout.key(c) in Layout.favs) "★ " else ""
            // %4d pads the 1-based position to four columns, so row index 11 shows as "  12" and
            // names line up.
            tv.text = "%4d    $star%s      ·  %s".format(i + 1, channelDisplayName(c.name), c.group)
            // The picked row is inverted, with dark text on the light blue background set on the
            // next line.
            tv.setTextColor(if (i == picked) 0xFF0B0D12.toInt() else 0xFFE3F2FD.toInt())
            tv.setBackgroundColor(if (i == picked) 0xFF4FC3F7.toInt() else Color.TRANSPARENT)
            return tv
        }
    }
    private val adapter = OrderActivityAdapter()

    // Arrow keys move the list SELECTION, not the focus; intercept them while
    // a channel is picked so the cursor visibly chases the channel.
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        // This only works because itemsCanFocus is false, so focus stays on the ListView itself
        // rather than on a row.
        if (picked >= 0 && currentFocus == lv &&
            (e.keyCode == KeyEvent.KEYCODE_DPAD_UP || e.keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
        ) {
            // Both the down and the up events are consumed, but the move only happens on down, so
            // one press moves the channel by exactly one row.
            if (e.action == KeyEvent.ACTION_DOWN) {
                move(if (e.keyCode == KeyEvent.KEYCODE_DPAD_UP) -1 else 1)
                // Puts the list selection back on the carried channel, so the focus highlight
                // stays on it.
                lv.setSelection(picked)
            }
            return true
        }
        return super.dispatchKeyEvent(e)
    }

    /**
     * Must run after any change to items or picked; it redraws every row and rewrites the hint for
     * the current state.
     */
    internal fun paint() {
        adapter.notifyDataSetChanged()
        hint.text = if (picked < 0) "${items.size} channels. Pick one up to move it."
        else "Moving #${picked + 1} ${channelDisplayName(items[picked].name)}. Press OK to drop it."
    }

    private fun addButton(row: LinearLayout, text: String, onClick: () -> Unit) {
        row.addView(Net.button(this, text, onClick), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            .apply { marginEnd = Net.dp(this@OrderActivity, 6) })
    }

    /**
     * Clamps the target to the list, so a picked index of 2 with a delta of -10 lands at 0. When
     * the clamp leaves it where it was, as with the last row and +1, nothing is redrawn.
     */
    internal fun move(delta: Int) {
        if (picked < 0) { toast("Pick a channel first (OK or tap)"); return }
        val to = (picked + delta).coerceIn(0, items.size - 1)
        if (to == picked) return
        val c = items.removeAt(picked); items.add(to, c)
        picked = to
        paint()
        // Scrolls so about three rows above the moved channel stay visible; at positions 0 to 3 it
        // scrolls to the top.
        lv.setSelection((to - 3).coerceAtLeast(0))
    }

    // Cable lineup order: the canonical group order (locals, basic cable, news, sports, ...).
    private fun programWeight(c: Channel): Int = Bkx.groupRank(c.group)

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        page(
            4, "Put your channels in order",
            "All your channels in one list. Pick one up (OK or tap), move it with " +
            "the arrow keys or the buttons, then press OK again to drop it. The " +
            "order here is the channel numbers in your guide. ★ starred channels go " +
            "to the top of the guide.",
            false
        )
        // kept channels in their saved order, with their group overrides applied
        val poolByKey = LinkedHashMap<String, Channel>()
        // Keyed by Layout.key; the lookup below drops any kept key that has no channel in the
        // pool, and Accept then removes it from Bkx.keep for good.
        for (c in Bkx.pool()) poolByKey[Layout.key(c)] = c
        for (k in Bkx.keep) {
            val c = poolByKey[k] ?: continue
            // The group comes from Bkx.grp when it has the key, otherwise from Bkx.groupOf.
            items.add(c.copy(group = Bkx.grp[k] ?: Bkx.groupOf(c)))
        }

        val moveRow = LinearLayout(this)
        Net.add(root, moveRow, 10)
        addButton(moveRow, "▲") { move(-1) }
        addButton(moveRow, "▼") { move(1) }
        addButton(moveRow, "▲ 10") { move(-10) }
        addButton(moveRow, "▼ 10") { move(10) }
        // A delta of the whole list size always clamps to the first or last row, wherever the
        // channel is.
        addButton(moveRow, "Top") { move(-items.size) }
        addButton(moveRow, "Bottom") { move(items.size) }
        addButton(moveRow, "To #…") {
            if (picked < 0) { toast("Pick a channel first (OK or tap)"); return@addButton }
            val input = Net.field(this, "New channel number (1\u2013${items.size})", "", false)
            input.inputType = InputType.TYPE_CLASS_NUMBER
            // padded container around the input field
            val box = Net.vbox(this).apply {
                setPadding(
                    Net.dp(this@OrderActivity, 20), Net.dp(this@OrderActivity, 10),
                    Net.dp(this@OrderActivity, 20), Net.dp(this@OrderActivity, 4)
                )
                Net.add(this, input, 6)
            }
            AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Move ${channelDisplayName(items[picked].name)} to")
                .setView(box)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Move") { _, _ ->
                    val n = input.text.toString().toIntOrNull()
                    if (n != null && n in 1..items.size) {
                        val c = items.removeAt(picked)
                        // After removeAt the list is one shorter, so with 5 channels and n = 5
                        // this gives index 4, the new last slot, and add appends there.
                        picked = (n - 1).coerceIn(0, items.size)
                        items.add(picked, c)
                        paint()
                        lv.setSelection((picked - 3).coerceAtLeast(0))
                    }
                }.show()
        }
        addButton(moveRow, "★") {
            if (picked < 0) { toast("Pick a channel first (OK or tap)"); return@addButton }
            val k = Layout.key(items[picked])
            // Toggles the star and saves it at once, so it is kept even if the order is never
            // accepted and is not reverted by "Undo all moves".
            if (k in Layout.favs) Layout.favs.remove(k) else Layout.favs.add(k)
            Layout.save()
            paint()
        }

        val sortRow = LinearLayout(this)
        Net.add(root, sortRow, 6)
        // The sort moves every channel, so a channel carried is put down first.
        fun sortBy(by: Comparator<Channel>) = items.sortWith(by).also { picked = -1; paint() }
        // Compares raw names lowercased in the default locale, unlike the other two sorts, which
        // use display names lowercased with Locale.ROOT.
        val byName = Comparator<Channel> { a, b -> a.name.lowercase().compareTo(b.name.lowercase()) }
        fun addSortButton(text: String, by: Comparator<Channel>) {
            // Sorts only when confirm returns true; sortWith keeps the current relative order for
            // equal keys.
            val btn = Net.button(this, text) { if (confirm(text)) sortBy(by) }
            sortRow.addView(btn, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                .apply { marginEnd = Net.dp(this@OrderActivity, 6) })
        }
        addSortButton("Sort A–Z", byName)
        // Groups compare as plain case-sensitive strings, then by display name inside each group.
        addSortButton("Sort by group", compareBy<Channel> { it.group }
            .thenBy { channelDisplayName(it.name).lowercase(Locale.ROOT) })
        addSortButton("Cable lineup order", compareBy<Channel> { programWeight(it) }
            .thenBy { channelDisplayName(it.name).lowercase(Locale.ROOT) })

        hint = Net.label(this, "", 14f, 0xFFFFCC80.toInt())
        Net.add(root, hint, 6)
        lv = ListView(this).apply {
            this.adapter = this@OrderActivity.adapter

            divider = null
            itemsCanFocus = false
            // highlight for the focused row
            selector = Net.round(this@OrderActivity, 0xFF1C2B3F.toInt(), 0xFF4FC3F7.toInt(), 8, 2)
            // Tapping the picked row drops it, and tapping any other row picks that row instead
            // without moving anything.
            onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ ->
                picked = if (picked == i) -1 else i
                paint()
            }
        }
        root.addView(lv, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
            .apply { topMargin = Net.dp(this@OrderActivity, 6) })
        // inside a FrameLayout the list wants the full page height
        (root.parent as? FrameLayout)?.let {
            // The cast assumes a FrameLayout parent, which the let guarantees; full height lets
            // the list's weight of 1 fill what is left of the page.
            root.layoutParams = (root.layoutParams as FrameLayout.LayoutParams).apply { height = ViewGroup.LayoutParams.MATCH_PARENT }
        }
        navRow(
            "Back" to { onBackPressedDispatcher.onBackPressed() },
            "Undo all moves" to {
                if (confirm("Lose all reordering and sorting?")) {
                    items.clear()
                    // Rebuilds from the untouched Bkx.keep and the pool map captured in onCreate,
                    // so the list returns to the order it opened with.
                    for (k in Bkx.keep) poolByKey[k]?.let { c ->
                        items.add(c.copy(group = Bkx.grp[k] ?: Bkx.groupOf(c)))
                    }
                    picked = -1; paint()
                }
            },
            "Accept this order  ▸" to {
                Bkx.keep.clear()
                // The displayed order becomes the saved key order, with position 0 first.
                Bkx.keep.addAll(items.map { Layout.key(it) })
                Bkx.save(this)
                next(VodActivity::class.java)
            },
        )
        paint()
        // open with the first starred channel in view
        lv.post { val firstFav = items.indexOfFirst { Layout.key(it) in Layout.favs }
            if (firstFav >= 0) lv.setSelection(firstFav) }
    }
}
