/*
 * Wraps one ExoPlayer so that controls see a queue of PlayerItem. load publishes the item, then
 * either plays an offline url at once or fetches the online streams on a main-thread coroutine and
 * sets a source when they arrive. STATE_ENDED, seekToNext, hasNextMediaItem and isCommandAvailable
 * all use the same nextItem. media, queue and quality are state shared with the queue screen and
 * the LiveData, and loadJob lets only the latest load set a source.
 */
@file:Suppress("DEPRECATION")

package com.ixremex.app.videodownloader.player

import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.blankj.utilcode.util.ToastUtils
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ForwardingPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.ixremex.app.videodownloader.data.remote.VideoServiceClient
import com.ixremex.app.videodownloader.model.Link
import com.ixremex.app.videodownloader.model.PlayerItem
import com.ixremex.downloader.app.videodownloader.R
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The app's one player: a [Player] over an ExoPlayer that plays [media] out of [queue]. Online items
 * get their streams from the video service (a video-only stream merged with the audio, or a stream
 * with audio); offline items play their url. Used on the main thread only.
 */
@Singleton
class TubePlayer @Inject constructor(
    @ApplicationContext context: Context,
    private val client: VideoServiceClient
) : ForwardingPlayer(ExoPlayer.Builder(context).setLooper(Looper.getMainLooper()).build()) {
    /**
     * The wrapped player is the ExoPlayer built in the constructor, so this cast always succeeds.
     */
    private val exoPlayer = wrappedPlayer as ExoPlayer
    /**
     * DefaultDataSource reads http(s), content and file uris alike, so online and offline items
     * share this factory.
     */
    private val sourceFactory = ProgressiveMediaSource.Factory(DefaultDataSource.Factory(context))
    private val scope = MainScope()
    /**
     * The stream fetch in flight; each load and stop cancels it so that a late reply cannot
     * replace a newer item.
     */
    private var loadJob: Job? = null

    /**
     * Set by load before the streams arrive; nextItem finds it in queue by id.
     */
    var media: PlayerItem = PlayerItem.EMPTY
    var queue = ArrayList<PlayerItem>()
        private set
    var quality = ""
        private set

    val _currentMedia = MutableLiveData<PlayerItem>()
    val currentMedia: LiveData<PlayerItem> get() = _currentMedia
    val _currentQueue = MutableLiveData<ArrayList<PlayerItem>>()
    val _currentQuality = MutableLiveData<String>()
    val _isPlaying = MutableLiveData(false)

    /** True while [startPlay] restarts the current item at the position it had. */
    var isPositionResume = false
        private set

    /** A portrait video; false while its size is unknown. */
    val isShortVideo: Boolean get() = videoSize.height > videoSize.width

    init {
        exoPlayer.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                _isPlaying.value = isPlaying
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) playNext()
            }

            override fun onPlayerError(error: PlaybackException) {
                ToastUtils.showShort(R.string.common_error_message)
            }
        })
    }

    /** Plays [item] with [list] as the new queue. */
    fun play(item: PlayerItem, list: List<PlayerItem>) {
        setQueue(list)
        isPositionResume = false
        load(item, 0)
    }

    /** Replaces the queue and restarts [item] at its quality, at the current position if [keepPosition]. */
    fun startPlay(item: PlayerItem, queue: List<PlayerItem>, keepPosition: Boolean) {
        setQueue(queue)
        // An item with an empty id, such as EMPTY, only updates the queue and loads nothing.
        if (item.id.isEmpty()) return
        isPositionResume = keepPosition
        // currentPosition is read as an argument, before load stops the player, so an online
        // reload resumes where the old stream was.
        load(item, if (keepPosition) currentPosition else 0)
    }

    override fun stop() {
        // Cancelling first keeps a pending fetch from setting a source after the stop.
        loadJob?.cancel()
        super.stop()
    }

    override fun seekToNext() {
        if (!playNext()) super.seekToNext()
    }

    override fun hasNextMediaItem() = nextItem() != null || super.hasNextMediaItem()

    override fun isCommandAvailable(command: Int) =
        (command == Player.COMMAND_SEEK_TO_NEXT && nextItem() != null) || super.isCommandAvailable(command)

    private fun setQueue(list: List<PlayerItem>) {
        queue = ArrayList(list)
        _currentQueue.value = ArrayList(list)
    }

    /**
     * indexOfFirst gives -1 when media is not in the queue, so the first item is next. Example: in
     * queue [a, b, c], media b gives c; media c gives index 3, so null; media x gives index 0, so
     * a.
     */
    private fun nextItem(): PlayerItem? =
        queue.getOrNull(queue.indexOfFirst { it.id == media.id } + 1)

    private fun playNext(): Boolean {
        val next = nextItem() ?: return false
        isPositionResume = false
        load(next, 0)
        return true
    }

    private fun load(item: PlayerItem, positionMs: Long) {
        loadJob?.cancel()
        media = item
        quality = item.quality
        _currentMedia.value = item
        _currentQuality.value = quality
        // Offline items have no streams to fetch, so their url plays directly and synchronously.
        if (item.type != PlayerItem.TYPE_ONLINE) {
            setSource(progressive(item.videoAndLink.video.url), positionMs)
            return
        }
        // Stops the old video so it does not keep playing while the streams load.
        exoPlayer.stop()
        loadJob = scope.launch {
            try {
                val link = withContext(Dispatchers.IO) { client.getLink(item.videoAndLink.video) }
                setSource(streamOf(link, item.quality), positionMs)
            } catch (e: IOException) {
                isPositionResume = false
                ToastUtils.showShort(R.string.common_error_message)
            }
        }
    }

    /** The stream at [wanted] quality, else the first video-only one (with the audio), else the first with audio. */
    private fun streamOf(link: Link, wanted: String): MediaSource {
        val audio = link.audio
        // Without an audio url, video-only streams are dropped because they would play silent.
        val na = if (audio == null) emptyList() else link.getNALinkDetail()
        val wa = link.getWALinkDetail()
        // Order: wanted quality among video-only streams, then among streams with audio, then the
        // first video-only stream, then the first with audio. Example: wanted 720p, na [1080p,
        // 720p], wa [360p] and audio present give na 720p merged with the audio; with no audio, na
        // is empty and 360p plays.
        val detail = na.firstOrNull { it.quality == wanted } ?: wa.firstOrNull { it.quality == wanted }
            ?: na.firstOrNull() ?: wa.firstOrNull() ?: throw IOException("No streams")
        // Publishes the quality actually chosen, which differs from wanted after a fallback.
        quality = detail.quality
        _currentQuality.value = quality
        return if (audio != null && detail in na) {
            MergingMediaSource(progressive(detail.link), progressive(audio))
        } else {
            progressive(detail.link)
        }
    }

    private fun progressive(url: String) = sourceFactory.createMediaSource(MediaItem.fromUri(Uri.parse(url)))

    private fun setSource(source: MediaSource, positionMs: Long) {
        exoPlayer.setMediaSource(source, positionMs)
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
        isPositionResume = false
    }
}
