/*
 * Fetches search results from the video service page by page on the IO dispatcher and publishes
 * each completed step as one whole SearchState. search() starts over and loadMore() continues, and
 * both go through load(). load() keeps a single job, so a new search cancels a request still in
 * flight. An IOException raises the error flag, which stays up until errorShown() lowers it.
 */
package com.ixremex.app.videodownloader.ui.search

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixremex.app.videodownloader.data.remote.VideoServiceClient
import com.ixremex.app.videodownloader.model.Video
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import javax.inject.Inject

/**
 * The results of [query] so far: [videos] holds every page up to [page], [added] the rows the
 * last page brought (all of them for page 1); [hasMore] tells whether a further page exists.
 */
data class SearchState(
    val query: String,
    val page: Int,
    val videos: List<Video>,
    val added: List<Video>,
    val hasMore: Boolean
)

/**
 * Searches the video service page by page; [error] turns true when a request fails.
 */
@HiltViewModel
class SearchViewModel @Inject constructor(private val client: VideoServiceClient) : ViewModel() {
    /**
     * Held trimmed, and compared by loadMore against the query of the published state.
     */
    var query = ""
        private set
    /**
     * 0 means no page has loaded yet.
     */
    var page = 0
        private set

    private val _results = MutableLiveData<SearchState>()
    val results: LiveData<SearchState> = _results

    private val _error = MutableLiveData(false)
    val error: LiveData<Boolean> = _error

    /**
     * The only running request; loadMore checks it so two pages never load at once.
     */
    private var job: Job? = null

    /** Starts a new search; an empty query clears the results without a request. */
    fun search(text: String) {
        // Cancelling stops a late page of the previous query from overwriting the new results.
        job?.cancel()
        query = text.trim()
        page = 0
        if (query.isEmpty()) {
            _results.value = SearchState(query, 0, emptyList(), emptyList(), false)
            return
        }
        load(query, 1, emptyList())
    }

    /** Loads the next page; false when there is none to load or one is loading. */
    fun loadMore(): Boolean {
        val state = _results.value
        // After search("b") starts, results still hold the state for "a" until b's first page
        // arrives. The query check stops that old state from loading page 2 of "a".
        if (state == null || !state.hasMore || state.query != query || job?.isActive == true) return false
        load(query, state.page + 1, state.videos)
        return true
    }

    fun errorShown() {
        _error.value = false
    }

    private fun load(text: String, nextPage: Int, before: List<Video>) {
        job = viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) { client.search(text, nextPage) }
                page = nextPage
                // With 20 videos before and 20 on page 2, the state has page 2, 40 videos and 20
                // added.
                _results.value = SearchState(text, nextPage, before + result.videos, result.videos, result.hasMore)
            } catch (e: IOException) {
                // A cancelled job throws CancellationException, which is not an IOException, so it
                // publishes nothing. A failed later page keeps the pages already shown, while a
                // failed first page clears them with page 0.
                if (nextPage == 1) _results.value = SearchState(text, 0, emptyList(), emptyList(), false)
                _error.value = true
            }
        }
    }
}
