package com.renlator.player

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

/**
 * Step 2 of the wizard: a card per selected plug-in with its form,
 * then "Build my guide" saves each one (a failure asks Retry / Take it out / Edit), loads the
 * lineup and shows the totals; Accept goes on to the groups.
 */
class SetupActivity : WizPage() {
    override val backTo: Class<*> = SourcesActivity::class.java

    /** The plug-ins being set up, in the saved selection's order. */
    val sel = ArrayList<Plugins.Plugin>()
    private lateinit var form: LinearLayout
    private val inputs = HashMap<String, ArrayList<Pair<String, EditText>>>()
    private var building = false
    private var picking: Plugins.Plugin? = null

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        page(2, "Set up your plugins",
            "Fill in each plugin below, then build your guide. The free channels are always in it.")
        sel.addAll(Plugins.selected(this).mapNotNull { Plugins.get(it) })
        form = vbox(this)
        Net.add(root, form, 6)
        showForm()
        navRow("Back" to { onBackPressedDispatcher.onBackPressed() }, "Build my guide  ▸" to { build() }).last().requestFocus()
    }

    /** Keeps the selection as it now stands. */
    fun save() = Plugins.setSelected(this, sel.map { it.key })

    fun showForm() {
        val typed = inputs.mapValues { (_, l) -> l.associate { (id, e) -> id to e.text.toString() } }   // kept through a rebuild
        form.removeAllViews(); inputs.clear()
        if (sel.isEmpty()) Net.add(form, label("No plugins picked: your guide gets the free channels. Go back to pick plugins.", 15f, 0xFF93A1B3.toInt()), 10)
        for (p in sel) {
            val card = vbox(this).apply { setPadding(dp(16), dp(12), dp(16), dp(12)) }
            fun paint() { card.background = round(if (runCatching { p.n(this) > 0 }.getOrDefault(false)) 0xFF15301F.toInt() else 0xFF141A24.toInt(), 0xFF232D3B.toInt(), 14, 1) }
            paint()
            Net.add(form, card, 12)
            Net.add(card, label(p.name, 19f, Color.WHITE), 0)
            Net.add(card, label(p.how, 13f, 0xFF93A1B3.toInt()), 4)
            val fields = ArrayList<Pair<String, EditText>>()
            for (f in p.fields) {
                val e = Net.field(this, f.label, "", f.secret)
                f.choices?.let { ch ->   // a fixed list: OK steps through it
                    e.inputType = InputType.TYPE_NULL; e.setText(ch[0])
                    e.setOnClickListener { e.setText(ch[(ch.indexOf(e.text.toString()) + 1) % ch.size]) }
                }
                typed[p.key]?.get(f.id)?.let { e.setText(it) }
                Net.add(card, e, 6)
                fields.add(f.id to e)
            }
            inputs[p.key] = fields
            val status = label("", 14f, 0xFFFFCC80.toInt())
            val row = LinearLayout(this)
            Net.add(card, row, 8)
            fun add(t: String, act: () -> Unit) = row.addView(Net.button(this, t, act), LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(8) })
            when (p.kind) {
                "plex", "twitch" -> add("Get code") {
                    status.text = "Starting sign-in…"
                    Thread(signInTask(p, applicationContext, this, fields.firstOrNull()?.second?.text?.toString(), status) { paint() }).start()
                }
                "file" -> add("Choose file") { pick(p, false) }
                "files" -> add("Choose files") { pick(p, true) }
            }
            add("Take it out") { CancelPluginAction({ toast2("${p.name} taken out") }, this, p, 6).invoke() }
            Net.add(card, status, 4)
        }
    }

    private fun pick(p: Plugins.Plugin, many: Boolean) {
        picking = p
        val i = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(if (many) "video/*" else "*/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, many)
        try { startActivityForResult(i, 1) } catch (e: Throwable) { toast("No file picker on this device") }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(req: Int, res: Int, data: Intent?) {
        super.onActivityResult(req, res, data)
        val p = picking ?: return
        picking = null
        if (req != 1 || res != RESULT_OK || data == null) return
        val uris = data.clipData?.let { c -> (0 until c.itemCount).map { c.getItemAt(it).uri } } ?: listOfNotNull(data.data)
        Thread {
            try {
                // "file": the playlist is copied in and marked "file:" (Loader reads user_playlist.m3u);
                // "files": the videos are added to the local files list.
                if (p.kind == "files") UserSources.localAdd(this, uris)
                else uris.firstOrNull()?.let { u -> copyPlaylist(u) }
                runOnUiThread { toast("${p.name}: picked"); showForm() }
            } catch (e: Throwable) { runOnUiThread { toast("${p.name}: ${e.message}") } }
        }.start()
    }

    private fun copyPlaylist(u: Uri) {
        contentResolver.openInputStream(u)!!.use { i -> File(filesDir, "user_playlist.m3u").outputStream().use { i.copyTo(it) } }
        prefs().edit().putString("pro_pl_url", "file:" + (u.lastPathSegment ?: "playlist")).apply()
    }

    /** Saves every plug-in's form on a worker, asking what to do about each failure, then builds the guide. */
    private fun build() {
        if (building) return
        building = true
        save()
        val values = HashMap<String, HashMap<String, String>>()
        for (p in sel) values[p.key] = HashMap<String, String>().also { v ->
            FieldReader(inputs[p.key] ?: ArrayList<Pair<String, EditText>>(), 8, v).invoke()
            // A choice is saved by its place in the list (the DVR box's kind), not by its label.
            for (f in p.fields) f.choices?.let { ch -> v[f.id] = ch.indexOf(v[f.id]).coerceAtLeast(0).toString() }
            // A first-catalogue form saves its link as the plug-in cleans or rewrites it.
            v["url"]?.let { u -> v["url"] = p.clean(u) ?: u }
        }
        form.removeAllViews()
        Thread({
            val ok = ArrayList<String>(); val out = ArrayList<String>()
            for (p in sel.toList()) {
                val tries = Ref.IntRef()
                while (true) {
                    val msg = CancelPluginAction(p, this, form, 7).invoke() as TextView
                    val err = try { p.activate(applicationContext, values[p.key] ?: emptyMap(), tries.element > 0) } catch (e: Throwable) { e.message ?: e.javaClass.simpleName }
                    runOnUiThread { msg.text = if (err == null) "✓  ${p.name}" else "⚠  ${p.name}: $err" }
                    if (err == null) { ok.add(p.name); break }
                    val choice = Ref.IntRef(); val latch = CountDownLatch(1)
                    runOnUiThread(pluginFailedTask(this, p, err, tries, choice, latch))
                    latch.await()
                    tries.element++
                    if (choice.element == 0) continue
                    if (choice.element == 1) { out.add(p.name); runOnUiThread { sel.remove(p); save() }; break }
                    runOnUiThread { building = false; showForm() }   // Edit: back to the forms
                    return@Thread
                }
            }
            val totalsLabel = FieldReader(this, 9, form).invoke() as TextView
            val err = try { Loader.load(applicationContext, true); null } catch (e: Throwable) { e.message ?: "Could not load" }
            runOnUiThread(totalsTask(totalsLabel, err, null, this, ok, out))
        }, "bk-setup").start()
    }
}
