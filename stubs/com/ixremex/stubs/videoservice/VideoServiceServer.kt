/*
 * A stand-in for the outside video service the app talks to, which cannot be had here. It is a
 * small HTTP server (JDK only) over the media files shipped in stubs/media and the titles of
 * Catalogue.kt:
 *   GET /search?q=&page=   {"videos":[{id,title,artist,artist_url,thumb,duration,url}],"hasMore":bool}
 *                          (every query word in the title, case-insensitive; 10 per page, page from 1)
 *   GET /streams?id=       {"na":[{quality,link}],"wa":[{quality,link}],"audio":url} (404 unknown id)
 *   GET/HEAD /media/<file> Content-Length, Accept-Ranges; Range "bytes=a-b" gives 206 + Content-Range
 *   GET /thumb/<id>        the shipped thumbnail
 * Links are absolute URLs built from the request's Host header.
 * Start: `java ... com.ixremex.stubs.videoservice.VideoServiceServerKt [port] [mediaDir]`
 * (port 8765 by default), or in-process `VideoServiceServer(port, mediaDir).start()` / `stop()`.
 */
package com.ixremex.stubs.videoservice

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The video-service replacement on the loopback interface. [port] 0 takes a free port; read the
 * bound one from [port] after [start].
 */
class VideoServiceServer(port: Int = DEFAULT_PORT, val mediaDir: File = findMediaDir()) {
    private val requestedPort = port
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** The bound port once started, else the requested one. */
    val port: Int get() = server?.address?.port ?: requestedPort

    /** Base URL for the app's `video_service_url` setting. */
    val baseUrl: String get() = "http://localhost:$port/"

    @Synchronized
    fun start(): VideoServiceServer {
        if (server != null) return this
        require(File(mediaDir, Catalogue.AUDIO_FILE).isFile) { "no media in $mediaDir" }
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "video-service").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0)
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                runCatching { send(exchange, 500, "text/plain", e.toString().toByteArray()) }
            } finally {
                exchange.close()
            }
        }
        http.executor = pool
        http.start()
        server = http
        executor = pool
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath
        if (method != "GET" && method != "HEAD") {
            exchange.responseHeaders.set("Allow", "GET, HEAD")
            send(exchange, 405, "text/plain", "method not allowed".toByteArray())
            return
        }
        val params = queryParams(exchange.requestURI.rawQuery)
        val base = "http://" + (exchange.requestHeaders.getFirst("Host") ?: "localhost:$port")
        when {
            path == "/search" -> sendJson(exchange, 200, searchJson(params["q"].orEmpty(), params["page"], base))
            path == "/streams" -> {
                val entry = Catalogue.find(params["id"].orEmpty())
                if (entry == null) sendJson(exchange, 404, "{\"error\":\"unknown id\"}")
                else sendJson(exchange, 200, streamsJson(entry, base))
            }
            path.startsWith("/media/") -> sendFile(exchange, mediaFile(path.removePrefix("/media/")))
            path.startsWith("/thumb/") ->
                sendFile(exchange, if (Catalogue.find(decode(path.removePrefix("/thumb/"))) != null) File(mediaDir, Catalogue.THUMB_FILE) else null)
            else -> send(exchange, 404, "text/plain", "not found".toByteArray())
        }
    }

    private fun searchJson(query: String, pageParam: String?, base: String): String {
        val page = (pageParam?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val found = Catalogue.search(query)
        val from = ((page - 1) * PAGE_SIZE).coerceAtMost(found.size)
        val to = (from + PAGE_SIZE).coerceAtMost(found.size)
        val videos = found.subList(from, to).joinToString(",") { e ->
            obj(
                "id" to str(e.id),
                "title" to str(e.title),
                "artist" to str(e.artist),
                "artist_url" to str("$base/artist/" + encode(e.artist)),
                "thumb" to str("$base/thumb/${e.id}"),
                "duration" to Catalogue.DURATION_MS.toString(),
                "url" to str("$base/watch?v=${e.id}")
            )
        }
        return obj("videos" to "[$videos]", "hasMore" to (to < found.size).toString())
    }

    private fun streamsJson(entry: CatalogueEntry, base: String): String {
        fun detail(quality: String, file: String) = obj("quality" to str(quality), "link" to str("$base/media/$file"))
        val na = entry.qualities.joinToString(",") { detail(it, Catalogue.videoFile(it)) }
        val wa = entry.qualities.mapNotNull { q -> Catalogue.withAudioFile(q)?.let { detail(q, it) } }.joinToString(",")
        val audio = if (entry.qualities.isEmpty()) "null" else str("$base/media/${Catalogue.AUDIO_FILE}")
        return obj("na" to "[$na]", "wa" to "[$wa]", "audio" to audio)
    }

    /** A shipped file by name, null for names outside the media folder or missing. */
    private fun mediaFile(rawName: String): File? {
        val name = decode(rawName)
        if (name.isEmpty() || name.contains('/') || name.contains('\\') || name.startsWith(".")) return null
        return File(mediaDir, name).takeIf { it.isFile }
    }

    private fun sendFile(exchange: HttpExchange, file: File?) {
        if (file == null) {
            send(exchange, 404, "text/plain", "not found".toByteArray())
            return
        }
        val length = file.length()
        val headers = exchange.responseHeaders
        headers.set("Content-Type", contentType(file.name))
        headers.set("Accept-Ranges", "bytes")
        var start = 0L
        var end = length - 1
        var status = 200
        val range = exchange.requestHeaders.getFirst("Range")
        if (range != null) {
            val match = Regex("bytes=(\\d*)-(\\d*)").matchEntire(range.trim())
            if (match != null) {
                val (a, b) = match.destructured
                when {
                    a.isEmpty() && b.isNotEmpty() -> start = (length - b.toLong()).coerceAtLeast(0)
                    a.isNotEmpty() -> {
                        start = a.toLong()
                        if (b.isNotEmpty()) end = minOf(b.toLong(), length - 1)
                    }
                }
                if (a.isEmpty() && b.isEmpty() || start >= length || start > end) {
                    headers.set("Content-Range", "bytes */$length")
                    send(exchange, 416, "text/plain", ByteArray(0))
                    return
                }
                status = 206
                headers.set("Content-Range", "bytes $start-$end/$length")
            }
        }
        val count = end - start + 1
        headers.set("Content-Length", count.toString())
        if (exchange.requestMethod == "HEAD") {
            exchange.sendResponseHeaders(status, -1)
            return
        }
        exchange.sendResponseHeaders(status, count)
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(start)
            val buffer = ByteArray(8192)
            var left = count
            exchange.responseBody.use { out ->
                while (left > 0) {
                    val n = raf.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                    if (n < 0) break
                    out.write(buffer, 0, n)
                    left -= n
                }
            }
        }
    }

    private fun sendJson(exchange: HttpExchange, status: Int, json: String) =
        send(exchange, status, "application/json; charset=utf-8", json.toByteArray())

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        if (exchange.requestMethod == "HEAD" || body.isEmpty()) {
            exchange.responseHeaders.set("Content-Length", body.size.toString())
            exchange.sendResponseHeaders(status, -1)
            return
        }
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    companion object {
        const val DEFAULT_PORT = 8765
        const val PAGE_SIZE = 10

        /** System property naming the media folder; otherwise stubs/media is looked up from the working dir upwards. */
        const val MEDIA_DIR_PROPERTY = "video_service_media"

        fun findMediaDir(): File {
            System.getProperty(MEDIA_DIR_PROPERTY)?.let { return File(it) }
            var dir: File? = File(System.getProperty("user.dir")).absoluteFile
            while (dir != null) {
                for (candidate in listOf(File(dir, "stubs/media"), File(dir, "main/stubs/media"))) {
                    if (File(candidate, Catalogue.AUDIO_FILE).isFile) return candidate
                }
                dir = dir.parentFile
            }
            throw IllegalStateException("stubs/media not found from ${System.getProperty("user.dir")}; set -D$MEDIA_DIR_PROPERTY")
        }

        private fun contentType(name: String) = when (name.substringAfterLast('.').lowercase()) {
            "mp4" -> "video/mp4"
            "m4a" -> "audio/mp4"
            "jpg", "jpeg" -> "image/jpeg"
            else -> "application/octet-stream"
        }

        private fun queryParams(raw: String?): Map<String, String> =
            raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
                decode(pair.substringBefore('=')) to decode(pair.substringAfter('=', ""))
            }

        private fun decode(s: String): String = URLDecoder.decode(s, "UTF-8")

        private fun encode(s: String): String = URLEncoder.encode(s, "UTF-8")

        private fun obj(vararg fields: Pair<String, String>) =
            fields.joinToString(",", "{", "}") { (k, v) -> str(k) + ":" + v }

        private fun str(s: String): String {
            val out = StringBuilder("\"")
            for (c in s) {
                when {
                    c == '"' -> out.append("\\\"")
                    c == '\\' -> out.append("\\\\")
                    c < ' ' -> out.append(String.format("\\u%04x", c.code))
                    else -> out.append(c)
                }
            }
            return out.append('"').toString()
        }
    }
}

/** Starts the replacement: args [port] [mediaDir]; runs until the process is stopped. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: VideoServiceServer.DEFAULT_PORT
    val mediaDir = args.getOrNull(1)?.let { File(it) } ?: VideoServiceServer.findMediaDir()
    val server = VideoServiceServer(port, mediaDir).start()
    println("Video service replacement on ${server.baseUrl} serving ${mediaDir.absolutePath}")
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    Thread.currentThread().join()
}
