/*
 * STAND-IN (tests and the start only, not shipped): the media servers the app plays from, registered by
 * StandIn's init through StandIn.route. Both serve real H.264 video made for them (stubs/data/streams/):
 * - lineup.example/live/<name>.m3u8 and <name>.ts: the free lineup's channels it carries (LIVE), each an HLS
 *   playlist of one two-second MPEG-TS segment; other names are not found.
 * - archive.org/download/<id>/<file>: the library files it holds (stubs/data/archive.org/items.txt, one
 *   "<id>/<file>" a line), each a two-second MP4; other files are not found.
 * - owncast.example: one Owncast site: its page, and its stream at /hls/stream.m3u8 as the free channels'.
 */
package stubs

import java.io.File
import java.net.URLDecoder

object Streams {
    private val LIVE = setOf("renla-news", "renla-movies", "renla-kids", "renla-local4")
    private val items by lazy { File("stubs/data/archive.org/items.txt").readLines().filter { it.isNotBlank() }.toSet() }

    private fun media(file: String, type: String) = StandIn.Answer(200, "", type, File("stubs/data/streams/$file").readBytes())
    private fun hls(name: String) = StandIn.Answer(200, "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n" +
        "#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:2.0,\n$name.ts\n#EXT-X-ENDLIST\n", "application/vnd.apple.mpegurl")

    fun routes() {
        StandIn.route("lineup.example/live/") { c ->
            val name = c.path.removePrefix("/live/").substringBeforeLast('.')
            when {
                name !in LIVE -> null
                c.path.endsWith(".m3u8") -> hls(name)
                c.path.endsWith(".ts") -> media("clip.ts", "video/mp2t")
                else -> null
            }
        }
        StandIn.route("owncast.example/") { c ->
            when (c.path) {
                "/" -> StandIn.Answer(200, "<html><title>Harbor Live on Owncast</title></html>", "text/html")
                "/hls/stream.m3u8" -> hls("stream")
                "/hls/stream.ts" -> media("clip.ts", "video/mp2t")
                else -> null
            }
        }
        StandIn.route("archive.org/download/") { c ->
            if (URLDecoder.decode(c.path.removePrefix("/download/"), "UTF-8") in items) media("clip.mp4", "video/mp4") else null
        }
    }
}
