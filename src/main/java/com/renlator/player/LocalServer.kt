package com.renlator.player

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import jcifs.smb.SmbFile
import jcifs.smb.SmbRandomAccessFile
import org.json.JSONObject

/**
 * Минимальный HTTP-сервер на 127.0.0.1: раздаёт player'у локальные файлы телефона (content://)
 * и SMB-файлы (с поддержкой Range для seek), а для Tablo/NPVR каналов отвечает редиректом 302.
 */
object LocalServer {
    /**
     * A new token is made for each process, as a 32-character hex string with the dashes removed.
     * Paths that do not start with "/f/<token>/" never match the index regex, so URLs built in an
     * earlier process get a 404.
     */
    private val token = UUID.randomUUID().toString().replace("-", "")
    @Volatile private var server: ServerSocket? = null
    @SuppressLint("StaticFieldLeak")
    @Volatile private var app: Context? = null

    /**
     * Uses double-checked locking on the volatile field so that only one ServerSocket is created.
     * Port 0 lets the system pick a free port, and the backlog is 16. Each call refreshes the
     * stored application context.
     */
    fun base(c: Context): String {
        app = c.applicationContext
        var s = server
        if (s == null) {
            synchronized(this) {
                s = server
                if (s == null) {
                    val created = ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"))
                    server = created
                    s = created
                    Thread({
                        while (true) {
                            // accept() throws once the socket is closed, and that ends the daemon
                            // accept loop. Each client gets its own thread, and its socket is
                            // closed in the finally block even if serve fails.
                            val sock = try { created.accept() } catch (_: Throwable) { break }
                            Thread {
                                try { serve(sock) } catch (_: Throwable) {
                                } finally { try { sock.close() } catch (_: Throwable) {} }
                            }.start()
                        }
                    }, "bk-local-accept").apply { isDaemon = true }.start()
                }
            }
        }
        // s is non-null here because it was either read as non-null or assigned inside the
        // synchronized block.
        return "http://127.0.0.1:${s!!.getLocalPort()}/f/$token"
    }

    internal fun serve(sock: Socket) {
        // The 30-second timeout stops a silent client from blocking its thread forever in readLine
        // or write.
        sock.soTimeout = 30000
        val ins = sock.getInputStream()
        // ISO-8859-1 maps each header byte to exactly one char. Only the Range header is kept, and
        // the header loop stops at the blank line.
        val br = BufferedReader(InputStreamReader(ins, Charsets.ISO_8859_1), 8192)
        val out = sock.getOutputStream()
        val req = br.readLine() ?: return
        var rangeHdr: String? = null
        while (true) {
            val line = br.readLine() ?: break
            if (line.isEmpty()) break
            if (line.startsWith("Range:", true)) rangeHdr = line.substringAfter(':').trim()
        }
        val path = req.split(' ').getOrNull(1) ?: return
        val idx = Regex("^/f/$token/([stn]?)(\\d+)").find(path)?.groupValues?.get(2)?.toIntOrNull()
        val httpKind = Regex("^/f/$token/([stn]?)(\\d+)").find(path)?.groupValues?.get(1).orEmpty()
        val smb = httpKind == "s"   // /f/<token>/s<idx> — SMB-источник (jcifs)
        val tablo = httpKind == "t"   // /f/<token>/t<idx> — Tablo live (302 на playlist_url)
        val npvr = httpKind == "n"   // /f/<token>/n<idx> — NPVR канал (302 на /live NPVR)
        val app = app ?: run { out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray()); return }
        if (idx == null) { out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray()); return }
        if (tablo || npvr) {
            var m3u8: String? = null
            // Any network or JSON failure is swallowed here, which leaves m3u8 null, so the reply
            // becomes 404.
            runCatching {
                if (tablo) {
                    // The Tablo address comes from preferences, and the second value of the cached
                    // channel pair is a path. The code POSTs to port 8885 at that path plus
                    // "/watch" and uses playlist_url from the body.
                    val tabIp = app.getSharedPreferences("bookoo_free", 0).getString("us_tablo", "") ?: ""
                    val chWatch = UserSources.pairs(app, "us_tablo_cache").getOrNull(idx)?.second
                    val r = if (tabIp.isNotEmpty() && chWatch != null)
                        UserSources.req("POST", "http://$tabIp:8885$chWatch/watch", mapOf("Content-Type" to "application/json"), "{}", 10000) else null
                    if (r != null && r.ok) m3u8 = JSONObject(r.cache).optString("playlist_url").takeIf { it.isNotBlank() }
                } else {
                    val chId = UserSources.pairs(app, "us_npvr_cache").getOrNull(idx)?.second
                    // npvrSid is only queried when the channel id exists. Its first value is used
                    // as the host and its second as the sid.
                    val np = chId?.let { UserSources.npvrSid(app) }
                    m3u8 = if (chId != null && np != null)
                        "http://${np.first}/live?channeloid=$chId&client=mediaplayer&sid=${np.second}" else null
                }
            }
            val bytes = ((if (m3u8 != null) "HTTP/1.1 302 Found\r\nLocation: $m3u8\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                          else "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")).toByteArray()
            out.write(bytes); return
        }
        // For "bytes=100-", start is 100 and endReq is Long.MAX_VALUE. With no Range header, start
        // is 0 and the whole file is sent.
        val start = run {
            if (rangeHdr == null) return@run 0L
            val m = Regex("bytes=(\\d*)-(\\d*)").find(rangeHdr); m?.groupValues?.get(1)?.toLongOrNull() ?: 0L
        }
        val endReq = run {
            if (rangeHdr == null) return@run Long.MAX_VALUE
            val m = Regex("bytes=(\\d*)-(\\d*)").find(rangeHdr)
            m?.groupValues?.get(2)?.toLongOrNull() ?: Long.MAX_VALUE
        }
        val buf = ByteArray(65536)
        // With total 1000 and "bytes=100-", endB is min(MAX, 999) = 999 and len is 900, so the
        // reply is a 206 with "bytes 100-999/1000". With total 0 or less, no length header is
        // sent, and the closed connection marks the end of the body.
        fun head(out: OutputStream, total: Long, ctype: String): Long {
            // возвращает число байт тела (-1 если неизвестно)
            val endB = if (total > 0) minOf(endReq, total - 1) else endReq
            val len = if (total > 0) endB - start + 1 else -1L
            val sb = StringBuilder(if (rangeHdr != null && total > 0) "HTTP/1.1 206 Partial Content\r\n" else "HTTP/1.1 200 OK\r\n")
            sb.append("Content-Type: $ctype\r\nAccept-Ranges: bytes\r\nAccess-Control-Allow-Origin: *\r\nConnection: close\r\n")
            if (total > 0) { sb.append("Content-Length: $len\r\n"); if (rangeHdr != null) sb.append("Content-Range: bytes $start-$endB/$total\r\n") }
            sb.append("\r\n"); out.write(sb.toString().toByteArray())
            return len
        }
        if (smb) {
            // SMB-источник по индексу
            val s = UserSources.smbFiles(app).getOrNull(idx)?.second ?: run {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray()); return }
            val file = SmbFile(s, UserSources.smbCtx(app))
            // The content type is chosen from the file extension and falls back to video/mp4.
            val ctype = when {
                file.name.lowercase().endsWith(".mkv") -> "video/x-matroska"
                file.name.lowercase().endsWith(".webm") -> "video/webm"
                file.name.lowercase().endsWith(".mov") -> "video/quicktime"
                file.name.lowercase().endsWith(".avi") -> "video/x-msvideo"
                else -> "video/mp4"
            }
            val raf = SmbRandomAccessFile(file, "r")
            try {
                val bodyLen = head(out, file.length(), ctype)
                // Seeking to start lines the SMB reader up with the range that head() announced.
                raf.seek(start)
                // When the length is unknown, the loop copies until read returns -1.
                var left = if (bodyLen >= 0) bodyLen else Long.MAX_VALUE
                while (left > 0) {
                    val n = raf.read(buf, 0, (minOf(buf.size.toLong(), left)).toInt()); if (n < 0) break
                    out.write(buf, 0, n); left -= n
                }
                out.flush()
            } finally {
                try { raf.close() } catch (_: Throwable) {}
            }
            return
        }
        val uriStr = UserSources.locals(app).getOrNull(idx)?.second ?: run {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray()); return }
        val uri = Uri.parse(uriStr)
        // A null descriptor returns with no response, and the caller then closes the socket.
        val afd = app.contentResolver.openAssetFileDescriptor(uri, "r") ?: return
        afd.use {
            val input = it.createInputStream()
            // пропускаем до start
            // With an unknown length the answer is a 200 of the whole file, so nothing is skipped.
            var skipped = 0L; while (it.length > 0 && skipped < start) { val s = input.skip(start - skipped); if (s <= 0) break; skipped += s }
            // A length of 0 or less means the size is unknown, so head() sends a 200 without
            // Content-Length.
            val total = it.length
            val ctype = app.contentResolver.getType(uri) ?: "video/mp4"
            val bodyLen = head(out, total, ctype)
            // Reads never ask for more than bodyLen bytes, so a range ending before EOF stops
            // exactly at endB.
            var left = if (bodyLen >= 0) bodyLen else Long.MAX_VALUE
            while (left > 0) {
                val n = input.read(buf, 0, (minOf(buf.size.toLong(), left)).toInt()); if (n < 0) break
                out.write(buf, 0, n); left -= n
            }
            out.flush()
        }
    }
}
