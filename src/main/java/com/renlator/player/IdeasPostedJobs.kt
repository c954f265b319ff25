/*
 * Runs small jobs, on worker threads or posted to the UI, with classId picking the job and arg
 * cast to what that job needs. Case 4 is an accept loop that starts a case 5 thread for each
 * connection; that thread serves the socket and then closes it. Case 0 stores a backup under a
 * random code and hands the outcome to BackupCodeOrSafeTask on the UI thread. Case 3 moves from the
 * loading screen to the guide, and the default case fetches a video description.
 */
package com.renlator.player

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.TextView
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.CountDownLatch
import kotlin.random.asKotlinRandom
import org.json.JSONObject

/** Background and posted jobs shared by several screens; [classId] picks which one runs. */
internal class IdeasPostedJobs(private val classId: Int, private val arg:Any?) : Runnable {
    override fun run() {
 when (classId) {
    // Errors from serve are swallowed, and the socket is closed either way.
    5->{ val sock = arg as Socket; try { LocalServer.serve(sock) } catch (e: Throwable) { }; try { sock.close() } catch (e: Throwable) {}

            }
    // The loop ends only when accept throws, as it does once the server socket is closed.
    4->{ val server = arg as ServerSocket; while (true) { try { val socket = server.accept(); Thread(IdeasPostedJobs(classId=5,arg=socket), "bk-local").start() } catch (e: Throwable) { break } } }
    // countDown runs even if applyLayout throws, so a thread waiting on the latch is always
    // released.
    2->{ val latch = arg as CountDownLatch; try { Repo.applyLayout() } catch (e: Throwable) { }; latch.countDown() }
    1->GuideExtras.setCrawlText(arg as Weather.Snapshot)
    0->{ val a=arg as Activity
   // The code is the only key to the stored backup, so draw it from a secure source
   val rng = SecureRandom().asKotlinRandom()
   // Eight letters drawn from 26 give 26^8, about 2×10^11, possible codes.
   val code = (1..8).map { "ABCDEFGHIJKLMNOPQRSTUVWXYZ".random(rng) }.joinToString("")
   // A failed store is logged and reported as ok=false rather than thrown.
   var ok=true; try { Net.store("bk-$code", JSONObject().put("kind","backup").put("b", FullBackup.code(a,false))) } catch (e: Throwable) { Log.i("BooKooIdeas","backup: $e"); ok=false }
   a.runOnUiThread(BackupCodeOrSafeTask(0, a, code, ok)) }
    9->(arg as OrderActivity).lv.requestFocus()
    // The buffer is cleared whatever it held, and only a positive number reaches onDone; for
    // example, "07" gives 7, while "" or "0" is dropped.
    8->{ val entry=arg as NumberEntry; val number=entry.buf.toIntOrNull(); entry.buf=""; entry.show(""); if (number!=null && number>0) entry.onDone(number) }
    6->(arg as MainActivity).autoStart("resume")
    3->{ val a=arg as LoadingActivity; if (a.isFinishing || a.isDestroyed) return
   val next = Intent(a, GuideActivity::class.java)
   a.intent.extras?.let { next.putExtras(it) }

   val firstStreamId = next.getStringExtra("startupStreamId")
   // The channel named by startupStreamId is preferred, else the first guide row is used; idx is
   // its position in Repo.channels, or -1 if it is absent there.
   val firstChannel = Repo.guideRows.firstOrNull { it.streamId == firstStreamId }
                   ?: Repo.guideRows.firstOrNull()

   firstChannel?.let {
       next.putExtra("startupStreamId", it.streamId)
       next.putExtra("idx", Repo.channels.indexOf(it))
   }

   // CLEAR_TOP with a zero transition and finish() replaces the loading screen with no visible
   // animation.
   next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
   a.startActivity(next)
   a.overridePendingTransition(0,0)
   a.finish() }
    10->(arg as TextView).animate().alpha(0f).setDuration(400).start()
    7->{ val offer=arg as MovieOffer
   if (offer.root.visibility == View.VISIBLE) { Log.i("BooKooMovie","pop-up timeout → keep playing null"); offer.dismiss("timeout") } }
    else->{ val vid = arg as YtVideo
    // Fetch the watch page and pull the description out of it
    val page = YtChannels.http("https://www.youtube.com/watch?v=${vid.id}", 1_500_000, "\"shortDescription\":\"")
    // The pattern captures the JSON string body, allowing escaped quotes inside it;
    // YtChannels.jstr and cleanDesc then process the captured text.
    val raw = if (page != null) Regex("\"shortDescription\":\"((?:[^\"\\\\]|\\\\.)*)\"").find(page)?.groupValues?.get(1) else null
    val note = if (raw != null) YtChannels.cleanDesc(YtChannels.jstr(raw)) else null
    // Only a non-blank description is cached by video id, then saved, with memo cleared and the
    // guide notified.
    if (note != null && !note.isBlank()) {
        YtChannels.descs[vid.id] = note
        YtChannels.save(); YtChannels.memo.clear(); YtChannels.notifyGuide()
    } }
    }
    }
}
