/*
 * loadData makes historyLiveData follow the shared HistoryStore's records, and the screen's
 * adapter reads its rows by position from that list. play hands a row to the Speaker that prepare
 * creates and reports START, then PLAYING or END, on stateLiveData. The Speaker's end callback
 * uses postValue, which works from any thread. Star and enlarge changes go out as LiveData events,
 * and the two top-level functions move records between the store and memory on the IO dispatcher.
 */
package com.cylerex.master.ui.history

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import event.DataWrapper
import face.HistoryState.HistoryStateValue
import face.Speaker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import record.HistoryItem
import record.HistoryStore

/** Reads the store's records into memory. */
suspend fun Context.loadHistory() = withContext(Dispatchers.IO) {
    HistoryStore.get(this@loadHistory).load()
}

/** Writes the records in memory back to the store, also when the screen closes meanwhile. */
suspend fun Context.saveHistoryState() = withContext(NonCancellable + Dispatchers.IO) {
    HistoryStore.get(this@saveHistoryState).saveState()
}

/** The history or favourites list of the store's records, their star marks and reading a row aloud. */
class HistoryViewModel(application: Application) : AndroidViewModel(application) {
    val darkModeLiveData = MutableLiveData<Boolean>()
    val stateLiveData = MutableLiveData<HistoryStateValue>()
    val historyLiveData = MediatorLiveData<List<HistoryItem>>()

    /** "HISTORY_LIST" or "STARMARK_LIST", as the screen's adapter says. */
    var listType = "HISTORY_LIST"
    /**
     * Only updateState changes this, while play and pausePlayback publish on stateLiveData.
     * HistoryAdapter reads this field, not the LiveData, to draw the playing icon.
     */
    var state = HistoryStateValue.END
        private set
    var selectedPosition = 0
        private set
    var currentPosition = 0
        private set

    private val store = HistoryStore.get(application)
    private val enlarge = MutableLiveData<DataWrapper<HistoryItem>>()
    private val itemChange = MutableLiveData<Pair<Int, HistoryItem>>()
    private var historyId: String? = null
    private var speaker: Speaker? = null

    fun setHistoryId(id: String) {
        historyId = id
    }

    /** The list follows the records in memory: all of them, or the starred ones. */
    fun loadData() {
        // Removing first lets loadData run again: MediatorLiveData throws when a source is added
        // twice with a different observer, and each call passes a new lambda. The filter reads
        // listType at each emission.
        historyLiveData.removeSource(store.records)
        historyLiveData.addSource(store.records) { records ->
            historyLiveData.value = if (listType == "STARMARK_LIST") records.filter { it.starMark } else records
        }
    }

    /** Makes the reader for the rows. */
    fun prepare() {
        if (speaker == null) {
            speaker = Speaker(getApplication()) { stateLiveData.postValue(HistoryStateValue.END) }
        }
    }

    fun play(position: Int) {
        // A position outside the list, such as an adapterPosition of -1, does nothing.
        val item = historyLiveData.value?.getOrNull(position) ?: return
        selectedPosition = currentPosition
        currentPosition = position
        // Active observers get START and then the outcome within this one call; an observer
        // attached later sees only the outcome.
        stateLiveData.value = HistoryStateValue.START
        val spoken = speaker?.speak(item.content, item.languageCode) == true
        stateLiveData.value = if (spoken) HistoryStateValue.PLAYING else HistoryStateValue.END
    }

    fun updateState(state: HistoryStateValue) {
        this.state = state
    }

    fun pausePlayback() {
        speaker?.stop()
        stateLiveData.value = HistoryStateValue.END
    }

    /** Whether the record that the screen was opened for (HISTORY_ID) is starred. */
    fun getStarMark() = store.records.value.orEmpty().any { it.id.toString() == historyId && it.starMark }

    fun setStarMark(position: Int, starMark: Boolean) {
        val item = historyLiveData.value?.getOrNull(position) ?: return
        // The object is shared with the store's records list, so the mark shows there at once
        // without a new emission. In the starred list an unmarked row stays until the records emit
        // again.
        item.starMark = starMark
        itemChange.value = position to item
    }

    fun enlarge(position: Int) {
        historyLiveData.value?.getOrNull(position)?.let { enlarge.value = DataWrapper(it) }
    }

    fun enlargeEvent(): LiveData<DataWrapper<HistoryItem>> = enlarge

    fun itemChange(): LiveData<Pair<Int, HistoryItem>> = itemChange

    fun release() {
        speaker?.shutdown()
        speaker = null
    }

    override fun onCleared() = release()
}
