/*
 * Exposes the download rows from the DAO's stream as LiveData, and lets the screen delete a row or
 * put an ad on top.
 */
package com.ixremex.app.videodownloader.ui.download

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixremex.app.videodownloader.data.db.DownloadDao
import com.ixremex.app.videodownloader.download.DownloadRepository
import com.ixremex.app.videodownloader.model.Download
import com.ixremex.app.videodownloader.model.InHouseAdItem
import com.ixremex.app.videodownloader.model.ListItem
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import javax.inject.Inject

/**
 * The downloads list, newest first, as it changes in the database.
 */
@HiltViewModel
class DownloadViewModel @Inject constructor(
    private val downloadDao: DownloadDao,
    private val downloadRepository: DownloadRepository
) : ViewModel() {

    private val _uiState = MutableLiveData<DownloadState>()
    val uiState: LiveData<DownloadState> = _uiState

    private var job: Job? = null

    /**
     * Publishes [ContentState] or [EmptyState] on every change; also keeps system downloads tracked.
     */
    fun getDownloads() {
        downloadRepository.trackSystemDownloads()
        // Cancels any earlier collector, so calling this again never leaves two of them writing
        // the state.
        job?.cancel()
        job = viewModelScope.launch {
            // Runs on viewModelScope's main thread, so the state is set with value; an empty list
            // becomes EmptyState.
            downloadDao.getAll().collect { list ->
                _uiState.value = if (list.isEmpty()) EmptyState else ContentState(list)
            }
        }
    }

    fun deleteDownload(download: Download) {
        viewModelScope.launch { downloadDao.delete(download) }
    }

    fun appendInHouseAd(data: List<ListItem>, item: InHouseAdItem) {
        // Puts the ad first; the next database emission replaces this state with the rows alone.
        _uiState.value = ContentState(listOf(item) + data)
    }
}
