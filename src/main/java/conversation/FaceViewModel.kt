/*
 * Keeps the conversation screen's state in LiveData: both locales and their names, the speaking
 * side, and one-shot DataWrapper events for input, results, playback, enlarge, stop-recording and
 * dim. translate picks its direction from side. One Speaker, made by resume and released by
 * stopAll or onCleared, reads language names and records aloud and reports on playState.
 */
package conversation

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.blankj.utilcode.util.NetworkUtils
import com.cylerex.master.ui.main.CommunicationActivity.LanguageSide
import com.cylerex.translate.face.CompleteTextResult
import com.cylerex.translate.face.TranslateService
import event.DataWrapper
import face.BaseFaceViewModel
import face.Speaker
import java.util.Locale
import record.HistoryItem
import record.HistoryStore

/** The conversation's two languages, its side, its input and translation, and reading records aloud. */
class FaceViewModel(application: Application) : BaseFaceViewModel(application) {
    val sourceLocale = MutableLiveData<Locale>()
    val targetLocale = MutableLiveData<Locale>()
    val sourceName = MutableLiveData<String>()
    val targetName = MutableLiveData<String>()
    val textInput = MutableLiveData<DataWrapper<Pair<String, Boolean>>>()
    val translateResult = MutableLiveData<DataWrapper<Result<CompleteTextResult>>>()
    val playState = MutableLiveData<DataWrapper<PlayState>>()
    val enlarge = MutableLiveData<DataWrapper<HistoryItem>>()
    val pairLiveData = MutableLiveData<Pair<String, Boolean>>()
    val hasItems = MutableLiveData<Boolean>()
    val stopRecording = MutableLiveData<DataWrapper<Boolean>>()
    val dimState = MutableLiveData<DataWrapper<Boolean>>()
    val inputText = MutableLiveData<String>()

    /** The two newest records, older first, once queryCommonRecords has run. */
    var listState: Pair<HistoryItem?, HistoryItem?>? = null
        private set
    var side: LanguageSide? = null
        private set
    var position = -1
        private set
    private var fromTag: String? = null
    private var toTag: String? = null
    private var finished = true
    private var speaker: Speaker? = null

    init {
        // Starts on English to Chinese, each named in the device's language.
        updateSource("en", Locale.ENGLISH.displayLanguage)
        updateTarget("zh", Locale.CHINESE.displayLanguage)
    }

    fun queryCommonRecords() {
        // reversed flips the order query returns before the pair is built. With one record the
        // second is null, and with none both are.
        val latest = HistoryStore.get(getApplication()).query(2).reversed()
        listState = Pair(latest.getOrNull(0), latest.getOrNull(1))
        hasItems.postValue(latest.isNotEmpty())
    }

    fun updateSource(code: String, name: String?) {
        sourceName.value = name
        sourceLocale.value = Locale.forLanguageTag(code)
    }

    fun updateTarget(code: String, name: String?) {
        targetName.value = name
        targetLocale.value = Locale.forLanguageTag(code)
    }

    /** A reading in the old source language stops. */
    fun onSourceLocaleChanged() = stopTranslate()

    fun setSide(side: Side) {
        // Maps by constant name; LanguageSide.valueOf throws IllegalArgumentException for a name
        // it lacks.
        this.side = LanguageSide.valueOf(side.name)
    }

    /** A new voice or text input on this side begins. */
    fun setSideAndState(side: LanguageSide) {
        this.side = side
        finished = true
    }

    fun setLanguageTag(tag: String, isFrom: Boolean) {
        if (isFrom) fromTag = tag else toTag = tag
    }

    fun setFinished(finished: Boolean) {
        this.finished = finished
    }

    /** Translates what was said on the current side into the other side's language. */
    fun translate(text: String): LiveData<Result<CompleteTextResult>> {
        val source = sourceLocale.value?.toLanguageTag().orEmpty()
        val target = targetLocale.value?.toLanguageTag().orEmpty()
        // A null side counts as the source side. On TARGET the tags swap, so with en and zh set,
        // zh becomes from and en to.
        val isSource = side != LanguageSide.TARGET
        val from = if (isSource) source else target
        val to = if (isSource) target else source
        // The tags are kept so errorType can give the language of the request that failed;
        // errorType is empty before the first translate.
        setLanguageTag(from, true)
        setLanguageTag(to, false)
        return TranslateService.getInstance().translateFromText(text, from, to)
    }

    /** A failed translation is an error while the phone is offline; it is told in the spoken language. */
    fun isError() = !NetworkUtils.isConnected()

    fun errorType() = fromTag.orEmpty()

    /** The reader is made on resume and let go by stopAll. */
    fun resume() {
        if (speaker == null) {
            // done is true from onDone and false from onError. postValue is used because
            // TextToSpeech calls these back off the main thread.
            speaker = Speaker(getApplication()) { done ->
                playState.postValue(DataWrapper(if (done) PlayState.DONE else PlayState.ERROR))
            }
        }
    }

    /**
     * False with no Speaker, that is before resume or after stopAll, which speakText's retries
     * also cover.
     */
    fun speak(text: String, languageCode: String) = speaker?.speak(text, languageCode) == true

    fun play(item: HistoryItem, position: Int) {
        // position is stored before speaking, so it names the row even when speaking fails at
        // once.
        this.position = position
        if (!speak(item.content, item.languageCode)) {
            playState.value = DataWrapper(PlayState.ERROR)
        }
    }

    fun stopTranslate() {
        speaker?.stop()
        // STOPPED is posted even with no reader, so observers always learn that playback ended.
        playState.postValue(DataWrapper(PlayState.STOPPED))
    }

    fun stopAll() {
        stopTranslate()
        speaker?.shutdown()
        speaker = null
    }

    override fun onCleared() = stopAll()
}
