/*
 * Shows every channel as a tile with its logo, the programme airing now and a bar for how far
 * through it is; picking a tile starts LoadingActivity with that channel's stream id and closes
 * this screen. Each selection change restarts a 3-second timer. When it fires, a background thread
 * classifies the selected channel and looks up a trailer URL, then showTrailerHere plays it in a
 * TrailerOverlay made on first use. The field sel is shared by the selection listener, the timer
 * and showTrailerHere, so a lookup that finishes after the selection has moved is dropped.
 */
package com.renlator.player

import android.content.Intent
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import coil.Coil
import coil.dispose
import coil.request.ImageRequest
import java.text.SimpleDateFormat
import java.util.Locale

class NowGridActivity : WizPage() {
  var trailer: TrailerOverlay? = null
  /**
   * Stays -1 until a tile is selected; getOrNull(-1) gives null, so the timer then does nothing.
   */
  var sel = -1
  /**
   * An empty placeholder, replaced later in onCreate once the grid exists.
   */
  var trailerLookup: Runnable = Runnable { }

  override fun dispatchKeyEvent(e: KeyEvent): Boolean {
    trailer?.let { tv ->
      if (tv.showing) {
        if ((e.keyCode == KeyEvent.KEYCODE_BACK || e.keyCode == KeyEvent.KEYCODE_ESCAPE ||
              e.keyCode == KeyEvent.KEYCODE_DEL) && e.action == KeyEvent.ACTION_UP) tv.close("back")
        // Every key is consumed while the overlay shows, including key-down events, so the grid
        // cannot move behind it; only the release of back, escape or delete closes it.
        return true
      }
    }
    return super.dispatchKeyEvent(e)
  }

  override fun onPause() {
    super.onPause()
    trailer?.let { if (it.showing) it.close("pause") }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    page("What's on now", "Every channel and what's playing on it right now. Pick one to watch.")
    val now = System.currentTimeMillis()
    val hm = SimpleDateFormat("h:mm", Locale.US)
    // Guide rows are used when there are any; otherwise the plain channel list is used.
    val chs = if (Repo.guideRows.isNotEmpty()) Repo.guideRows else Repo.channels
    // Columns are the capped width minus dp(48), divided by dp(210)+dp(10) and rounded down, never
    // fewer than 2; with values 1100, 48, 210 and 10 this gives (1100−48)/220 = 4.
    val cellW = dp(210); val cols = ((minOf(resources.displayMetrics.widthPixels, dp(1100)) - dp(48)) / (cellW + dp(10))).let { if (it < 2) 2 else it }
    val grid = GridView(this).apply {
      numColumns = cols; horizontalSpacing = dp(10); verticalSpacing = dp(10); stretchMode = GridView.STRETCH_COLUMN_WIDTH
      selector = round(0, 0xFF4FC3F7.toInt(), 12, 3); setDrawSelectorOnTop(true)
      adapter = object : BaseAdapter() {
        override fun getCount() = chs.size; override fun getItem(i: Int) = chs[i]; override fun getItemId(i: Int) = i.toLong()
        override fun getView(i: Int, convert: View?, parent: ViewGroup): View {
          val c = chs[i]
          // A recycled cell keeps its child order: logo, name, programme, bar. The getChildAt
          // indexes below rely on that order.
          val cell = (convert as? LinearLayout) ?: vbox(this@NowGridActivity).apply {
            setPadding(dp(10), dp(8), dp(10), dp(10)); background = round(0xFF141A24.toInt(), 0xFF232D3B.toInt(), 12, 1)
            addView(ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)))
            addView(label("", 14f, -1).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
            addView(label("", 12f, 0xFF90CAF9.toInt()).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END })
            addView(View(context), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(4)).apply { topMargin = dp(6) })
          }
          val logo = cell.getChildAt(0) as ImageView
          val name = cell.getChildAt(1) as TextView
          val prog = cell.getChildAt(2) as TextView
          val bar = cell.getChildAt(3)
          name.text = "${i + 1}  ${channelDisplayName(c.name)}"
          // Takes the first programme with start ≤ now < stop. Any exception from the lookup shows
          // "No listing" rather than failing the row.
          val cur = try { Repo.programmesFor(c).firstOrNull { it.start <= now && it.stop > now } } catch (_: Throwable) { null }
          prog.text = if (cur != null) "${cur.title}\n${hm.format(cur.start)}–${hm.format(cur.stop)}" else "No listing"
          // For example, 15 minutes into a 60-minute programme gives 0.25, so the clip level is
          // 2500 of 10000. With no listing the bar stays empty.
          val frac = cur?.let { ((now - it.start).toFloat() / (it.stop - it.start).toFloat()).coerceIn(0f, 1f) } ?: 0f
          bar.background = LayerDrawable(arrayOf(round(0xFF232D3B.toInt(), null, 2, 0), ClipDrawable(round(0xFF4FC3F7.toInt(), null, 2, 0), Gravity.START, ClipDrawable.HORIZONTAL).apply { level = (frac * 10000).toInt() }))
          val logoUrl = c.logo
          // Cancel any load still bound to this recycled view so an older logo cannot land in
          // this cell, whichever logo it shows now.
          logo.dispose()
          // Blocked channels whose logo is the launcher icon path get generated banner art instead
          // of a network load.
          if (Retro.blockLogo(c) && (logoUrl ?: "").endsWith("/mipmap/ic_launcher")) {
            logo.setImageBitmap(BannerArt.make(channelDisplayName(c.name)))
          } else if (logoUrl != null && logoUrl.isNotBlank()) {
            // Cleared before the async load so a recycled tile does not show the previous
            // channel's logo while it waits.
            logo.setImageDrawable(null)
            val url = if (Retro.blockLogo(c)) logoUrl + "_w" else logoUrl
            val req = ImageRequest.Builder(logo.context).data(url).target(logo).build()
            Coil.imageLoader(logo.context).enqueue(req)
          } else {
            logo.setImageDrawable(null)
          }
          return cell
        }
      }
      onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ ->
        val c = chs[i]
        // Finishing here means back does not return to this grid.
        startActivity(Intent(this@NowGridActivity, LoadingActivity::class.java).putExtra("startupStreamId", c.streamId)); finish()
      }
    }
    root.addView(grid, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = dp(12) })
    // Stretches root to full height so the grid, with height 0 and weight 1, fills the remaining
    // space.
    root.layoutParams = (root.layoutParams as FrameLayout.LayoutParams).apply { height = FrameLayout.LayoutParams.MATCH_PARENT }
    grid.post { grid.requestFocus() }
    // Hover trailer: starts only after a 3s dwell on the same tile, so quick scrolling
    // never triggers it.
    run {
      grid.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
        override fun onItemSelected(p: android.widget.AdapterView<*>?, v: View?, pos: Int, id: Long) {
          // Removing the pending runnable before reposting leaves only the latest selection's
          // timer alive.
          grid.removeCallbacks(trailerLookup); sel = pos
          grid.postDelayed(trailerLookup, 3000)
        }
        override fun onNothingSelected(p: android.widget.AdapterView<*>?) { grid.removeCallbacks(trailerLookup) }
      }
    }
    // The listener reads trailerLookup when it runs, so assigning it here still takes effect.
    trailerLookup = Runnable {
      val pos = sel
      val ch = chs.getOrNull(pos) ?: return@Runnable
      // Classification and the trailer lookup run off the UI thread; the result goes back through
      // runOnUiThread.
      Thread {
        val v = MovieDetect.classify(ch)
        val url = MovieDetect.trailerUrl(v)
        runOnUiThread { showTrailerHere(pos, url, v, grid) }
      }.start()
    }
  }

  /** Plays the trailer found for tile [pos] over the grid (LoaderRunnable 1 calls it too). */
  fun showTrailerHere(pos: Int, url: String?, v: MovieDetect.Verdict, grid: GridView) {
    // Ignore the result if the focus moved on meanwhile
    if (!isFinishing && sel == pos && url != null) {
      val id = Net.youtubeId(url)
      var tv = trailer
      if (tv == null) {
        // The overlay is made once and reused for every later trailer; its callback gives focus
        // back to the grid.
        tv = TrailerOverlay(this@NowGridActivity) { grid.post { grid.requestFocus() } }
        trailer = tv
      }
      if (id != null) tv.play(id, v.title, false) else if (url.startsWith("https://")) tv.play(url, v.title, true)
    }
  }
}
