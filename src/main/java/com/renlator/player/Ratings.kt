/*
 * Shared plumbing for the rating lookups: a single worker thread, a main-thread handler, the
 * sequence counter that lookups and deliveries compare against, a result cache, and GET/POST
 * helpers that turn any failure into null.
 */
package com.renlator.player

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Shared HTTP helpers, a single background executor and a "latest request wins"
 * sequence number for the rating lookups.
 */
object Ratings {
    /**
     * With one thread, tasks submitted here run one at a time, in the order they were submitted.
     */
    val io: ExecutorService = Executors.newSingleThreadExecutor(SafetyThreadFactory("ratings", AtomicInteger(), true))
    val main = Handler(Looper.getMainLooper())
    val seq = AtomicLong(0)
    val cache = ConcurrentHashMap<String, String>()

    /**
     * Any exception, a connect or read timeout after 8 seconds, or a non-2xx status yields null,
     * so callers only need a null check.
     */
    fun get(url: String): String? = runCatching {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 8000; c.readTimeout = 8000
        c.setRequestProperty("User-Agent", "VLC/3.0.18 LibVLC/3.0.18")
        if (c.responseCode !in 200..299) return@runCatching null
        c.inputStream.bufferedReader().use { it.readText() }
    }.getOrNull()

    fun post(body: String): String? = runCatching {
        // Always posts to the JustWatch GraphQL endpoint. The body is sent as UTF-8 JSON, and the
        // same null rules as get apply.
        val c = URL("https://apis.justwatch.com/graphql").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.connectTimeout = 8000; c.readTimeout = 8000
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("User-Agent", "VLC/3.0.18 LibVLC/3.0.18")
        c.outputStream.use { it.write(body.toByteArray()) }
        if (c.responseCode !in 200..299) return@runCatching null
        c.inputStream.bufferedReader().use { it.readText() }
    }.getOrNull()
}
