package com.renlator.player

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

/**
 * Step 3 of the wizard (and "Channels and groups" in the hub): every channel of the pool under its
 * group. A group opens and closes, can be hidden whole, and each channel is kept or removed, or
 * moved to another group. The pool is loaded by IdeasRunnable 2 and laid out by IdeasRunnable 3.
 */
class GroupsActivity : WizPage() {
    override val backTo: Class<*> = SetupActivity::class.java

    /** One channel of the pool: its layout key, its group (after moves) and whether it stays. */
    class PoolEntry(val key: String, val ch: Channel, var group: String, var keep: Boolean)

    val all = ArrayList<PoolEntry>()
    val groupOrder = ArrayList<String>()
    val groupKeep = HashMap<String, Boolean>()
    /** Groups shown open. */
    val open = HashSet<String>()
    /** Row focused after the next draw(): "g:" + group for a header, else a channel key. */
    var focusKey: String? = null
    private lateinit var list: LinearLayout

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        page(3, "Pick your channels",
            "Open a group to keep or remove its channels, or hide the whole group. Hold OK (or press Move) on a channel to put it in another group.")
        list = vbox(this)
        Net.add(root, list, 10)
        Net.add(list, label("⏳  Loading channels…", 15f, 0xFFE3F2FD.toInt()), 0)
        Thread(IdeasRunnable(applicationContext, 2, this), "bk-groups").start()
    }

    fun draw() {
        list.removeAllViews()
        var focus: View? = null
        for (g in groupOrder) {
            val members = all.filter { it.group == g }
            val on = groupKeep[g] != false
            val head = row((if (g in open) "▾  " else "▸  ") + g,
                if (on) "${members.count { it.keep }} of ${members.size} kept" else "Hidden",
                if (on) "Hide" else "Show", 17f) { groupKeep[g] = !on; focusKey = "g:$g"; draw() }
            head.setOnClickListener { FieldReader(this, 1, g).invoke() }
            Net.add(list, head, 6)
            if ("g:$g" == focusKey) focus = head
            if (g !in open || !on) continue
            for (e in members) {
                val r = row((if (e.keep) "✓  " else "✕  ") + channelDisplayName(e.ch.name),
                    if (e.keep) "" else "Removed", "Move…", 15f) { FieldReader(this, 2, e).invoke() }
                r.setOnClickListener { e.keep = !e.keep; focusKey = e.key; draw() }
                r.setOnLongClickListener { FieldReader(this, 2, e).invoke(); true }
                Net.add(list, r, 2)
                if (e.key == focusKey) focus = r
            }
        }
        focus?.let { v -> v.post { v.requestFocus() } }
    }

    // A focusable row: title and note on the left, one small button on the right.
    private fun row(t: String, note: String, btn: String, sp: Float, onBtn: () -> Unit): LinearLayout {
        val r = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(12), dp(8), dp(12), dp(8))
            focusRow()
        }
        r.addView(label(t, sp, Color.WHITE), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        r.addView(label(note, 13f, 0xFF93A1B3.toInt()).apply { setPadding(dp(8), 0, dp(8), 0) })
        r.addView(Net.button(this, btn, onBtn))
        return r
    }

    fun keepAll() {
        for (e in all) e.keep = true
        for (g in groupOrder) groupKeep[g] = true
        draw()
    }

    /**
     * Saves the choice into the layout: hidden groups, removed channels and group moves; the kept
     * channels in their saved order, new ones after them in group order. Then on to the order step.
     */
    fun next() {
        Bkx.drop.clear(); Bkx.dropGroups.clear()
        for (g in groupOrder) if (groupKeep[g] == false) Bkx.dropGroups.add(g)
        for (e in all) {
            if (!e.keep) Bkx.drop.add(e.key)
            if (e.group != Bkx.groupOf(e.ch)) Bkx.grp[e.key] = e.group
        }
        val kept = all.filter { it.keep && groupKeep[it.group] != false }.sortedBy { groupOrder.indexOf(it.group) }.map { it.key }
        val keptSet = kept.toHashSet(); val had = Bkx.keep.toHashSet()
        val order = Bkx.keep.filter { it in keptSet } + kept.filter { it !in had }
        Bkx.keep.clear(); Bkx.keep.addAll(order)
        Bkx.save(this)
        next(OrderActivity::class.java)
    }
}
