/*
 * Builds and runs the TV guide screen. onCreate lays out the info strip, a button bar, a time
 * header and a channel grid covering 14 hours from one hour before the current half hour. Grid
 * rows start empty and are filled on demand through the per-row cellFill closures. Those closures,
 * and the scroll, filter, auto-scroll and jump helpers, all share the same views and Ref holders.
 * Tuning goes through guideOk, which records the stream and plays it in the preview. Key events
 * pass through the screensaver, trailer and movie-offer overlays before the row, jump, number and
 * menu keys, and the companion's static helpers take the shared state as parameters.
 */
package com.renlator.player

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import coil.Coil
import coil.request.ImageRequest
import kotlin.jvm.internal.Ref

/** Dismisses the search dialog, then focuses the channel's row (at the programme when given) and tunes it. */
fun openGuideSearchTune(dialog: Dialog, guide: GuideActivity, ch: Channel, p: Programme?) {
    // The dialog is closed first. tune then scrolls to and focuses the channel's row (only when
    // the channel is in guideRows) and plays it.
    dialog.dismiss()
    guide.tune(ch, p)
}

/**
 * The TV guide: info strip with preview on top, a button bar, the time header and the channel grid.
 * Rows are filled lazily by the split-out pieces (the cellFill row fillers, GuideRenderTask, ...).
 */
class GuideActivity : AppCompatActivity() {
    /** The "Movie on now" card's actions; MovieOfferAction is the one the guide hands in. */
    interface MovieOfferCallback : (Programme, Channel, String?) -> Unit

    /**
     * Created in onCreate and released in both onPause and onDestroy. onResume plays
     * preview.target again only when blocked is set.
     */
    lateinit var preview: Preview
    /**
     * Written by showCurrent and guideOk. optionsMenu, reloadGuide and the refresh closure read it
     * to know which channel the screen is on.
     */
    var focusedCh: Channel? = null
    /**
     * Snapshot of Repo.guideRows taken at create time. A grid row's index is the channel's index
     * here, which is why tune and the Social.joinSid lookup search this list.
     */
    var guideRows: List<Channel> = emptyList()
    // Index 0 is the unfiltered entry; the others match a programme's categories and title
    // against the keyword lists of Filters.TYPES.
    val FILTERS = listOf("All", "Movies", "Sports", "News", "Kids", "Music", "Documentary")
    /**
     * Indexed like FILTERS. renderRow keeps an entry's RGB and replaces its alpha with 0x66, so
     * Movies 0xFFE57373 becomes 0x66E57373 on matching cells.
     */
    val FILTER_COLORS = intArrayOf(Color.GRAY, 0xFFE57373.toInt(), 0xFF81C784.toInt(), 0xFF64B5F6.toInt(),
        0xFFFFD54F.toInt(), 0xFFBA68C8.toInt(), 0xFF4DB6AC.toInt())
    /**
     * Index into FILTERS and FILTER_COLORS. At 0, renderRow neither tints nor dims any cell.
     */
    var genreFilter = 0
    lateinit var numberBadge: TextView
    /**
     * numberEntry, movieOffer and numberBadge are created lazily in onResume the first time they
     * are missing, so they exist only after the first resume.
     */
    var numberEntry: NumberEntry? = null
    var movieOffer: MovieOffer? = null
    /**
     * While its showing flag is set, dispatchKeyEvent swallows every key.
     */
    var trailer: TrailerOverlay? = null
    /**
     * Channel that trailerClosed plays again, after which it is cleared. trailerFocus below gets
     * focus back in the same way.
     */
    var trailerResume: Channel? = null
    var trailerFocus: View? = null
    /**
     * SystemClock.uptimeMillis of the latest key event. The menu key compares it with lastMenuAt
     * to drop presses under 500 ms apart.
     */
    var lastKeyAt = SystemClock.uptimeMillis()
    var lastMenuAt = 0L
    /**
     * Holds SystemClock.elapsedRealtime, not uptimeMillis like lastKeyAt, so the two values cannot
     * be compared with each other.
     */
    var guideCreateUptime = 0L
    /**
     * Main-looper handler for updTick and the launch search. onDestroy removes everything queued
     * on it, which ends the minute loop.
     */
    val updHandler = Handler(Looper.getMainLooper())
    /** Repaints the visible rows and the info strip every minute, and offers followed shows starting soon. */
    val updTick: Runnable = object : Runnable {
        override fun run() {
            // Returning here without reposting stops the loop once the activity is finishing.
            if (isFinishing) return
            // refresh stays null until onCreate assigns it, so an early tick repaints nothing.
            refresh?.invoke()
            Ideas.offerStartingSoon(this@GuideActivity) { guideOk(it) }
            // The runnable reposts itself, so the tick repeats every 60 s until isFinishing or
            // onDestroy's removeCallbacksAndMessages.
            updHandler.postDelayed(this, 60_000L)
        }
    }
    /** Set by onCreate: steps the genre filter (GuideFilterCycle). */
    var filterCycle: (() -> Unit)? = null
    /**
     * The following closures are assigned near the end of onCreate and stay null before that,
     * hence the ?.invoke calls.
     */
    private var refresh: (() -> Unit)? = null
    /**
     * Takes true for the next row and false for the previous one. A true result means the move was
     * handled; otherwise the key falls through to the default dispatch.
     */
    private var moveRow: ((Boolean) -> Boolean)? = null
    private var jumpNow: (() -> Unit)? = null
    private var jumpTop: (() -> Unit)? = null
    private var focusRowAt: ((Int, Long) -> Unit)? = null
    /**
     * Maps a view to the action run when the menu key is pressed on it. It is filled for channel
     * cells, programme cells and the filter button.
     */
    private lateinit var holdMenu: HoldMenuMap

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Records the create time; see guideCreateUptime.
        guideCreateUptime = SystemClock.elapsedRealtime()
        // Layout.init runs before Repo.guideRows and Layout.favs are read below.
        Layout.init(this)
        val chans = Repo.guideRows
        guideRows = chans
        holdMenu = HoldMenuMap(this)
        // IntRef so that GuideRenderTask, posted at the end, can read the row chosen here.
        val focusRow = Ref.IntRef()
        val ex = intent
        // Channel whose streamId equals the startupStreamId extra. reloadGuide sets that extra
        // from the preview's target.
        val sidCh = ex.getStringExtra("startupStreamId")?.let { sid -> chans.firstOrNull { it.streamId == sid } }
        // focusIdx and idx are indexes into Repo.channels and are mapped to guideRows indexes
        // here. A missing extra, an index out of range, or a channel not in the guide gives -1.
        val fIdx = Repo.channels.getOrNull(ex.getIntExtra("focusIdx", -1))?.let { chans.indexOf(it) } ?: -1
        val iIdx = Repo.channels.getOrNull(ex.getIntExtra("idx", -1))?.let { chans.indexOf(it) } ?: -1
        // Order of precedence: focusIdx, then the startup stream, then idx. maxOf(0, …) makes
        // "none found" land on row 0, e.g. -1, no sidCh, -1 gives 0.
        focusRow.element = maxOf(0, if (fIdx >= 0) fIdx else if (sidCh != null) chans.indexOf(sidCh) else iIdx)

        val nowMs = System.currentTimeMillis()
        // now is rounded down to a multiple of 30 minutes of epoch time, then one hour is taken
        // off. A time of 14:47 gives 14:30 and then a start of 13:30.
        val start = nowMs - nowMs % 1_800_000L - 3_600_000L
        // 14 hours after start, so a 13:30 start ends the grid at 03:30 the next day.
        val end = start + 14 * 3_600_000L
        // Six dp per minute, so a 30-minute slot is 180 dp, the same width as a header label.
        val pxMin = dp(6).toFloat()
        // 840 minutes times pxMin. At density 1 that is 5040 px, the width of every grid row and
        // of the header.
        val gridW = timeToX(pxMin, end, start)
        val rowH = dp(56); val chW = dp(150); val headH = dp(28)
        val artW = dp(160); val artH = dp(90)
        // Key of the channel and programme whose art and lookups the strip shows. showCurrent
        // skips reloading when it is unchanged. It starts as "", so the first call always loads.
        val artKey = Ref.ObjectRef<String>().apply { element = "" }
        // URL currently being loaded into infoArt. showArtPlaceholder sets it back to null.
        val artUrl = Ref.ObjectRef<String?>()
        // Holds Meta.seq as read just after the latest Meta.fetch in showCurrent. The same holder
        // is given to ProgrammeInfoUpdater.
        val metaToken = Ref.LongRef()

        // Info strip: art, programme texts and progress, then the preview.
        val programmeTitle = Net.label(this, "", 20f, Color.WHITE).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        val programmeTime = Net.label(this, "", 13f, Net.ACCENT)
        val programmeExtra = Net.label(this, "", 12f, 0xFFBBBBBB.toInt()).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        val programmeRate = Net.label(this, "", 12f, 0xFFFFD54F.toInt())
        val programmeDesc = Net.label(this, "", 13f, 0xFFDDDDDD.toInt()).apply { maxLines = 3; ellipsize = TextUtils.TruncateAt.END }
        // pgFill and pgRest split the bar by weight. showCurrent sets them to progress and 1 −
        // progress.
        val pgFill = View(this).apply { setBackgroundColor(Net.ACCENT) }
        val pgRest = View(this).apply { setBackgroundColor(0xFF333333.toInt()) }
        val pgText = Net.label(this, "", 11f, 0xFFAAAAAA.toInt())
        val pgBox = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(LinearLayout(context).apply {
                // pgFill starts at weight 0 and pgRest at 1, so the bar shows empty until
                // showCurrent runs.
                addView(pgFill, LinearLayout.LayoutParams(0, -1, 0f)); addView(pgRest, LinearLayout.LayoutParams(0, -1, 1f))
            }, LinearLayout.LayoutParams(0, dp(4), 1f))
            addView(pgText, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(8) })
        }
        // infoArt and infoArtPh are stacked in one FrameLayout. The placeholder is added second,
        // so it draws over the image whenever it is visible.
        val infoArt = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        val infoArtPh = Net.label(this, "", 14f, Color.WHITE).apply {
            gravity = Gravity.CENTER; setBackgroundColor(0xFF1E2A38.toInt()); setPadding(dp(6), 0, dp(6), 0)
        }
        val texts = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(12), 0, dp(12), 0)
            for (v in listOf(programmeTitle, programmeTime, pgBox, programmeExtra, programmeRate, programmeDesc)) addView(v, LinearLayout.LayoutParams(-1, -2))
        }
        preview = Preview(this, 0)
        val info = LinearLayout(this).apply {
            setPadding(dp(12), dp(8), dp(12), dp(8))
            addView(FrameLayout(context).apply { addView(infoArt, FrameLayout.LayoutParams(-1, -1)); addView(infoArtPh, FrameLayout.LayoutParams(-1, -1)) },
                LinearLayout.LayoutParams(artW, artH))
            addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
            // The preview is fixed at 240×160 dp on the right, while the texts take the remaining
            // width (weight 1).
            addView(preview.view, LinearLayout.LayoutParams(dp(240), dp(160)))
        }

        // Grid: channel column and lazily filled rows in one vertical scroll view.
        val rows = ArrayList<View>()
        // rendered[r] tells whether row r has its programme cells. The refresh closure clears
        // every flag so that rows render again. renderedSet holds the same rows as indexes.
        val rendered = BooleanArray(chans.size)
        val renderedSet = HashSet<Int>()
        // One filler per row, assigned after this loop once rows holds every frame.
        val cellFill = arrayOfNulls<() -> Unit>(chans.size)
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val gridBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Built once as a set of channels whose layout key is in Layout.favs, then handed to every
        // ChannelCell.
        val favKeys = Layout.favs.toHashSet()
        val favSet = chans.filterTo(HashSet()) { Layout.key(it) in favKeys }
        chans.forEachIndexed { i, ch ->
            val cell = LinearLayout(this).apply { isFocusable = true; background = cellBg(0xFF101820.toInt()) }
            ChannelCell(this, ch, i, cell, favSet).invoke()
            // Kind 0 for the channel column. renderRow gives programme cells kind 1.
            cell.onFocusChangeListener = ProgrammeFocusListener(ch, this, artKey, programmeTitle, programmeTime, pgFill, pgRest, pgText, pgBox, programmeExtra, programmeDesc, programmeRate, metaToken, artUrl, infoArt, infoArtPh, artW, artH, 0)
            cell.setOnClickListener(GuideOkClickListener(this, ch, 0))
            holdMenu.put(cell, GuideChannelActions(this, ch, 6))
            col.addView(cell, LinearLayout.LayoutParams(chW, rowH))
            // The grid row starts empty and has the same height rowH as its channel cell, so both
            // columns line up row for row inside one ScrollView.
            val row = FrameLayout(this)
            rows.add(row)
            gridBox.addView(row, LinearLayout.LayoutParams(gridW, rowH))
        }
        // Only the grid scrolls sideways. The channel column sits outside this
        // HorizontalScrollView and stays in place.
        val gridHsv = HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(gridBox) }
        // Both columns sit in one vertical ScrollView, so they always scroll up and down together.
        val vs = ScrollView(this).apply {
            isVerticalScrollBarEnabled = false
            addView(LinearLayout(context).apply { addView(col, LinearLayout.LayoutParams(chW, -2)); addView(gridHsv, LinearLayout.LayoutParams(0, -2, 1f)) })
        }
        for (r in chans.indices) cellFill[r] = GuideRowFiller(r, col, chans, rows, rendered, renderedSet, this, gridW, rowH, start, end, artKey, programmeTitle, programmeTime, pgFill, pgRest, pgText, pgBox, programmeExtra, programmeDesc, programmeRate, metaToken, artUrl, infoArt, infoArtPh, artW, artH, pxMin)

        // Time header, scrolled together with the grid.
        val head = FrameLayout(this)
        // One label every 30 minutes, placed at timeToX of its time. The 14:00 label on a 13:30
        // grid is 30 minutes in, so 180 dp from the left.
        var t = start
        while (t < end) {
            head.addView(Net.label(this, Net.hm.format(t), 12f, 0xFFAAAAAA.toInt()).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(dp(6), 0, 0, 0) },
                FrameLayout.LayoutParams(dp(180), headH).apply { leftMargin = timeToX(pxMin, t, start) })
            t += 1_800_000L
        }
        // The header is not focusable, so D-pad navigation never stops on it.
        val headHsv = HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; isFocusable = false; addView(head, FrameLayout.LayoutParams(gridW, headH)) }
        // Both sync listeners share this flag, and each one points at the opposite scroll view, so
        // a horizontal scroll of either side can be mirrored onto the other.
        val syncing = Ref.BooleanRef()
        gridHsv.setOnScrollChangeListener(GuideHsvSyncListener(syncing, headHsv, 0))
        headHsv.setOnScrollChangeListener(GuideHsvSyncListener(syncing, gridHsv, 1))
        // A blank view chW wide keeps the header's times over the grid and not over the channel
        // column.
        val headRow = LinearLayout(this).apply { addView(View(context), LinearLayout.LayoutParams(chW, headH)); addView(headHsv, LinearLayout.LayoutParams(0, headH, 1f)) }

        // Button bar: genre filter, auto-scroll, search, menu, settings.
        val filterLabel = barButton("Filter: ${FILTERS[genreFilter]}")
        val cycleFilter = GuideFilterCycle(this, filterLabel, chans, rendered, vs, rowH, renderedSet, cellFill, rows, gridW, start, end, artKey, programmeTitle, programmeTime, pgFill, pgRest, pgText, pgBox, programmeExtra, programmeDesc, programmeRate, metaToken, artUrl, infoArt, infoArtPh, artW, artH, pxMin, col)
        // Kept on the activity so that code outside onCreate can step the filter as well.
        filterCycle = cycleFilter
        filterLabel.setOnClickListener(ClickInvoker(cycleFilter, 1))
        // Pressing the menu key on the filter button opens GuideMenuActions 3, the same action as
        // the menu's "Show only…".
        holdMenu.put(filterLabel, { GuideMenuActions(this, 3)(); Unit })
        // The auto-scroll state is read from the "bookoo" prefs key autoScroll, which defaults to
        // on.
        val autoOn = Ref.BooleanRef().apply { element = getSharedPreferences("bookoo", 0).getBoolean("autoScroll", true) }
        val autoWait = Ref.IntRef()
        // The same scroller instance is posted at the end of onCreate when autoOn is set, and it
        // is also handed to the toggle button.
        val tick = GuideAutoScroller(autoOn, this, autoWait, vs, chans, rowH, rendered, renderedSet, cellFill, rows, gridW, start, end, artKey, programmeTitle, programmeTime, pgFill, pgRest, pgText, pgBox, programmeExtra, programmeDesc, programmeRate, metaToken, artUrl, infoArt, infoArtPh, artW, artH, pxMin, col)
        val autoBtn = barButton(if (autoOn.element) "■ Auto-scroll: On" else "▶ Auto-scroll: Off")
        autoBtn.setOnClickListener(ClickInvoker(GuideAutoScrollToggle(autoOn, this, autoBtn, autoWait, vs, tick), 1))
        val bar = LinearLayout(this).apply {
            setPadding(dp(12), dp(4), dp(12), dp(4))
            // The Menu button reads focusedCh when it is clicked, not when the button is built.
            for (b in listOf(filterLabel, autoBtn,
                    barButton("🔍 Search").apply { setOnClickListener(ClickInvoker(GuideMenuActions(this@GuideActivity, 4), 1)) },
                    barButton("☰ Menu").apply { setOnClickListener(ClickInvoker({ optionsMenu(focusedCh) }, 1)) },
                    barButton("⚙ Settings").apply { setOnClickListener(ClickAction(99, this@GuideActivity)) }))
                addView(b, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(8) })
        }

        // The grid's ScrollView has height 0 and weight 1, so it takes whatever height the strip,
        // bar and header leave.
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFF0A0F16.toInt())
            addView(info, LinearLayout.LayoutParams(-1, -2)); addView(bar, LinearLayout.LayoutParams(-1, -2))
            addView(headRow, LinearLayout.LayoutParams(-1, headH)); addView(vs, LinearLayout.LayoutParams(-1, 0, 1f))
        }
        setContentView(root)
        // Called after setContentView, so the content view is already set when GuideExtras
        // attaches.
        GuideExtras.attach(this)
        // Background jobs of the guide's start: the plan check, the retro warm-up, the plug-in health check.
        for (job in intArrayOf(2, 3, 8)) Thread(CloudTask(applicationContext, job)).start()

        vs.setOnScrollChangeListener(GuideRowScrollListener(pxMin, rowH, gridW, artW, artH, start, end, pgFill, pgRest, infoArt, pgBox, col, vs, programmeTitle, programmeTime, pgText, programmeExtra, programmeDesc, programmeRate, infoArtPh, this, rows, renderedSet, chans, metaToken, artKey, artUrl, cellFill, rendered))
        val epgRefresh = GuideEpgRefresh(pxMin, rowH, gridW, artW, artH, start, end, pgFill, pgRest, infoArt, pgBox, col, vs, programmeTitle, programmeTime, pgText, programmeExtra, programmeDesc, programmeRate, infoArtPh, this, rows, renderedSet, chans, metaToken, artKey, artUrl, cellFill, rendered)
        // onDestroy clears this only while it is still a GuideEpgRefresh.
        Loader.epgListener = epgRefresh
        // The listener hops to the UI thread before FieldReader touches views.
        Loader.channelsListener = { runOnUiThread { FieldReader(this, 3, chans).invoke() } }
        // Clearing every flag marks all rows stale. fetchVisible re-renders only the rows near the
        // viewport, and the others render when scrolled to, because their flags are now false.
        refresh = {
            for (i in chans.indices) rendered[i] = false
            fetchVisible(pxMin, rowH, gridW, artW, artH, start, end, pgFill, pgRest, infoArt, pgBox, col, vs, programmeTitle, programmeTime, pgText, programmeExtra, programmeDesc, programmeRate, infoArtPh, this, rows, renderedSet, chans, metaToken, artKey, artUrl, cellFill, rendered)
            focusedCh?.let { showCurrent(this, artKey, programmeTitle, programmeTime, pgFill, pgRest, pgText, pgBox, programmeExtra, programmeDesc, programmeRate, metaToken, artUrl, infoArt, infoArtPh, artW, artH, it) }
        }
        moveRow = GuideRowMover(chans, this, col, rows, rendered, rowH, vs, gridHsv, renderedSet, gridW, start, end, artKey, programmeTitle, programmeTime, pgFill, pgRest, pgText, pgBox, programmeExtra, programmeDesc, programmeRate, metaToken, artUrl, infoArt, infoArtPh, artW, artH, pxMin, cellFill)
        jumpNow = GuideJumpToNow(gridHsv, headHsv, chans, this, rendered, rows, renderedSet, gridW, rowH, start, end, artKey, programmeTitle, programmeTime, pgFill, pgRest, pgText, pgBox, programmeExtra, programmeDesc, programmeRate, metaToken, artUrl, infoArt, infoArtPh, artW, artH, pxMin)
        jumpTop = GuideJumpToTop(vs, chans, rendered, rows, renderedSet, this, gridW, rowH, start, end, artKey, programmeTitle, programmeTime, pgFill, pgRest, pgText, pgBox, programmeExtra, programmeDesc, programmeRate, metaToken, artUrl, infoArt, infoArtPh, artW, artH, pxMin)
        // Renders the row first so it has cells to focus. It then scrolls so that one row above
        // stays visible, clamps the time to the grid start, and leaves 120 dp before that time.
        // For example, r = 5 with rowH 56 px gives scrollY 224.
        focusRowAt = { r, at ->
            if (!rendered[r]) renderRow(rows, rendered, renderedSet, chans, this, gridW, rowH, start, end, artKey, programmeTitle, programmeTime, pgFill, pgRest, pgText, pgBox, programmeExtra, programmeDesc, programmeRate, metaToken, artUrl, infoArt, infoArtPh, artW, artH, pxMin, r)
            vs.scrollTo(0, maxOf(0, r * rowH - rowH))
            val x = timeToX(pxMin, maxOf(at, start), start)
            gridHsv.scrollTo(maxOf(0, x - dp(120)), 0)
            focusAt(rows[r] as FrameLayout, x)
        }
        // Posted, so auto-scroll starts only after the first layout pass.
        if (autoOn.element) vs.post(tick)
        // Also posted, so the initial scroll and focus run once the views have been measured.
        root.post(GuideRenderTask(col, focusRow, chans, vs, rowH, headH, info, bar, this, start, gridHsv, headHsv, root, artKey, programmeTitle, programmeTime, pgFill, pgRest, pgText, pgBox, programmeExtra, programmeDesc, programmeRate, metaToken, artUrl, infoArt, infoArtPh, artW, artH, nowMs, pxMin, rendered, renderedSet, cellFill, rows, gridW, end))
        // A channel handed over to play (resume, or a pick made outside the guide) goes into the preview.
        if (ex.getBooleanExtra("resumePreview", false)) sidCh?.let { ch -> root.post { guideOk(ch) } }
    }

    override fun onResume() {
        super.onResume()
        // Created on the first resume only; GuideMenuActions 11 returns the badge view.
        if (!::numberBadge.isInitialized) numberBadge = GuideMenuActions(this, 11).invoke() as TextView
        if (numberEntry == null) numberEntry = GuideMenuActions(this, 12).invoke() as NumberEntry
        // Added as an overlay at the bottom-end corner just once, because the null check guards
        // the addContentView.
        if (movieOffer == null) movieOffer = (GuideMenuActions(this, 10).invoke() as MovieOffer).also {
            addContentView(it.root, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.END).apply { bottomMargin = dp(40); marginEnd = dp(16) })
        }
        GuideExtras.lastTouch = System.currentTimeMillis()
        // The preview was released on pause: play the channel tuned before again.
        preview.target?.let { if (preview.blocked) { preview.blocked = false; preview.show(it, true) } }
        // A channel picked in the social screen (a party's "brought everyone to …") is tuned here.
        Social.joinSid?.let { sid ->
            Social.joinSid = null
            // A channel not in this guide's rows only shows a toast.
            guideRows.firstOrNull { it.streamId == sid }?.let { tune(it) }
                ?: Toast.makeText(this, "That channel isn't in your Guide on this device.", Toast.LENGTH_LONG).show()
        }
        // Each resume takes a new Remote.gen and onPause increments it again, so the gen passed to
        // this RemoteTick stops matching Remote.gen once the screen pauses.
        if (Remote.listens(this)) {
            val gen = ++Remote.gen
            Remote.main.post(RemoteTick(gen, this, applicationContext) { msg -> LoaderRunnable(gen, this, msg) { tune(it) }.run() })
        }
    }

    override fun onPause() {
        super.onPause()
        Remote.gen++
        trailer?.let { if (it.showing) it.close("pause") }
        preview.release()
    }

    override fun onDestroy() {
        // Drops updTick and any posted launch search along with everything else on updHandler.
        updHandler.removeCallbacksAndMessages(null)
        // Left alone when some other type of listener is set.
        if (Loader.epgListener is GuideEpgRefresh) Loader.epgListener = null
        Loader.channelsListener = null
        preview.release()
        super.onDestroy()
    }

    /**
     * Key order is: screensaver, then trailer, then movie offer, then the guide's own keys, then
     * the default dispatch.
     */
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        lastKeyAt = SystemClock.uptimeMillis()
        GuideExtras.lastTouch = System.currentTimeMillis()
        val down = e.action == KeyEvent.ACTION_DOWN
        val k = e.keyCode
        // While the saver is visible, every event is consumed, and a key down dismisses it.
        GuideExtras.saver?.let { s -> if (s.visibility == View.VISIBLE) { if (down) SaverClickListener(1).onClick(s); return true } }
        trailer?.let { tv ->
            if (tv.showing) {
                // The trailer closes on the release of Back, Escape or Del. While it shows, every
                // other key is swallowed.
                if ((k == KeyEvent.KEYCODE_BACK || k == KeyEvent.KEYCODE_ESCAPE || k == KeyEvent.KEYCODE_DEL) && !down) tv.close("back")
                return true
            }
        }
        movieOffer?.let { mo ->
            if (!down && mo.okSwallow && (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER)) { mo.okSwallow = false; return true }
            if (!down && mo.backSwallow && k == KeyEvent.KEYCODE_BACK) { mo.backSwallow = false; return true }
            if (down && mo.key(k)) return true
        }
        // Only key-down events are handled here; key-ups go straight to super.
        if (down) when (k) {
            // Channel up is the next channel number, as the channel remote's "up" (LoaderRunnable kind 3).
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_UP -> if (moveRow?.invoke(true) == true) return true
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_DOWN -> if (moveRow?.invoke(false) == true) return true
            // Rewind or Home jumps the grid to now; Previous or Page Up jumps to the first row.
            KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_MOVE_HOME -> { jumpNow?.invoke(); return true }
            KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_PAGE_UP -> { jumpTop?.invoke(); return true }
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> numberEntry?.let { n ->
                n.buf += (k - KeyEvent.KEYCODE_0)
                @Suppress("UNCHECKED_CAST") (n.show as (Any) -> Unit)(n.buf)
                n.handler.removeCallbacksAndMessages(null)
                n.handler.postDelayed(IdeasPostedJobs(8, n), if (n.buf.length >= 4) 0L else 1500L)
                return true
            }
            KeyEvent.KEYCODE_MENU -> {
                // Repeats of a held key and a second press right after a menu opened are dropped.
                if (e.repeatCount > 0 || lastKeyAt - lastMenuAt < 500) return true
                lastMenuAt = lastKeyAt
                val focus = currentFocus
                // Uses the focused view's own action when holdMenu has one, otherwise the guide
                // menu for focusedCh.
                val action = focus?.let { holdMenu[it] }
                if (action != null) action() else optionsMenu(focusedCh)
                return true
            }
        }
        return super.dispatchKeyEvent(e)
    }

    /** Tunes the channel: plays it in the preview and records it as the one watched. */
    fun guideOk(ch: Channel) {
        focusedCh = ch
        Settings.setLastStream(this, ch.streamId, ch.group)
        Pro.flush(this)   // the time watched so far goes to the channel that was on
        // Falls back to the URL when the channel has no streamId.
        Social.nowSid = ch.streamId ?: ch.url
        Social.nowName = channelDisplayName(ch.name)
        // When sharing is on, background task 4 runs after each tune.
        if (Social.shareOn(this)) Thread(CloudTask(applicationContext, 4)).start()
        Log.i("BooKooGuide", "tune " + channelDisplayName(ch.name))
        // Clears blocked before show.
        preview.blocked = false
        preview.show(ch, true)
        movieOffer?.offer(ch)
    }

    /** Focuses the channel's row, at the programme's start or now, and tunes it. */
    fun tune(ch: Channel, p: Programme? = null) {
        // A channel outside guideRows gives -1, so it still plays but the grid does not move.
        val r = guideRows.indexOf(ch)
        // Falls back to the current time when no programme is given.
        if (r >= 0) focusRowAt?.invoke(r, p?.start ?: System.currentTimeMillis())
        guideOk(ch)
    }

    /** Channel pop-up: watch, reminders, votes and follows for the programme, then channel actions. */
    fun chPopup(ch: Channel, p: Programme?) {
        val name = channelDisplayName(ch.name)
        val items = ArrayList<Pair<String, () -> Unit>>()
        items.add("▶ Watch $name" to GuideChannelActions(this, ch, 0))
        if (p != null) {
            // A reminder is offered only for programmes that have not started yet.
            if (p.start > System.currentTimeMillis())
                items.add((if (Reminders.isSet(this, p.title, p.start)) "🔕 Remove reminder" else "⏰ Remind me") to { toggleReminder(ch, p) })
            items.add("👍 More like “${p.title}”" to { GuideProgrammeVote(this, ch, p.title, 0)(); Unit })
            items.add("👎 Less like this" to { GuideProgrammeVote(this, ch, p.title, 1)(); Unit })
            items.add((if (Ideas.isFollowed(this, p.title)) "★ Unfollow “${p.title}”" else "☆ Follow “${p.title}”") to { GuideFollowHideActions(this, p.title)(); Unit })
        }
        // Episode order is offered only for channels whose URL starts with "yt:retro-".
        if (ch.url.startsWith("yt:retro-")) items.add("🔀 Episode order" to GuideChannelActions(this, ch, 1))
        // A retro channel's episode on now (not an ad break): play it from the start, or add it to a list.
        Retro.now(ch)?.let { Retro.lineup(ch)?.segs?.getOrNull(it.first) }?.takeIf { !it.ad }?.item?.let { item ->
            items.add("▶ Play “${item.title}” from the start" to { GuideRetroItemActions(this, item, 0)(); Unit })
            items.add("➕ Add “${item.title}” to a list…" to { GuideRetroItemActions(this, item, 1)(); Unit })
        }
        // These channel entries are always added, with or without a programme.
        items.add("☰ Manage channels in ${ch.group}" to GuideChannelActions(this, ch, 2))
        items.add("🚫 Hide $name" to GuideChannelActions(this, ch, 3))
        items.add("🚫 Hide group ${ch.group}" to { GuideFollowHideActions(ch.group, this)(); Unit })
        items.add("⋯ More options" to GuideChannelActions(this, ch, 4))
        popup(if (p != null) "$name • ${p.title}" else name, items)
    }

    fun toggleReminder(ch: Channel, p: Programme) = ChPopupAction(this, ch, p, 0).invoke()
    fun watchChannel(ch: Channel) = GuideChannelActions(this, ch, 5).invoke()

    /** Order and hide the channels of the channel's group. */
    fun manageChannels(ch: Channel) {
        // Saved order of layout keys for the group; an empty list when none is saved.
        val order = Layout.chOrder[ch.group].orEmpty()
        // Includes every effective channel of the group in the whole lineup, not just the guide's
        // rows, deduplicated by key. Keys missing from the saved order sort last in their lineup
        // order. Saved order [b, a] over lineup a, b, c gives b, a, c.
        val list = ArrayList(Repo.all.map { Repo.eff(it) }.filter { it.group == ch.group }.distinctBy { Layout.key(it) }
            .sortedBy { order.indexOf(Layout.key(it)).let { i -> if (i < 0) Int.MAX_VALUE else i } })
        // With no channel in the group, no dialog opens.
        if (list.isEmpty()) return
        // Working copy. Layout.hiddenCh changes only when Done is pressed, so Cancel drops every
        // edit.
        val hid: MutableSet<String> = HashSet(Layout.hiddenCh)
        // grab decides whether stepping moves the channel or only the selection. changed records
        // that the order was edited.
        val grab = Ref.BooleanRef(); val changed = Ref.BooleanRef()
        // The selection starts on the channel itself, or on 0 when its key is not in the list.
        val sel = Ref.IntRef().apply { element = maxOf(0, list.indexOfFirst { Layout.key(it) == Layout.key(ch) }) }
        val rowsBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val scroll = ScrollView(this).apply { addView(rowsBox) }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(12), dp(8), dp(12), 0)
            addView(scroll, LinearLayout.LayoutParams(-1, dp(300)))
            addView(LinearLayout(context).apply {
                for ((label, kind) in listOf("▲ Move up" to 0, "▼ Move down" to 1, "👁 Hide / show" to 2))
                    addView(barButton(label).apply { setOnClickListener(ClickInvoker(ManageChannelsBarAction(kind, rowsBox, scroll, this@GuideActivity, list, hid, grab, changed, sel), 0)) },
                        LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(8) })
            })
        }
        manageChannelsRender(rowsBox, list, scroll, hid, this, changed, sel)
        AlertDialog.Builder(this).setTitle("Manage channels • ${ch.group}").setView(box)
            .setPositiveButton("Done") { _, _ ->
                if (changed.element) Layout.chOrder[ch.group] = ArrayList(list.map { Layout.key(it) })
                if (changed.element || hid != Layout.hiddenCh) {
                    Layout.hiddenCh.clear(); Layout.hiddenCh.addAll(hid); Layout.save()
                    reloadGuide("manage channels")
                }
            }
            .setNegativeButton("Cancel", null).show()
    }

    /** The guide menu (GuideMenuActions actions and the layout/filter options). */
    fun optionsMenu(ch: Channel?) {
        // Wraps GuideMenuActions id as a menu action that returns Unit.
        fun a(id: Int): () -> Unit = { GuideMenuActions(this, id).invoke(); Unit }
        val adultHidden = "Adult/XXX" in Filters.hiddenTypes
        val items = ArrayList<Pair<String, () -> Unit>>()
        // The manage entry appears only when a channel is focused.
        if (ch != null) items.add("☰ Manage channels in ${ch.group}" to GuideChannelActions(this, ch, 2))
        items += listOf("🔍 Search the guide" to a(4), "🎨 Show only…" to a(3), "🆕 Latest on your servers" to a(2),
            "📺 What's on now" to a(8), "⚙ Settings" to a(7), "📂 Channels & groups" to a(25), "💬 Chat" to a(16),
            "📱 Channel Remote" to a(6), "⭐ Pro" to a(9), "🔔 Smart reminders" to a(21),
            "Resume last channel on/off" to a(20), "Preview audio on/off" to a(19), "Screensaver on/off" to a(18),
            "Bottom crawl on/off" to a(17), "Hide channels that keep failing" to a(23), "Hide dead channels on/off" to a(28),
            (if (adultHidden) "Show adult channels" else "Hide adult channels") to { OptionsMenuAction(adultHidden, this).invoke(); Unit },
            "Reset filters" to a(14), "Filters on/off" to OptionsMenuRestore(this, 2), "Show all hidden channels" to OptionsMenuRestore(this, 1),
            "Back up layout to a file" to a(29), "Restore layout from the file" to OptionsMenuRestore(this, 0), "Reset layout…" to a(24),
            "Clear recently watched" to a(22), "Sources" to a(1), "Reload everything" to a(26), "About" to a(27))
        popup("Menu", items)
    }

    fun popup(title: String, items: List<Pair<String, () -> Unit>>) = Net.popup(this, title, items)

    /** Search dialog: a field, a status line and the result buttons that GuideSearchWatcher fills. */
    fun openGuideSearch(q: String) {
        val field = EditText(this).apply { hint = "Channel or programme"; setSingleLine(); setTextColor(Color.WHITE) }
        val status = Net.label(this, "Type 2+ letters…", 12f, 0xFFAAAAAA.toInt())
        val results = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(8), dp(16), 0)
            addView(field, LinearLayout.LayoutParams(-1, -2)); addView(status, LinearLayout.LayoutParams(-1, -2))
            addView(ScrollView(context).apply { addView(results) }, LinearLayout.LayoutParams(-1, dp(360)))
        }
        val dialog = AlertDialog.Builder(this).setTitle("Search").setView(box).setNegativeButton("Close", null).create()
        // The watcher fills results and the status line, and gets the dialog so its result buttons
        // can close it.
        field.addTextChangedListener(GuideSearchWatcher(results, status, this, dialog))
        dialog.show()
        // The text is set after show and after the watcher is attached, so a non-empty q starts a
        // search at once.
        field.setText(q)
        field.setSelection(q.length)
        field.requestFocus()
        // Runs IdeasRunnable kind 5 on the field 200 ms after the dialog opens.
        field.postDelayed(IdeasRunnable(this, 5, field), 200L)
    }

    /** A search asked for at launch (intent extra "query"). */
    fun bkxSearchAsk(q: String) {
        Log.i("BooKooGuide", "launch search q='$q'")
        // Posted on updHandler, so onDestroy drops it if it has not run yet.
        updHandler.post(IdeasRunnable(this, 4, q))
    }

    /** Restarts the guide on the same row, without animation. */
    fun reloadGuide(reason: String) {
        Log.i("BooKooGuide", "reload: $reason")
        // Stored as an index into Repo.channels, which onCreate maps back to a guide row; -1 when
        // nothing is focused.
        val i = Intent(intent).putExtra("focusIdx", focusedCh?.let { Repo.channels.indexOf(it) } ?: -1)
        // The preview's channel goes along with resumePreview set, so the new guide plays it again
        // once its root is laid out.
        preview.target?.let { i.putExtra("startupStreamId", it.streamId).putExtra("resumePreview", true) }
        // Zero-length transitions on both the finish and the start make the restart look like an
        // in-place refresh.
        finish()
        overridePendingTransition(0, 0)
        startActivity(i)
        overridePendingTransition(0, 0)
    }

    /** After a trailer: play the live channel again and give focus back. */
    fun trailerClosed(reason: String) {
        Log.i("BooKooTrailer", "closed ($reason)")
        // Replays the live channel only when one was saved before the trailer.
        trailerResume?.let { preview.blocked = false; preview.show(it, true) }
        trailerResume = null
        // Focus returns to the saved view, and both fields are cleared so a later close does
        // nothing.
        trailerFocus?.requestFocus()
        trailerFocus = null
    }

    fun shortToast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    fun dp(v: Int) = Net.dp(this, v)

    /**
     * A focusable label with a focused background, scaled to 1.06 on focus.
     */
    private fun barButton(text: String) = Net.label(this, text, 13f, Color.WHITE).apply {
        isFocusable = true; isClickable = true; gravity = Gravity.CENTER
        setPadding(dp(12), dp(6), dp(12), dp(6)); background = cellBg(0xFF1A2533.toInt())
        onFocusChangeListener = FocusFxListener(1.06f, null)
    }

    /** Background with a focused state, so the remote's focus is always visible. */
    fun cellBg(fill: Int) = StateListDrawable().apply {
        // A StateListDrawable uses the first state that matches, so the focused state must come
        // before the empty fallback state.
        addState(intArrayOf(android.R.attr.state_focused), GradientDrawable().apply { setColor(Theme.tint(0xFF1F4E79.toInt())); setStroke(dp(2), Net.ACCENT); cornerRadius = dp(4).toFloat() })
        addState(intArrayOf(), GradientDrawable().apply { setColor(fill); setStroke(1, 0xFF26303C.toInt()); cornerRadius = dp(4).toFloat() })
    }

    companion object {
        /** Read by the click and scroll handlers; the guide's art loader decodes SVG. */
        @JvmStatic var svgReady = true

        /** True when focused is container or lies inside it. */
        @JvmStatic fun viewInside(focused: View, container: View?): Boolean {
            // Walks up the parent chain from focused. A null container gives false at once.
            var v: View? = focused
            while (v != null && container != null) {
                if (v === container) return true
                v = v.parent as? View
            }
            return false
        }

        /** x in pixels of time t on a grid starting at start, pxMin pixels a minute. */
        @JvmStatic fun timeToX(pxMin: Float, t: Long, start: Long): Int = ((t - start) / 60_000f * pxMin).toInt()

        /** Focuses the cell of the row that covers offsetPx, else the nearest one. */
        @JvmStatic fun focusAt(row: FrameLayout, offsetPx: Int) {
            // Distance is 0 when offsetPx lies in [left, left + width), otherwise the gap to the
            // nearer edge. On a tie the earlier child wins. Cells at 0 (width 178) and 180 (width
            // 358) with offset 200 give the second cell.
            var best: View? = null; var bestD = Int.MAX_VALUE
            for (i in 0 until row.childCount) {
                val c = row.getChildAt(i)
                val left = (c.layoutParams as FrameLayout.LayoutParams).leftMargin
                val dist = if (offsetPx < left) left - offsetPx else if (offsetPx >= left + c.layoutParams.width) offsetPx - left - c.layoutParams.width + 1 else 0
                if (dist < bestD) { best = c; bestD = dist }
            }
            best?.requestFocus()
        }

        /**
         * The title and all categories are lowercased into one string. The keywords come from
         * Filters.TYPES, or from the filter's own lowercased name when it has no entry. They are
         * split on commas and trimmed, and blank ones are skipped.
         */
        private fun matches(filter: String, p: Programme): Boolean {
            val hay = (p.categories.joinToString(" ") + " " + p.title).lowercase()
            val kw = Filters.TYPES[filter] ?: filter.lowercase()
            return kw.split(",").any { it.isNotBlank() && hay.contains(it.trim()) }
        }

        /** Fills row [row] with its programme cells (or one cell when the channel has no guide data). */
        @JvmStatic fun renderRow(rows: MutableList<View>, rendered: BooleanArray, renderedSet: HashSet<Int>, chans: List<Channel>, guide: GuideActivity,
                                 gridW: Int, rowH: Int, start: Long, end: Long, artKey: Ref.ObjectRef<String>, programmeTitle: TextView, programmeTime: TextView,
                                 pgFill: View, pgRest: View, pgText: TextView, pgBox: LinearLayout, programmeExtra: TextView, programmeDesc: TextView,
                                 programmeRate: TextView, metaToken: Ref.LongRef, artUrl: Ref.ObjectRef<String?>, infoArt: ImageView, infoArtPh: TextView,
                                 artW: Int, artH: Int, pxMin: Float, row: Int) {
            // A row index out of range, or a row that is not a FrameLayout, is skipped.
            val frame = rows.getOrNull(row) as? FrameLayout ?: return
            val ch = chans[row]
            // A re-render keeps the focus on the same row and time.
            val focusX = frame.findFocus()?.takeIf { it.parent === frame }?.let { (it.layoutParams as FrameLayout.LayoutParams).leftMargin }
            frame.removeAllViews()
            val gap = guide.dp(2)
            // The grid opens scrolled to now − 120 dp (GuideRenderTask): a cell that began before that keeps its text there, in view.
            val viewX = timeToX(pxMin, System.currentTimeMillis(), start) - guide.dp(120)
            val filter = guide.FILTERS[guide.genreFilter]
            fun cell(text: String, x: Int, w: Int, p: Programme?) = TextView(guide).apply {
                this.text = text; setTextColor(Color.WHITE); textSize = 13f; maxLines = 2; ellipsize = TextUtils.TruncateAt.END
                // A cell starting left of viewX and reaching more than 60 dp past it gets viewX −
                // x of extra padding. With viewX 1000 and a cell at 600 that is 800 wide, the text
                // starts 400 px plus 8 dp in.
                gravity = Gravity.CENTER_VERTICAL; setPadding(guide.dp(8) + (if (x < viewX && x + w > viewX + guide.dp(60)) viewX - x else 0), 0, guide.dp(4), 0)
                isFocusable = true; isClickable = true
                // Only programmes that match an active filter are tinted; others keep the default
                // fill.
                background = guide.cellBg(if (p != null && guide.genreFilter > 0 && matches(filter, p)) (guide.FILTER_COLORS[guide.genreFilter] and 0x00FFFFFF) or 0x66000000 else 0xFF17202B.toInt())
                // Cells without a programme are never dimmed.
                if (p != null && guide.genreFilter > 0 && !matches(filter, p)) alpha = 0.35f
                setOnClickListener(GuideOkClickListener(guide, ch, 1))
                onFocusChangeListener = ProgrammeFocusListener(ch, guide, artKey, programmeTitle, programmeTime, pgFill, pgRest, pgText, pgBox, programmeExtra, programmeDesc, programmeRate, metaToken, artUrl, infoArt, infoArtPh, artW, artH, 1)
                guide.holdMenu.put(this, if (p != null) ChPopupAction(guide, ch, p, 1) else GuideChannelActions(guide, ch, 7))
                // Each cell is the gap narrower and shorter than its slot, but at least 20 dp
                // wide.
                frame.addView(this, FrameLayout.LayoutParams(maxOf(w - gap, guide.dp(20)), rowH - gap).apply { leftMargin = x })
            }
            // Keeps programmes that overlap the window at all, including ones that began before
            // start.
            val ps = Repo.programmesFor(ch).filter { it.stop > start && it.start < end }
            // A channel with no programmes in the window gets one full-width cell that is not tied
            // to a programme.
            if (ps.isEmpty()) cell(channelDisplayName(ch.name) + " • No guide info", 0, gridW, null)
            for (p in ps) {
                // The start is clamped to the grid start and the end to the grid end. A
                // 13:00–14:00 programme on a 13:30 grid becomes x = 0 with a width of 30 minutes.
                val x = timeToX(pxMin, maxOf(p.start, start), start)
                cell(p.title + "\n" + Net.hm.format(p.start), x, timeToX(pxMin, minOf(p.stop, end), start) - x, p)
            }
            // Both markers are set only after the cells exist, so an early return leaves the row
            // marked not rendered.
            rendered[row] = true
            renderedSet.add(row)
            focusX?.let { focusAt(frame, it) }
        }

        /** Fills the rows in (and one row around) the vertical viewport that are not rendered yet, through cellFill. */
        @JvmStatic fun fetchVisible(pxMin: Float, rowH: Int, gridW: Int, artW: Int, artH: Int, start: Long, end: Long, pgFill: View, pgRest: View,
                                    infoArt: ImageView, pgBox: LinearLayout, col: LinearLayout, vs: ScrollView, programmeTitle: TextView, programmeTime: TextView,
                                    pgText: TextView, programmeExtra: TextView, programmeDesc: TextView, programmeRate: TextView, infoArtPh: TextView,
                                    guide: GuideActivity, rows: MutableList<View>, renderedSet: HashSet<Int>, chans: List<Channel>, metaToken: Ref.LongRef,
                                    artKey: Ref.ObjectRef<String>, artUrl: Ref.ObjectRef<String?>, cellFill: Array<out (() -> Unit)?>, rendered: BooleanArray) {
            // Guards the division by rowH and the empty range.
            if (rowH <= 0 || chans.isEmpty()) return
            // One row above the viewport, and one below the last visible row. Before the scroll
            // view has a height, 12 rows past first are used. scrollY 560, rowH 56 and height 400
            // give rows 9 to 18.
            val first = maxOf(0, vs.scrollY / rowH - 1)
            val last = minOf(chans.size - 1, if (vs.height > 0) (vs.scrollY + vs.height) / rowH + 1 else first + 12)
            for (r in first..last) if (!rendered[r]) cellFill[r]?.invoke()
        }

        /** Info strip for the channel's programme on now: texts, progress, art, then metadata, summary and rating lookups. */
        @JvmStatic fun showCurrent(guide: GuideActivity, artKey: Ref.ObjectRef<String>, programmeTitle: TextView, programmeTime: TextView, pgFill: View,
                                           pgRest: View, pgText: TextView, pgBox: LinearLayout, programmeExtra: TextView, programmeDesc: TextView,
                                           programmeRate: TextView, metaToken: Ref.LongRef, artUrl: Ref.ObjectRef<String?>, infoArt: ImageView,
                                           infoArtPh: TextView, artW: Int, artH: Int, ch: Channel) {
            // Any call makes ch the focused channel, even without guide data.
            guide.focusedCh = ch
            val now = System.currentTimeMillis()
            val name = channelDisplayName(ch.name)
            // first is the programme on now; it is null when there is none.
            val p = Net.nowNext(Repo.programmesFor(ch)).first
            programmeTitle.text = p?.title ?: name
            programmeTime.text = if (p != null) Net.hm.format(p.start) + " – " + Net.hm.format(p.stop) + "  •  " + name else name
            // A 14:00–15:00 programme viewed at 14:15 gives 0.25 and "45 min left". Progress is
            // clamped to 0..1, and programmes with no length hide the bar.
            if (p != null && p.stop > p.start) {
                val progress = ((now - p.start).toFloat() / (p.stop - p.start)).coerceIn(0f, 1f)
                (pgFill.layoutParams as LinearLayout.LayoutParams).weight = progress
                (pgRest.layoutParams as LinearLayout.LayoutParams).weight = 1f - progress
                pgFill.requestLayout()
                pgText.text = "${maxOf(0L, (p.stop - now) / 60_000L)} min left"
                pgBox.visibility = View.VISIBLE
            } else pgBox.visibility = View.GONE
            // The texts and progress above refresh on every call, but art and lookups run only
            // when the channel or programme start changes.
            val myKey = Layout.key(ch) + "|" + (p?.start ?: 0L)
            if (artKey.element == myKey) return
            artKey.element = myKey
            programmeDesc.text = p?.desc.orEmpty()
            programmeExtra.text = ""
            programmeRate.text = ""
            val phText = p?.title ?: name
            val img = p?.image ?: ch.logo
            // Only http(s) images are loaded. Anything else, or no image at all, shows the
            // placeholder text.
            if (img != null && img.startsWith("http")) loadInfoArt(artUrl, artKey, infoArt, artW, artH, infoArtPh, guide, img, phText)
            else showArtPlaceholder(artUrl, infoArt, infoArtPh, phText)
            // Without a programme there is nothing to look up.
            if (p == null) return
            Meta.fetch(p.title, true, ProgrammeInfoUpdater(metaToken, programmeExtra, p, programmeDesc, artKey, myKey, phText, artUrl, infoArt, artW, artH, infoArtPh, guide))
            // Read after Meta.fetch is called, into the same holder ProgrammeInfoUpdater was
            // given.
            metaToken.element = Meta.seq.get()
            // A summary is looked up only when the guide data has no description. The updater gets
            // artKey and myKey.
            if (p.desc.isNullOrBlank()) Thread(SummaryLookup(Ideas.key(p.title), ProgrammeDescriptionUpdater(artKey, myKey, programmeDesc, ""))).start()
            val cacheKey = Meta.cacheKey(p.title)
            // A cached rating is shown at once. Otherwise a lookup with a new Ratings.seq number
            // runs on Ratings.io and writes the text when it finishes.
            val cached = Ratings.cache[cacheKey]
            if (cached != null) programmeRate.text = cached
            else Ratings.io.execute(RatingLookup(Ratings.seq.incrementAndGet(), Meta.normalize(p.title).first, Meta.normalize(p.title).second, cacheKey) { programmeRate.text = it })
        }

        /** Loads art into the info strip; the listener keeps it only while key and url are still current. */
        @JvmStatic fun loadInfoArt(artUrl: Ref.ObjectRef<String?>, artKey: Ref.ObjectRef<String>, infoArt: ImageView, artW: Int, artH: Int,
                                       infoArtPh: TextView, guide: GuideActivity, url: String, phText: String) {
            // artKey is read at the time of the request, and the listener receives it and the URL
            // so a late result can be checked against the current ones.
            artUrl.element = url
            val myKey = artKey.element
            infoArtPh.text = phText
            infoArtPh.visibility = View.VISIBLE
            Coil.imageLoader(guide).enqueue(ImageRequest.Builder(guide).data(url).size(artW, artH).target(infoArt)
                .listener(GuideArtLoadListener(artKey, myKey, artUrl, url, phText, infoArt, infoArtPh, artKey, myKey, artUrl, url, infoArtPh, guide))
                .build())
        }

        /**
         * Clears the URL and image and shows the text instead.
         */
        @JvmStatic fun showArtPlaceholder(artUrl: Ref.ObjectRef<String?>, infoArt: ImageView, infoArtPh: TextView, text: String) {
            artUrl.element = null
            infoArt.setImageDrawable(null)
            infoArtPh.text = text
            infoArtPh.visibility = View.VISIBLE
        }

        /** Groups of the whole lineup whose name matches kw. */
        @JvmStatic fun shortcutGroups(kw: Regex): Collection<String> = Repo.all.map { it.group }.filter { kw.containsMatchIn(it) }.distinct()

        /** Moves the selected channel delta places (while grabbed) and follows it with the selection. */
        @JvmStatic fun manageChannelsStep(delta: Int, rowsBox: LinearLayout, scroll: ScrollView, guide: GuideActivity, list: ArrayList<Channel>,
                                          hid: MutableSet<String>, grab: Ref.BooleanRef, changed: Ref.BooleanRef, sel: Ref.IntRef) {
            // Moves that would leave the list are ignored. With grab on, sel 2 and delta −1 swap
            // items 1 and 2 and leave sel at 1; with grab off, only the selection moves.
            val to = sel.element + delta
            if (to < 0 || to >= list.size) return
            if (grab.element) { val c = list[sel.element]; list[sel.element] = list[to]; list[to] = c; changed.element = true }
            sel.element = to
            manageChannelsRender(rowsBox, list, scroll, hid, guide, changed, sel)
        }

        /** One line a channel: number, name, hidden mark; the selected one highlighted and scrolled into view. */
        @JvmStatic fun manageChannelsRender(rowsBox: LinearLayout, list: ArrayList<Channel>, scroll: ScrollView, hid: MutableSet<String>,
                                            guide: GuideActivity, changed: Ref.BooleanRef, sel: Ref.IntRef) {
            // Rebuilds every line on each call. A click re-renders with the new selection.
            rowsBox.removeAllViews()
            list.forEachIndexed { i, c ->
                val hidden = Layout.key(c) in hid
                val tv = Net.label(guide, "${i + 1}. ${channelDisplayName(c.name)}" + (if (hidden) "   (hidden)" else ""), 15f,
                    if (hidden) Color.GRAY else Color.WHITE).apply {
                    setPadding(guide.dp(10), guide.dp(6), guide.dp(10), guide.dp(6)); isFocusable = true; isClickable = true
                    // Selection is shown by the fill colour, with the focus outline drawn on top
                    // by cellBg.
                    background = guide.cellBg(if (i == sel.element) 0xFF1F4E79.toInt() else Color.TRANSPARENT)
                    setOnClickListener { sel.element = i; manageChannelsRender(rowsBox, list, scroll, hid, guide, changed, sel) }
                }
                rowsBox.addView(tv, LinearLayout.LayoutParams(-1, -2))
            }
            // Posted so the selected line has been laid out and its top is known before scrolling.
            rowsBox.getChildAt(sel.element)?.let { v -> scroll.post { scroll.smoothScrollTo(0, v.top) } }
        }
    }
}
