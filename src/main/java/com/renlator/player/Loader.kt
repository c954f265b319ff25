package com.renlator.player

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.widget.TextView
import java.io.File
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object Loader {
    val main = Handler(Looper.getMainLooper())
    @Volatile var lastError: String? = null
    @Volatile var channelsListener: (() -> Unit)? = null

    // Called on the main thread whenever freshly fetched listings are published to Repo.epg.
    @Volatile var epgListener: (() -> Unit)? = null

    val lock = Any()
    var running: CountDownLatch? = null
    val guideGen = AtomicInteger()
    @Volatile var firstFillLogged = false

    val epgLock = Any()          // guards the two pending accumulators below
    @Volatile var freeEpg: Map<String, List<Programme>> = emptyMap()
    @Volatile var proEpg: Map<String, List<Programme>> = emptyMap()

    // Merge the free and pro accumulators and publish the result to Repo.epg.
    // Gated against a superseded load.
    fun publish(myGen: Int) {
        synchronized(epgLock) {
            // A fill started by an earlier load sees a newer generation here and drops its result,
            // so stale listings never overwrite a reload.
            if (myGen != guideGen.get()) return
            val merged = HashMap<String, List<Programme>>(freeEpg.size + proEpg.size)
            merged.putAll(freeEpg)
            // keep the free programme where both exist — the pro pass only fills the misses
            for ((k, v) in proEpg) merged.putIfAbsent(k, v)
            Repo.epg = merged
            Repo.gen.incrementAndGet()
        }
        // Posted after the lock is released, so the listener runs on the main thread without
        // holding epgLock.
        epgListener?.let { main.post(it) }
    }

    fun doLoad(c: Context, withPlaylist: Boolean) {
        val t0 = SystemClock.elapsedRealtime()
        c.getSharedPreferences("bookoo", Context.MODE_PRIVATE).edit().putString("type", "free").apply()
        val free = FreeLineup.current(c)
        Layout.init(c)
        Filters.init(c)
        Bkx.init(c)
        runCatching { Profiles.init(c) }   // profiles store — failure must never block loading
        // Guarded — a failed read must never block the catalogue load.
        runCatching {
            val cl = c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
            if (cl.getBoolean("cl_on", true) && Pro.signedIn(c)) {
                Pro.fetch(c)?.let { Pro.last(c, it, false) }
            }
        }
        Thread { Cloud.recent(c) }.start()
        runCatching { UserSources.init(c) }   // user's personal channel sources — never blocks loading
        // Cached Pro channels only when the account may use Pro.
        val proAllowed = ProSources.allowed(c)
        val proSlot = if (proAllowed) ProSources.cachedOrDisk(c) else emptyList()
        // Build the free catalogue first so the guide can open with just these while Pro merges in.
        val freeChannels = FreeLineup.forZip(c, free)
        // Set before the layout below runs: YtChannels.USER reads the user's own YouTube channels through it.
        YtChannels.app = c.applicationContext
        onMain {
            // Pro channels cached from disk go after the free ones. Without Pro access, only the
            // free lineup is shown.
            Repo.all = if (proAllowed) freeChannels + proSlot else freeChannels
            main.post {
                try {
                    Repo.applyLayout()
                    channelsListener?.invoke()
                } catch (_: Throwable) {
                    // a listener fault must not break loading
                }
            }
        }
        // Hold the rest until we know the lineup isn't empty.
        if (Repo.all.isEmpty()) throw SourceError("No channels found")
        val freeCount = freeChannels.size
        val proCount = proSlot.size

        val msLoad = SystemClock.elapsedRealtime() - t0
        Log.i("BooKooPerf", "channels ready free=$freeCount proCached=$proCount in ${msLoad} ms (process +${SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()} ms)")

        // Cache the lineup before the heavy EPG/pro merge.
        Thread({ DiskCache.saveFree(c) }, "bk-persist").start()
        // Refresh the weather when the cached reading is for another zip.
        val zip = Weather.zip(c)
        // Only a five-character zip triggers a refresh, and only when the cached reading belongs
        // to a different zip.
        if (zip.length == 5 && Weather.cached(c)?.zip != zip) {
            Weather.load(c) { WeatherToggleRemindFns(c, 0, free)(it) }
        }
        // The generation is bumped before the accumulators are cleared. Any fill still running
        // from a previous load then fails the gate in publish.
        val myGen = guideGen.incrementAndGet()
        synchronized(epgLock) { freeEpg = emptyMap(); proEpg = emptyMap() }   // fresh accumulators per load
        Repo.shortCache.clear()  // drop short EPG
        Repo.pending.clear()     // clean slate for the per-channel loader
        Repo.epg = emptyMap()
        Repo.gen.incrementAndGet()
        Repo.creds = ProSources.creds(c)   // hand Pro creds to the channel loader
        runCatching {
            if (Retro.app == null) Retro.app = c.applicationContext
        }.onFailure { Log.w("BooKooYT", "retro: ${it.message}") }
        // Curated web-video channels, refreshed at most every 6 hours.
        runCatching {
            val app = c.applicationContext
            val wNow = System.currentTimeMillis()
            // 6 × 3,600,000 ms = 21,600,000 ms, which is six hours. The timestamp is stored before
            // the refresh is queued, so a failed refresh waits the full interval.
            if (wNow - WebChannels.lastCheck >= 6L * 3_600_000L) {
                WebChannels.lastCheck = wNow
                WebChannels.io.execute { WebChannels.check(app) }
            }
        }.onFailure { Log.w("BooKooYT", "web: ${it.message}") }
        YtChannels.io.execute { YtChannels.refresh(false) }

        // Bring back the user's custom-URL channels and sync their sources.
        UserSources.refresh(c)

        // The backdrop EPG fill runs on its own thread so the guide opens immediately.
        val freeEpgIds = free.channels.mapNotNull { it.epgId?.lowercase()?.trim() }.toHashSet()
        // Set before the fill thread starts, so no reader sees the fill as finished before it has
        // begun.
        Repo.xmltvLoading = true
        Thread({ EpgFill.free(c, free, freeEpgIds, myGen) }, "bk-guide").start()
        // The free guide fill has already started at this point, so leaving early skips only the
        // Pro work.
        if (!proAllowed) return               // not a paid account → no Pro fetch
        if (withPlaylist) {
            // Manual load: wait for the Pro catalogue and surface its errors to the caller.
            val err = proNow(c, free, myGen)
            if (err != null) throw SourceError(err)
        } else {
            // On the background path, the error string proNow returns is discarded.
            Thread({ proNow(c, free, myGen) }, "bk-proLoad").start()
        }
    }

    fun load(c: Context, withPlaylist: Boolean) {
        // Single-flight gate: without it two threads could run doLoad() at once, racing the
        // shared Repo maps. If a load is already running, join it (wait, then reuse its result)
        // instead of starting a second one.
        val gate: CountDownLatch
        val runsHere: Boolean
        synchronized(lock) {
            val r = running
            // A caller that joins gets runsHere = false and never runs doLoad itself.
            if (r != null) { gate = r; runsHere = false }
            else { gate = CountDownLatch(1); running = gate; runsHere = true }
        }
        if (!runsHere) {
            Log.i("BooKooFree", "load already running, waiting for it")
            // The wait is capped at 120 s. After that the joiner carries on and reads whatever
            // lastError holds.
            gate.await(120, TimeUnit.SECONDS)
            lastError?.let { throw SourceError(it) }
            if (withPlaylist) {
                val c2 = c.applicationContext
                // Passing a null lineup makes proNow re-read the current free lineup. The guide
                // generation is taken from the running load.
                val err = proNow(c2, null, guideGen.get())
                if (err != null) throw SourceError(err)
            }       // err is ONLY from proNow
            return
        }
        try {
            val c2 = c.applicationContext
            doLoad(c2, withPlaylist)
            lastError = null
        } catch (t: Throwable) {
            val msg = when (t) {
                is SourceError -> t.message ?: "Could not load"
                is UnknownHostException -> "No network connection"
                is SocketTimeoutException -> "Connection timed out"
                else -> "Could not load: " + (t.message ?: t.javaClass.simpleName)
            }
            lastError = msg
            throw SourceError(msg)
        } finally {
            // running is cleared before the latch is released. Callers arriving after this point
            // start a fresh load instead of joining the finished one.
            synchronized(lock) { running = null }
            gate.countDown()
        }
    }

    // The loading screen's worker (LoadingActivity's ListShareAndLoadJobs kind 14): loads the
    // lineup unless one is loaded (the guide menu's reset empties it), shows progress and errors in the
    // status line, then opens the guide (IdeasPostedJobs kind 3). On an error the screen stays.
    fun loadForGuide(c: Context, a: Activity, status: TextView) {
        if (Repo.channels.isEmpty()) {
            a.runOnUiThread(IdeasRunnable(status, 8, "Loading channels…"))
            try { load(c, false) } catch (e: Throwable) { a.runOnUiThread(IdeasRunnable(status, 8, e.message ?: "Could not load")); return }
        }
        a.runOnUiThread(IdeasRunnable(status, 8, "Opening the guide…"))
        a.runOnUiThread(IdeasPostedJobs(3, a))
    }

    // Rebuilds the free lineup once the weather lookup has placed the ZIP (WeatherToggleRemindFns kind 0).
    fun startGuide(c: Context, p: FreeLineup.Parsed) = IdeasRunnable(c, 7, p).run()

    // Runs the block on the main thread and waits for it; its failure is rethrown here.
    fun onMain(function: () -> Unit) {
        // On the main thread the block runs inline. Posting and then waiting would deadlock there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            function()
            return
        }
        val latch = CountDownLatch(1)
        var result: Result<Unit>? = null
        main.post {
            result = runCatching { function() }
            latch.countDown()
        }
        // On timeout the posted block can still run later. The caller has already failed by then.
        if (!latch.await(30, TimeUnit.SECONDS)) throw SourceError("App is busy, try again")
        // The latch counts down only after result is assigned, so result is non-null here.
        result!!.getOrThrow()
    }

    // Fetches the Pro channels (Xtream + playlist) and merges them in. Returns the joined
    // error messages when nothing could be loaded, else null.
    fun proNow(c: Context, free: FreeLineup.Parsed?, myGen: Int): String? {
        val t0 = SystemClock.elapsedRealtime()
        // Without Pro access, empty channel and warning lists go through the same merge path.
        val plChans: ProLineup = if (!ProSources.allowed(c)) ProLineup(emptyList(), emptyList()) else {
                val xtream = ArrayList<Channel>()
                val warnings = ArrayList<String>()
                ProSources.creds(c)?.let { (svr, user, pass) ->
                    try {
                        for (ch in PghLocals.remap(Net.channels(svr, user, pass))) {
                            // Every Xtream channel's group gets the "Xtream • " prefix, e.g.
                            // "News" becomes "Xtream • News".
                            xtream.add(ch.copy(group = "Xtream \u2022 " + ch.group))
                        }
                    } catch (x: Throwable) { Log.w("BooKooPro", "xtream: $x"); warnings.add("Xtream: " + (x.message ?: x.javaClass.simpleName)) }
                }
                // Pro playlist URL: a "file:" marker for an imported playlist (kept in the
                // app's files dir); otherwise a remote URL to fetch.
                val proUrl = c.getSharedPreferences("bookoo_free", Context.MODE_PRIVATE)
                    .getString("pro_pl_url", "")?.trim().orEmpty()
                if (proUrl.isNotEmpty()) {
                    try {
                        val body = if (proUrl.startsWith("file:"))
                            // Any value starting with "file:" reads the fixed user_playlist.m3u.
                            // The rest of the value is ignored.
                            File(c.filesDir, "user_playlist.m3u").readText()
                        else Net.text(proUrl)
                        xtream.addAll(ProSources.parseM3u(body))
                    } catch (x: Throwable) { Log.w("BooKooPro", "playlist: $x"); warnings.add("Playlist: " + (x.message ?: x.javaClass.simpleName)) }
                }
                // Retired content is removed after both sources are gathered, so it covers Xtream
                // and playlist entries alike.
                xtream.removeAll { ProSources.isRetiredProContent(it) }
            ProLineup(xtream, warnings)
        }

        val lineup = free ?: FreeLineup.current(c)
        onMain {
                // It sets Repo.all to free + Pro and lays the lineup out.
                DiskCache.layoutCatalogue(c, plChans.channels, FreeLineup.forZip(c, lineup))
            }
        Thread({ DiskCache.savePro(c) }, "bk-persist").start()
        val pl = plChans.channels
        val errors = plChans.failures
        val ms = SystemClock.elapsedRealtime() - t0
        Log.i(
            "BooKooPerf",
            "pro channels merged n=${pl.size} errors=${errors} in ${ms} ms",
        )

        // Backdrop EPG for the Pro channels that carry an EPG id.
        val pc = ProSources.creds(c)
        val plIds = pl.mapNotNull { it.epgId?.lowercase()?.trim() }.toHashSet()
        if (pc != null && plIds.isNotEmpty()) { Thread({ EpgFill.pro(pc, plIds, myGen) }, "bk-proGuide").start() }
        // An error is returned only when no channel loaded and at least one source failed. A
        // partial success returns null, and its warnings are only logged.
        return if (pl.isEmpty() && errors.isNotEmpty()) errors.joinToString("; ") else null
    }
}
