/*
 * Sends one blocking HttpURLConnection request per call and checks for a 2xx status. The JSON body
 * is mapped through Gson into private response classes, which are then turned into app models.
 * Every failure surfaces as IOException, whether it is a bad status, an empty body or malformed
 * JSON. Response fields are nullable because Gson leaves missing keys null.
 */
package com.ixremex.app.videodownloader.data.remote

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.ixremex.app.videodownloader.model.Link
import com.ixremex.app.videodownloader.model.LinkDetail
import com.ixremex.app.videodownloader.model.Video
import com.ixremex.downloader.app.videodownloader.R
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import javax.inject.Inject
import javax.inject.Singleton

/**
 * One page of search results; [hasMore] tells whether a further page exists.
 */
data class SearchResult(val videos: List<Video>, val hasMore: Boolean)

/**
 * The app's client of the video service. Its base URL is the setting R.string.video_service_url,
 * which the system property `video_service_url` overrides. Calls block: run them on Dispatchers.IO.
 */
@Singleton
class VideoServiceClient @Inject constructor(@ApplicationContext private val context: Context) {
    private val gson = Gson()

    /**
     * Recomputed on every access, so a changed system property takes effect on the next call. A
     * trailing slash is added when missing, so paths join as base plus path.
     */
    private val baseUrl: String
        get() {
            val url = System.getProperty(URL_PROPERTY) ?: context.getString(R.string.video_service_url)
            return if (url.endsWith("/")) url else "$url/"
        }

    /** Videos whose titles hold the words of [query], [page] counted from 1. */
    fun search(query: String, page: Int): SearchResult {
        // URLEncoder uses form encoding, so the query "cat videos" with page 2 becomes
        // search?q=cat+videos&page=2.
        val body = get("search?q=" + URLEncoder.encode(query, "UTF-8") + "&page=" + page)
        val response = parse(body, SearchResponse::class.java)
        // Entries that are null or lack an id are dropped, and a missing hasMore counts as false.
        val videos = response.videos.orEmpty().mapNotNull { it.toVideo() }
        return SearchResult(videos, response.hasMore == true)
    }

    /** The streams of [video]; throws IOException when the service fails or has none. */
    fun getLink(video: Video): Link {
        val body = get("streams?id=" + URLEncoder.encode(video.id, "UTF-8"))
        val response = parse(body, StreamsResponse::class.java)
        val link = Link(response.na.toDetails(), response.wa.toDetails(), response.audio)
        // Audio alone is not enough. For example, a reply whose only na entry has a null link and
        // whose wa is missing leaves both lists empty and fails here.
        if (link.na.isEmpty() && link.wa.isEmpty()) throw IOException("no streams for ${video.id}")
        return link
    }

    /** Size in bytes of the file at [url] from a HEAD request, -1 when the service does not say. */
    fun contentLength(url: String): Long {
        // The HEAD request goes straight to url, not under baseUrl.
        val connection = open(url, "HEAD")
        try {
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("HTTP $code for $url")
            return connection.contentLengthLong
        } finally {
            connection.disconnect()
        }
    }

    private fun get(path: String): String {
        val connection = open(baseUrl + path, "GET")
        try {
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("HTTP $code for $path")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // disconnect runs on success and on every throw, so the connection is released either
            // way.
            connection.disconnect()
        }
    }

    private fun open(url: String, method: String) =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
        }

    private fun <T> parse(body: String, type: Class<T>): T = try {
        // fromJson returns null for an empty body, and that null becomes an IOException instead of
        // a null result.
        gson.fromJson(body, type) ?: throw IOException("empty answer")
    } catch (e: JsonParseException) {
        // JsonParseException is unchecked, so it is rewrapped to keep IOException as the only
        // failure type.
        throw IOException("bad answer", e)
    }

    /**
     * Drops null entries and entries lacking quality or link; a null list yields an empty one.
     */
    private fun List<StreamDto?>?.toDetails() = orEmpty().mapNotNull { dto ->
        val quality = dto?.quality
        val link = dto?.link
        if (quality == null || link == null) null else LinkDetail(quality, null, link)
    }

    private class SearchResponse(val videos: List<VideoDto?>?, val hasMore: Boolean?)

    private class VideoDto(
        val id: String?,
        val title: String?,
        val artist: String?,
        val artist_url: String?,
        val thumb: String?,
        val duration: Long?,
        val url: String?
    )

    private fun VideoDto?.toVideo(): Video? {
        val id = this?.id ?: return null
        /**
         * Only id is required: missing text fields become empty strings and a missing duration
         * becomes 0.
         */
        return Video(id, title.orEmpty(), artist.orEmpty(), artist_url.orEmpty(), thumb.orEmpty(), duration ?: 0, url.orEmpty())
    }

    private class StreamsResponse(val na: List<StreamDto?>?, val wa: List<StreamDto?>?, val audio: String?)

    private class StreamDto(val quality: String?, val link: String?)

    companion object {
        const val URL_PROPERTY = "video_service_url"
        private const val TIMEOUT_MS = 15_000
    }
}
