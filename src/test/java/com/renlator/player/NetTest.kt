/*
 * Unit checks of Net helpers under Robolectric: the age-based file cache against a local
 * HttpServer, the order of stream URLs tried for a channel, the now/next pick from a programme
 * list, and extraction of a YouTube video id. The cache test runs its calls in sequence on one
 * file, so each step depends on what the step before left in it.
 */
package com.renlator.player

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NetTest {
    @Test
    fun cachedDownloadsOnlyWhenOlderThanTheAgeAndKeepsAnOldCopyWhenTheServerFails() {
        // Counts requests to /guide.xml; the body is v plus the count, so the file's text shows
        // which fetch wrote it.
        val hits = AtomicInteger()
        val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        srv.createContext("/guide.xml") { ex -> hits.incrementAndGet(); val b = "v${hits.get()}".toByteArray(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
        // Answers 500 with no body (length -1).
        srv.createContext("/down") { ex -> ex.sendResponseHeaders(500, -1); ex.close() }
        srv.start()
        try {
            val c = RuntimeEnvironment.getApplication()
            val base = "http://127.0.0.1:${srv.address.port}"
            val file = File(c.cacheDir, "guide.xml")
            // A one-slot flag that Net.cached fills with whether this call went to the network.
            val net = BooleanArray(1)

            assertTrue(Net.cached(c, "$base/guide.xml", file, 60_000, net))
            assertTrue(net[0]); assertEquals("v1", file.readText())
            // Younger than the age: served from the file, no request.
            assertTrue(Net.cached(c, "$base/guide.xml", file, 60_000, net))
            assertFalse(net[0]); assertEquals(1, hits.get())
            // Older than the age: fetched again.
            file.setLastModified(System.currentTimeMillis() - 61_000)
            assertTrue(Net.cached(c, "$base/guide.xml", file, 60_000, net))
            assertTrue(net[0]); assertEquals("v2", file.readText())

            // A server error keeps the old copy usable, and without one there is nothing to read.
            file.setLastModified(System.currentTimeMillis() - 61_000)
            // The stale file survives the 500: the call returns true, the network flag stays false
            // and the content is still v2.
            assertTrue(Net.cached(c, "$base/down", file, 60_000, net))
            assertFalse(net[0]); assertEquals("v2", file.readText())
            // With no earlier copy and a failing server the call returns false; the flag array may
            // be null.
            assertFalse(Net.cached(c, "$base/down", File(c.cacheDir, "none.xml"), 60_000, null))
        } finally { srv.stop(0) }
    }

    @Test
    fun variantsTryTheOtherXtreamFormatThenTheDirectSource() {
        val xt = Channel("News", "http://tv.test:8080/live/u/p/42.ts", null, "News", null, "42", "https://cdn.test/news.m3u8")
        assertEquals(listOf("http://tv.test:8080/live/u/p/42.ts", "http://tv.test:8080/live/u/p/42.m3u8", "https://cdn.test/news.m3u8"), Net.variants(xt))
        // With the .m3u8 form first and direct equal to the .ts form, the list holds two entries,
        // not three.
        val hls = xt.copy(url = "http://tv.test:8080/live/u/p/42.m3u8", direct = "http://tv.test:8080/live/u/p/42.ts")
        assertEquals(listOf("http://tv.test:8080/live/u/p/42.m3u8", "http://tv.test:8080/live/u/p/42.ts"), Net.variants(hls))
        // With no Xtream path and no direct source, the list holds only the URL itself.
        assertEquals(listOf("https://a.test/x.mp4"), Net.variants(Channel("X", "https://a.test/x.mp4", null, "G", null, null)))
    }

    @Test
    fun nowNextAtTheEdgesOfAProgramme() {
        val a = Programme(0, 1000, "A", null); val b = Programme(1000, 2000, "B", null); val c = Programme(3000, 4000, "C", null)
        // The list is out of order and has a gap from 2000 to 3000. Ends are exclusive, so at 1000
        // B is on now, not A.
        val list = listOf(c, a, b)
        fun at(t: Long) = Net.nowNext(list, t).let { arrayOf(it.first?.title, it.second?.title) }
        assertArrayEquals(arrayOf("A", "B"), at(999))
        assertArrayEquals(arrayOf("B", "C"), at(1000))
        assertArrayEquals(arrayOf(null, "C"), at(2000))
        assertArrayEquals(arrayOf(null, null), at(4000))
    }

    @Test
    fun youtubeIdFromTheLinkForms() {
        for (u in listOf("https://www.youtube.com/watch?v=dQw4w9WgXcQ", "https://youtu.be/dQw4w9WgXcQ?t=3",
                "https://www.youtube.com/embed/dQw4w9WgXcQ", "https://m.youtube.com/watch?feature=share&v=dQw4w9WgXcQ",
                "https://www.youtube.com/shorts/dQw4w9WgXcQ")) assertEquals(u, "dQw4w9WgXcQ", Net.youtubeId(u))
        assertNull(Net.youtubeId("https://video.test/trailer.m4v?dev=dQw4w9WgXcQ"))
        // An id of the wrong length on a watch link also gives null.
        assertNull(Net.youtubeId("https://www.youtube.com/watch?v=short"))
        assertNull(Net.youtubeId(null))
    }
}
