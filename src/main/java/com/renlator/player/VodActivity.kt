package com.renlator.player

import android.graphics.Color
import android.os.Bundle
import android.widget.CheckBox

/**
 * Step 5 of the wizard (and "On-demand genres" in the hub): one box per genre seen in your
 * libraries (bkx_gseen). The unticked ones are saved as bkx_goff, and UserSources.vodKeep then
 * drops the titles whose genres are all off.
 */
class VodActivity : WizPage() {
    override val backTo: Class<*> = OrderActivity::class.java

    companion object {
        /** Ticks each (box, genre) pair unless the genre is in [off]. */
        @JvmStatic
        fun onCreatePaint(boxes: ArrayList<*>, off: MutableSet<Any?>) {
            for (b in boxes) { val (box, g) = b as Pair<*, *>; (box as CheckBox).isChecked = g !in off }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        page(5, "On-demand genres",
            "Untick the genres you don't want from your libraries. A title stays while any of its genres is ticked.")
        val sp = getSharedPreferences("bookoo_free", MODE_PRIVATE)
        val genres = sp.getStringSet("bkx_gseen", emptySet())!!.sortedBy { it.lowercase() }
        val off = HashSet<String>(sp.getStringSet("bkx_goff", emptySet())!!)
        if (genres.isEmpty()) Net.add(root, label("No genres yet. They show here once your libraries have loaded.", 15f, 0xFF93A1B3.toInt()), 12)
        val boxes = ArrayList<Pair<CheckBox, String>>()
        for (g in genres) {
            val cb = CheckBox(this).apply {
                text = g; setTextColor(Color.WHITE); textSize = 16f
                setOnCheckedChangeListener { _, on -> if (on) off.remove(g) else off.add(g) }
            }
            Net.add(root, cb, 2)
            boxes.add(cb to g)
        }
        onCreatePaint(boxes, off as MutableSet<Any?>)
        if (genres.isNotEmpty()) navRow("All on" to { FieldReader(off, 15, boxes).invoke() },
            "All off" to { CancelPluginAction(off, genres, boxes, 8).invoke() })
        navRow("Back" to { onBackPressedDispatcher.onBackPressed() },
            (if (hub) "Save" else "Next: your settings  ▸") to { FieldReader(this, 16, off).invoke() })
            .last().requestFocus()
    }
}
