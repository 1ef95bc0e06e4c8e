/*
 * Runs a two-sided face-to-face translation screen. Each side picks a language, then speaks or
 * types, and the text and its translation appear as rows in a list drawn by FaceAdapter. Voice
 * input goes through STSEngine, which reports back through onEvent with numeric codes.
 * startVoiceInput starts a countdown that limits listening, and a finished recognition passes
 * through translateText to showTranslateResult. FaceViewModel holds the locales, names, side and
 * list state, and bindObservers connects its LiveData to handlers for labels, rows and the dim
 * overlay. The recording state lives in two places, the speak buttons' R.id.view_speech_status
 * tags and translateStatus, so any code that starts or stops speech has to update both.
 */
package face

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.SizeUtils
import com.cylerex.datareport.report.DataAnalysisHelper
import com.cylerex.lib.language.bean.LanguageInfo
import com.cylerex.lib.language.open.LanguageSelectDialog
import com.cylerex.lib.language.util.FoldUtils
import com.cylerex.lib.language.viewModel.LDLanguageViewModel
import com.cylerex.master.R
import com.cylerex.master.databinding.DataBindingActivity
import com.cylerex.master.ui.main.CommunicationActivity
import com.cylerex.master.ui.main.v2.TranslateEnlargeActivity
import com.cylerex.master.ui.mark.StarMarkActivity
import com.cylerex.master.utils.MyLinearLayoutManager
import com.cylerex.translate.face.CompleteTextResult
import com.cylerex.translate.face.TranslateService
import com.cylerex.translate.face.common.Constants
import com.cylerex.translate.face.common.Logcat
import com.cylerex.translate.face.stt.EventListener
import com.cylerex.translate.face.stt.STSEngine
import conversation.FaceAdapter
import conversation.FaceViewModel
import com.blankj.utilcode.util.NetworkUtils
import theme.ThemeUtils
import dialog.DialogController
import event.DataWrapper
import faceui.FaceBinding
import common.StatusBarUtils
import history.HistoryAdapter.SpacingDecoration
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import permission.PermissionUtils
import record.HistoryItem
import util.LanguageStrings
import util.VibrateHelper

/**
 * Implements EventListener so the speech engine it owns can deliver progress and results to
 * onEvent. A typed-input dialog is recreated across configuration changes through the saved-state
 * methods.
 */
open class FaceToFaceActivity : DataBindingActivity<FaceBinding>(), EventListener {
    // Named apart from the public getViewModel() below, which would clash with its getter.
    @get:JvmName("faceViewModel")
    private val viewModel: FaceViewModel by viewModels {
        ViewModelProvider.AndroidViewModelFactory.getInstance(application)
    }
    fun getViewModel() = viewModel
    /**
     * Used only in showTranslateResult, to build the history record for a successful translation
     * off the main thread.
     */
    private val translateViewModel: TranslateViewModel by viewModels {
        ViewModelProvider.AndroidViewModelFactory.getInstance(application)
    }
    /**
     * Null until initView builds it. Every UI update goes through adapter?., so events that arrive
     * before then change no rows.
     */
    private var adapter: FaceAdapter? = null

    /**
     * Also acts as a flag. Once it is set, requestAudioFocus returns early, and onDestroy passes
     * the same listener when abandoning focus.
     */
    private var audioFocusListener: AudioManager.OnAudioFocusChangeListener? = null
    /**
     * Written only by setTranslateStatus. It is LISTENER while listening, COMPLATE after a final
     * result and EMPTY otherwise. isRecording, the star button, audio-focus loss and the error
     * branch of onEvent all read it.
     */
    private var translateStatus = CommunicationActivity.RecognitionState.EMPTY
    @get:JvmName("lazySttEngine")
    private val sttEngine: STSEngine by lazy {
        STSEngine.getInstance(this)
    }
    /**
     * Each label has two forms: the plain one uses the source locale and the target-prefixed one
     * uses the target locale. Both are filled by the locale observers and stay empty until the
     * matching locale LiveData first emits.
     */
    private var errorText = ""
    private var targetErrorText = ""
    private var speechRecognitionText = ""
    private var targetSpeechRecognitionText = ""
    private var recognitionBusyText = ""
    private var targetRecognitionBusyText = ""
    private var speechNoInputText = ""
    private var targetSpeechNoInputText = ""
    private var listenText = ""
    private var targetListenText = ""
    private var recognizingText = ""
    private var targetRecognizingText = ""
    private var translatingText = ""
    private var targetTranslatingText = ""
    /**
     * Holds only the listening countdown. Every path that ends listening clears it so no further
     * ticks reach the list.
     */
    private val compositeDisposable by lazy { CompositeDisposable() }
    private var isSpeechStarted = false

    private var timerDisposable: Disposable? = null

    /**
     * Created by showKeyboardInput or on restore. onResume, onPause, onBackPressed and
     * onSaveInstanceState forward to it when it is non-null.
     */
    private var dialogController: DialogController? = null

    /**
     * Created lazily, once, by getLanguageViewModelOrCreate. The swap button updates it only if it
     * already exists.
     */
    private var languageViewModel: LDLanguageViewModel? = null
    private var languageDialog: LanguageSelectDialog? = null

    /**
     * Assigned in init. Until then, requestAudioFocus and the busy-recording check in
     * startVoiceInput see null.
     */
    private var audioManager: AudioManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Chooses the light or the alternate translate theme according to ThemeUtils.isLight.
        if (ThemeUtils.isLight()) {
            setTheme(R.style.Theme_Translate)
        } else {
            setTheme(R.style.XOSTheme_Translate)
        }
    }

    /**
     * Layout resource supplied to the DataBindingActivity base class, which backs mBinding.
     */
    override val contentView: Int get() {
        return R.layout.mol_activity_conversation_v2
    }

    /**
     * Tablets may rotate freely and every other device is locked to portrait. The method returns
     * true after setting requestedOrientation itself.
     */
    override fun skipOrientation(): Boolean {
        if (FoldUtils.isTabletType(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        return true
    }


    /**
     * The view model always resumes. When onRestoreInstanceState has just shown a fresh dialog,
     * the dialog resume is skipped once. The flag is then cleared so later resumes forward
     * normally.
     */
    override fun onResume() {
        super.onResume()
        getViewModel().resume()
        if (isResumedFromState) {
            isResumedFromState = false
            return
        }
        dialogController?.resume()
    }

    /**
     * The dialog is paused before anything else. The speech session is cancelled and translation
     * and other view-model work stopped, so no listening or output continues behind a paused
     * screen.
     */
    override fun onPause() {
        dialogController?.pause()
        super.onPause()
        getSttEngine().cancelSpeech()
        getViewModel().stopTranslate()
        getViewModel().stopAll()
    }

    /**
     * The adapter, layout manager and item decoration are set up only when no adapter exists, so a
     * repeated call adds no second decoration. Common records are queried on the IO dispatcher.
     */
    override fun initView() {
        Log.d("FaceToFace", "onCreate")
        val recyclerView = mBinding.faceList
        if (adapter == null) {
            val value = buildSourceList()
            val adapter = FaceAdapter(value, getViewModel())
            recyclerView.layoutManager = MyLinearLayoutManager(applicationContext)
            recyclerView.addItemDecoration(SpacingDecoration(SizeUtils.dp2px(16f), SizeUtils.dp2px(20f)))
            recyclerView.adapter = adapter
            this.adapter = adapter
            lifecycleScope.launch(Dispatchers.IO) {
                getViewModel().queryCommonRecords()
            }
        }

        // Only the language subtag selects the hint language. For example, "en-US" splits to "en",
        // while a tag with no hyphen such as "en" is used whole. The English text is passed along
        // with the tag.
        val local = Locale.getDefault().toLanguageTag()
        if (local.contains("-")) {
            val prefix = local.split("-")[0]
            mBinding.faceInputHint.text = LanguageStrings.getString(R.string.v_enten_text, this, prefix, "Enter the text")
        } else {
            mBinding.faceInputHint.text = LanguageStrings.getString(R.string.v_enten_text, this, local, "Enter the text")
        }
    }

    /**
     * Disposes the timer here as well as in onDestroy. The null and isDisposed checks make the
     * second call a no-op.
     */
    override fun finish() {
        super.finish()
        val current = timerDisposable
        if (current != null && !current.isDisposed) {
            current.dispose()
        }
    }

    /**
     * The listening countdown is cancelled, audio focus abandoned, and the language dialog
     * dismissed and its reference dropped when the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        val current = timerDisposable
        if (current != null && !current.isDisposed) {
            current.dispose()
        }
        // Stops any running countdown so no tick touches the views after destruction.
        compositeDisposable.clear()
        audioManager?.abandonAudioFocus(audioFocusListener)
        dismissLanguageDialog()
    }

    /**
     * Clearing the reference keeps showLanguageDialog and onDestroy from acting on a dialog that
     * was already dismissed.
     */
    fun dismissLanguageDialog() {
        languageDialog?.dismiss()
        languageDialog = null
    }

    /**
     * Views are set up before observers and click listeners are attached. The AudioManager is
     * fetched last, so audio focus and the busy-recording check only work once init has run.
     */
    override fun init() {
        val binding = mBinding
        getViewModel()
        binding.setupViews()
        bindObservers()
        bindClickListeners()
        audioManager = this.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        DataAnalysisHelper.logEvent(this@FaceToFaceActivity, "Face_enter")
    }

    /**
     * Back unwinds one layer at a time. First it closes a showing input dialog, then it hides the
     * dim overlay and restores the normal bar colours, and only after that does it leave the
     * screen.
     */
    override fun onBackPressed() {
        dialogController?.let {
            if (it.isShowing()) {
                it.dismiss()
                return
            }
        }
        if (mBinding.faceDialogDimAmount.visibility == View.VISIBLE) {
            mBinding.faceDialogLayout.visibility = View.GONE
            mBinding.faceDialogDimAmount.visibility = View.GONE
            StatusBarUtils.setStatusBarStyle(this, getStatusBarColorResId(), getNavigationBarColorResId(), isDarkFont())
            return
        }
        super.onBackPressed()
    }

    /**
     * Set from the saved "isShow" value. onResume reads it once and then resets it.
     */
    private var isResumedFromState = false
    /**
     * Reads the keys written by onSaveInstanceState, with defaults of empty text, selection 0,
     * keyboard shown and left side selected. A new DialogController is created and shown only if
     * the dialog was showing, with its text, cursor, keyboard and side restored.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        isResumedFromState = savedInstanceState.getBoolean("isShow", false)
        val text = savedInstanceState.getString("inputText", "")
        val selection = savedInstanceState.getInt("inputSelection", 0)
        val isKeyboardShown = savedInstanceState.getBoolean("isKeyboardShown", true)
        val isSelectLeft = savedInstanceState.getBoolean("isSelectLeft", true)
        Log.d("Wren", "onRestoreInstanceState, isShow:$isResumedFromState")
        if (isResumedFromState) {
            Log.d("Wren", "onRestoreInstanceState, inputText:$text")
            Log.d("Wren", "onRestoreInstanceState, inputSelection:$selection")
            Log.d("Wren", "onRestoreInstanceState, isKeyboardShown:$isKeyboardShown")
            Log.d("Wren", "onRestoreInstanceState, isSelectLeft:$isSelectLeft")
            val controller = DialogController.newInstance()
            dialogController = controller
            controller.show(
                this, this.layoutInflater, mBinding.faceDialogLayout, getViewModel(),
                text, selection, isKeyboardShown, isSelectLeft
            )
        }
    }

    /**
     * Writes keys only when a controller exists. Without one, restore finds no "isShow" and treats
     * it as false, so no dialog is recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        dialogController?.let {
            val isShow = it.isShowing()
            val text = it.getText()
            val selection = it.getSelection()
            val keyboard = it.isKeyboardShown()
            val select = it.isSelectLeft()
            outState.putBoolean("isShow", isShow)
            outState.putString("inputText", text)
            outState.putInt("inputSelection", selection)
            outState.putBoolean("isKeyboardShown", keyboard)
            outState.putBoolean("isSelectLeft", select)
            Log.d("Wren", "onSaveInstanceState, isShow:$isShow")
            Log.d("Wren", "onSaveInstanceState, inputText:$text")
            Log.d("Wren", "onSaveInstanceState, inputSelection:$selection")
            Log.d("Wren", "onSaveInstanceState, isKeyboardShown:$keyboard")
            Log.d("Wren", "onSaveInstanceState, isSelectLeft:$select")
        }
    }

    override fun onEvent(eventCode: Int, bundle: Bundle?) {
        // Each branch's log tag names its callback. Codes not listed here are ignored.
        when (eventCode) {
            // Ready callback: the device vibrates and no state changes.
            100 -> {
                Logcat.d("EventListener", "CALLBACK_STT_READY")
                VibrateHelper.vibrate()
            }

            // Speech has begun, so the status becomes LISTENER and both buttons are tagged as
            // recording.
            101 -> {
                Logcat.d("EventListener", "CALLBACK_STT_BEGIN")
                setTranslateStatus(CommunicationActivity.RecognitionState.LISTENER)
                setSpeechState(true)
            }

            // Partial text is only logged. The recording tags are asserted again on each partial.
            102 -> {
                val text = bundle?.getString("extra_stt_partial")
                if (!text.isNullOrEmpty()) {
                    Logcat.d("EventListener", "CALLBACK_STT_PARTIAL  text=$text")
                }
                setSpeechState(true)
            }

            // End of speech clears the recording tags and status. The recognized text arrives
            // separately under 104.
            103 -> {
                Logcat.d("EventListener", "CALLBACK_STT_END")
                setSpeechState(false)
                setTranslateStatus(CommunicationActivity.RecognitionState.EMPTY)
            }

            // COMPLATE is set first so that an error callback right after a final result returns
            // early in 108. Blank or missing text skips translateText, but the recognized row
            // below is still updated.
            104 -> {
                setTranslateStatus(CommunicationActivity.RecognitionState.COMPLATE)
                val text = bundle?.getString("extra_stt_partial")
                if (!text.isNullOrBlank()) {
                    getViewModel().setFinished(false)
                    translateText(text)
                }
                Logcat.d("EventListener", "CALLBACK_STT_FINISH  text=$text")
                setSpeechState(false)
                // The row is updated only when the adapter reports which side is speaking. A null
                // side leaves the list untouched.
                val adapter = adapter
                if (adapter != null) {
                    val isSource = adapter.isSourceSide()
                    if (isSource != null) {
                        adapter.showRecognized(isSource, text, if (isSource) translatingText else targetTranslatingText, mBinding.faceList)
                    }
                }
            }

            108 -> {
                // errors arriving after a finished recognition are ignored
                val wasComplete = translateStatus == CommunicationActivity.RecognitionState.COMPLATE
                setSpeechState(false)
                setTranslateStatus(CommunicationActivity.RecognitionState.EMPTY)
                if (wasComplete) {
                    return
                }
                // A missing bundle gives a null code, which matches no branch and falls through to
                // the else case as 10. handleSttError shows its generic recognition label for that
                // value.
                val error = bundle?.getInt("extra_error_code")
                Logcat.d("EventListener", "CALLBACK_ERROR  error=$error")
                when (error) {
                    // The two network errors also show a toast before the side's label is placed
                    // in the list.
                    SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> {
                        Toast.makeText(this, R.string.main_net_error, Toast.LENGTH_SHORT).show()
                        handleSttError(SpeechRecognizer.ERROR_NETWORK_TIMEOUT)
                    }

                    SpeechRecognizer.ERROR_NETWORK -> {
                        Toast.makeText(this, R.string.main_net_error, Toast.LENGTH_SHORT).show()
                        handleSttError(SpeechRecognizer.ERROR_NETWORK)
                    }

                    SpeechRecognizer.ERROR_AUDIO -> handleSttError(SpeechRecognizer.ERROR_AUDIO)
                    SpeechRecognizer.ERROR_SERVER -> handleSttError(SpeechRecognizer.ERROR_SERVER)
                    SpeechRecognizer.ERROR_CLIENT -> handleSttError(SpeechRecognizer.ERROR_CLIENT)
                    SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> handleSttError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
                    SpeechRecognizer.ERROR_NO_MATCH -> handleSttError(SpeechRecognizer.ERROR_NO_MATCH)
                    SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> handleSttError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY)
                    // error 9 shows nothing
                    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> {}
                    else -> handleSttError(10)
                }
            }
        }
    }

    /**
     * The first call creates the engine through the lazy delegate.
     */
    fun getSttEngine(): STSEngine {
        return sttEngine
    }

    /**
     * Runs on every sourceLocale emission. It notifies the view model first, then reloads the
     * seven source labels using that locale's tag, so status and error messages appear in the
     * source speaker's language.
     */
    private fun updateSourceSpeechLabels(locale: Locale) {
        getViewModel().onSourceLocaleChanged()
        errorText = LanguageStrings.getString(R.string.v_error, this, locale.toLanguageTag())
        listenText = LanguageStrings.getString(R.string.v_listen, this, locale.toLanguageTag())
        speechRecognitionText = LanguageStrings.getString(R.string.v_speech_recognition, this, locale.toLanguageTag())
        translatingText = LanguageStrings.getString(R.string.v_translating, this, locale.toLanguageTag())
        recognitionBusyText = LanguageStrings.getString(R.string.v_recognition_busy, this, locale.toLanguageTag())
        speechNoInputText = LanguageStrings.getString(R.string.v_speech_no_put, this, locale.toLanguageTag())
        recognizingText = LanguageStrings.getString(R.string.v_recognizing, this, locale.toLanguageTag())
    }

    /**
     * Mirrors updateSourceSpeechLabels for the target locale, but does not notify the view model.
     */
    private fun updateTargetSpeechLabels(locale: Locale) {
        targetErrorText = LanguageStrings.getString(R.string.v_error, this, locale.toLanguageTag())
        targetListenText = LanguageStrings.getString(R.string.v_listen, this, locale.toLanguageTag())
        targetSpeechRecognitionText = LanguageStrings.getString(R.string.v_speech_recognition, this, locale.toLanguageTag())
        targetTranslatingText = LanguageStrings.getString(R.string.v_translating, this, locale.toLanguageTag())
        targetRecognitionBusyText = LanguageStrings.getString(R.string.v_recognition_busy, this, locale.toLanguageTag())
        targetSpeechNoInputText = LanguageStrings.getString(R.string.v_speech_no_put, this, locale.toLanguageTag())
        targetRecognizingText = LanguageStrings.getString(R.string.v_recognizing, this, locale.toLanguageTag())
    }

    /**
     * Handles text typed in the input dialog. The row is shown at once, before the locale checks,
     * so a missing locale still leaves the row visible but sends no translation. Languages follow
     * the typing side. With source en and target fr, text typed on the target side goes from "fr"
     * to "en". The result is posted into translateResult, which handleTranslateResult observes.
     */
    private fun handleTextInput(input: DataWrapper<Pair<String, Boolean>>) {
        val pair = input.value ?: return
        val text = pair.first
        val isSource = pair.second
        adapter?.showRecognized(isSource, text, if (isSource) translatingText else targetTranslatingText, mBinding.faceList)
        val sourceTag = getViewModel().sourceLocale.value?.toLanguageTag() ?: return
        val targetTag = getViewModel().targetLocale.value?.toLanguageTag() ?: return
        val from = if (isSource) sourceTag else targetTag
        val to = if (isSource) targetTag else sourceTag
        getViewModel().inputText.postValue(text)
        getViewModel().setSideAndState(
            if (isSource) CommunicationActivity.LanguageSide.SOURCE else CommunicationActivity.LanguageSide.TARGET
        )
        getViewModel().setLanguageTag(from, true)
        getViewModel().setLanguageTag(to, false)
        TranslateService.getInstance().translateFromText(text, from, to).observe(this) { result ->
            getViewModel().translateResult.postValue(DataWrapper(result))
        }
    }

    /**
     * A failed Result or missing data gives state 1 and null languages. showTranslateResult then
     * stops at its targetLanguage check and shows the failure message.
     */
    private fun handleTranslateResult(result: DataWrapper<Result<CompleteTextResult>>) {
        val value = result.value ?: return
        val data = value.getOrNull()
        val state = data?.state ?: 1
        val translationText = data?.translationText
        val targetLanguage = data?.targetLanguage
        val sourceLanguage = data?.sourceLanguage
        showTranslateResult(state, translationText, targetLanguage, sourceLanguage)
    }

    /**
     * DONE, STOPPED and ERROR all stop the adapter's playback. Any other state is only logged.
     */
    private fun handleVoicePlayStatus(wrapper: DataWrapper<BaseFaceViewModel.PlayState>) {
        val status = wrapper.value ?: return

        Log.i("FaceToFace", "voice play status:$status, position:${getViewModel().position}")
        when (status) {
            BaseFaceViewModel.PlayState.DONE -> adapter?.stop()
            BaseFaceViewModel.PlayState.STOPPED, BaseFaceViewModel.PlayState.ERROR -> adapter?.stop()
        }
    }

    /**
     * Surrounding whitespace is trimmed before the text is sent to the enlarged view along with
     * the item's language code.
     */
    private fun handleEnlargeClick(wrapper: DataWrapper<HistoryItem>) {
        val data = wrapper.value ?: return
        val content = data.content.trim()
        TranslateEnlargeActivity.Launcher.start(this, content, data.languageCode)
    }

    /**
     * Any non-null pair stops adapter playback, and a null pair does nothing.
     */
    private fun handleTimerPair(pair: Pair<String, Boolean>?) {
        if (pair != null) {
            adapter?.stop()
        }
    }

    /**
     * Rebuilds rows from listState only when the view model reports items and the adapter is
     * empty, so existing rows are never replaced.
     */
    private fun handleListUpdate(hasItems: Boolean) {
        if (!hasItems) {
            return
        }
        val adapter = adapter ?: return
        if (adapter.itemCount == 0) {
            adapter.setItems(buildSourceList())
        }
    }

    /**
     * The wrapped Boolean only gates the call: a null value is ignored and its true or false is
     * not read. The steps match tapping an active speak button in startVoiceInput. An unset tag is
     * null and does not count as recording.
     */
    private fun handleStopRecording(wrapper: DataWrapper<Boolean>) {
        wrapper.value ?: return
        if (mBinding.faceSourceSpeakBtn.getTag(R.id.view_speech_status) == true ||
            mBinding.faceTargetSpeakBtn.getTag(R.id.view_speech_status) == true
        ) {
            stopVoice()
            compositeDisposable.clear()
            setSpeechState(false)
            when (getViewModel().side) {
                CommunicationActivity.LanguageSide.SOURCE -> {
                    adapter?.showMessage(recognizingText, mBinding.faceList)
                }

                CommunicationActivity.LanguageSide.TARGET -> {
                    adapter?.showMessage(targetRecognizingText, mBinding.faceList)
                }

                else -> {}
            }
        }
    }

    /**
     * true hides the overlay and restores the default bar colours. false shows the overlay, makes
     * the dim layer focusable and clickable so it takes touches meant for the views beneath, and
     * tints the bars to the dialog colours while keeping the current font darkness.
     */
    private fun handleDimLayout(wrapper: DataWrapper<Boolean>) {
        val state = wrapper.value ?: return
        if (state) {
            mBinding.faceDialogLayout.visibility = View.GONE
            mBinding.faceDialogDimAmount.visibility = View.GONE
            StatusBarUtils.setStatusBarStyle(this, getStatusBarColorResId(), getNavigationBarColorResId(), isDarkFont())
            return
        }
        mBinding.faceDialogDimAmount.visibility = View.VISIBLE
        mBinding.faceDialogLayout.visibility = View.VISIBLE
        mBinding.faceDialogDimAmount.isFocusable = true
        mBinding.faceDialogDimAmount.isClickable = true
        val isDark = StatusBarUtils.isDarkFont(this)
        StatusBarUtils.setStatusBarStyle(
            this, R.color.face_dialog_dim_amount_bg_color,
            R.color.face_color_bottom_dialog, isDark
        )
    }

    private fun handleAudioFocusChange(focusType: Int) {
        // On a transient loss, translation stops unless the screen is listening, so a recording
        // session keeps going. A permanent loss is only logged.
        if (focusType == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            Log.d("FaceToFace", "init: 音頻焦點——————————AUDIOFOCUS_LOSS_TRANSIENT, currentTranslateStatus:$translateStatus, ")
            if (translateStatus != CommunicationActivity.RecognitionState.LISTENER) {
                getViewModel().stopTranslate()
            }
        } else if (focusType == AudioManager.AUDIOFOCUS_LOSS) {
            Log.d("FaceToFace", "init: 音頻焦點——————————AUDIOFOCUS_LOSS")
        }
    }

    /**
     * Stops translation first, then goes through the same layered back handling as the system back
     * key.
     */
    private fun onBackClick(v: View) {
        getViewModel().stopTranslate()
        onBackPressed()
    }

    /**
     * Language pickers are blocked while isRecording reports true. The toast uses the listening
     * label in the language of the side that was tapped.
     */
    private fun onSourceLanguageClick(v: View) {
        if (isRecording()) {
            Toast.makeText(this, listenText, Toast.LENGTH_SHORT).show()
            return
        }
        showLanguageDialog(true)
    }

    private fun onTargetLanguageClick(v: View) {
        if (isRecording()) {
            Toast.makeText(this, targetListenText, Toast.LENGTH_SHORT).show()
            return
        }
        showLanguageDialog(false)
    }

    /**
     * All four values are read before any are written, then written crossed. For example, source
     * English/en and target French/fr become source French/fr and target English/en. Setting the
     * locales fires their observers, which relabel both sides. The language view model is updated
     * only if it has been created.
     */
    private fun onSwapLanguageClick(v: View) {
        if (isRecording()) {
            Toast.makeText(this, listenText, Toast.LENGTH_SHORT).show()
            return
        }
        val leftSide = getViewModel().sourceName.value
        val rightSide = getViewModel().targetName.value
        val selectedSrc = getViewModel().sourceLocale.value
        val selectedDst = getViewModel().targetLocale.value
        getViewModel().sourceName.value = rightSide
        getViewModel().targetName.value = leftSide
        getViewModel().sourceLocale.value = selectedDst
        getViewModel().targetLocale.value = selectedSrc
        languageViewModel?.let {
            it.updateSourceLanguage(LanguageInfo(selectedDst!!.language, rightSide))
        }
        languageViewModel?.let {
            it.updateTargetLanguage(LanguageInfo(selectedSrc!!.language, leftSide))
        }
    }

    private fun onStarMarkClick(v: View) {
        // Unlike isRecording, this check looks only at translateStatus. The side only decides
        // which language the listening toast uses.
        if (getViewModel().side == CommunicationActivity.LanguageSide.SOURCE) {
            if (translateStatus == CommunicationActivity.RecognitionState.LISTENER) {
                Toast.makeText(this, listenText, Toast.LENGTH_SHORT).show()
                return
            }
        } else {
            if (translateStatus == CommunicationActivity.RecognitionState.LISTENER) {
                Toast.makeText(this, targetListenText, Toast.LENGTH_SHORT).show()
                return
            }
        }
        getViewModel().stopTranslate()
        // Records are refreshed on the IO dispatcher before the starred screen opens with an empty
        // HISTORY_ID under request code 100.
        lifecycleScope.launch(Dispatchers.IO) {
            getViewModel().queryCommonRecords()
        }
        val intent = Intent(this, StarMarkActivity::class.java)
        intent.putExtra("HISTORY_ID", "")
        startActivityForResult(intent, 100)
    }

    private fun onSourceSpeakClick(v: View) {
        startSpeak(v, 1)
    }

    private fun onTargetSpeakClick(v: View) {
        startSpeak(v, 2)
    }

    /**
     * type 1 is the source side and any other value is the target. On success, the speaking side
     * shows the tap prompt, the other side shows its language name, and the other speak button is
     * disabled. setSpeechState(false) later re-enables both buttons and restores both names. The
     * analytics event records the type.
     */
    private fun startSpeak(v: View, type: Int) {
        if (startVoiceInput(v, if (type == 1) CommunicationActivity.LanguageSide.SOURCE else CommunicationActivity.LanguageSide.TARGET)) {
            if (type == 1) {
                getViewModel().setSide(BaseFaceViewModel.Side.SOURCE)
                mBinding.faceSourceText.setText(R.string.mol_face_click_translate)
                getViewModel().targetName.value?.let {
                    mBinding.faceTargetText.text = it
                }
                mBinding.faceTargetSpeakBtn.isEnabled = false
            } else {
                getViewModel().setSide(BaseFaceViewModel.Side.TARGET)
                mBinding.faceTargetText.setText(R.string.mol_face_click_translate)
                getViewModel().sourceName.value?.let {
                    mBinding.faceSourceText.text = it
                }
                mBinding.faceSourceSpeakBtn.isEnabled = false
            }
            DataAnalysisHelper.logEvent(this@FaceToFaceActivity, "FA_voice_input_success", hashMapOf("type" to type.toString()))
        }
    }

    private fun onInputHintClick(v: View) {
        showKeyboardInput()
    }

    private fun onKeyboardClick(v: View) {
        showKeyboardInput()
    }

    /**
     * sourceLocale and targetLocale each get two observers, one for the speech labels and one for
     * the language labels, and both run on every change. Each call adds another full set of
     * observers.
     */
    fun bindObservers() {
        getViewModel().sourceLocale.observe(this) { updateSourceSpeechLabels(it) }
        getViewModel().targetLocale.observe(this) { updateTargetSpeechLabels(it) }
        getViewModel().textInput.observe(this) { handleTextInput(it) }
        getViewModel().translateResult.observe(this) { handleTranslateResult(it) }
        getViewModel().playState.observe(this) { handleVoicePlayStatus(it) }
        getViewModel().sourceLocale.observe(this) { updateSourceLanguageLabel(it) }
        getViewModel().targetLocale.observe(this) { updateTargetLanguageLabel(it) }
        getViewModel().enlarge.observe(this) { handleEnlargeClick(it) }
        getViewModel().pairLiveData.observe(this) { handleTimerPair(it) }
        getViewModel().hasItems.observe(this) { handleListUpdate(it) }
        getViewModel().stopRecording.observe(this) { handleStopRecording(it) }
        getViewModel().dimState.observe(this) { handleDimLayout(it) }
    }

    /**
     * Requests permanent focus on the music stream. Because the listener is kept, this happens at
     * most once per activity. If called before init, audioManager is null, so no request is made,
     * yet the listener is stored and later calls return early.
     */
    fun requestAudioFocus() {
        if (audioFocusListener != null) {
            return
        }
        val listener = AudioManager.OnAudioFocusChangeListener { focusType ->
            handleAudioFocusChange(focusType)
        }
        audioFocusListener = listener
        audioManager?.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
    }

    /**
     * Each view is wired to its private handler through a method reference.
     */
    fun bindClickListeners() {
        mBinding.faceBack.setOnClickListener(this@FaceToFaceActivity::onBackClick)
        mBinding.faceSourceLanguage.setOnClickListener(this@FaceToFaceActivity::onSourceLanguageClick)
        mBinding.faceTargetLanguage.setOnClickListener(this@FaceToFaceActivity::onTargetLanguageClick)
        mBinding.faceSwap.setOnClickListener(this@FaceToFaceActivity::onSwapLanguageClick)
        mBinding.faceStar.setOnClickListener(this@FaceToFaceActivity::onStarMarkClick)
        mBinding.faceSourceSpeakBtn.setOnClickListener(this@FaceToFaceActivity::onSourceSpeakClick)
        mBinding.faceTargetSpeakBtn.setOnClickListener(this@FaceToFaceActivity::onTargetSpeakClick)
        mBinding.faceInputHint.setOnClickListener(this@FaceToFaceActivity::onInputHintClick)
        mBinding.faceKeyboard.setOnClickListener(this@FaceToFaceActivity::onKeyboardClick)
    }

    /**
     * Copies the current locales into the language view model as display names, resolved in the
     * device's default locale. For example, "fr" shows as "French" on an English device. Any
     * previous dialog is dismissed and replaced. isSource chooses which side the dialog edits.
     */
    fun showLanguageDialog(isSource: Boolean) {
        val langViewModel = getLanguageViewModelOrCreate()
        val sourceLocale = getViewModel().sourceLocale.value
        if (sourceLocale != null) {
            langViewModel.sourceLang.value = Locale.forLanguageTag(sourceLocale.toLanguageTag()).displayLanguage
        }
        val targetLocale = getViewModel().targetLocale.value
        if (targetLocale != null) {
            langViewModel.targetLang.value = Locale.forLanguageTag(targetLocale.toLanguageTag()).displayLanguage
        }
        dismissLanguageDialog()
        val dialog = LanguageSelectDialog()
        languageDialog = dialog
        dialog.dismiss()
        languageDialog?.show(this, langViewModel, isSource)
    }

    /**
     * The view model is scoped to this activity through ViewModelProvider(this) and cached in the
     * field. Its list and observers are therefore set up once. A choice on either side is pushed
     * into FaceViewModel as the name and the code/name pair.
     */
    fun getLanguageViewModelOrCreate(): LDLanguageViewModel {
        if (languageViewModel != null) {
            return languageViewModel!!
        }
        val factory = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        val model = ViewModelProvider(this, factory).get(LDLanguageViewModel::class.java)
        languageViewModel = model
        model.initLanguageList(LanguageMapper.toLanguageInfoList(Constants.supportLanguages))
        model.sourceLanguageLiveData.observe(this) { info ->
            if (info != null) {
                getViewModel().sourceName.value = info.name
                getViewModel().updateSource(info.code, info.name)
            }
        }
        model.targetLanguageLiveData.observe(this) { info ->
            if (info != null) {
                getViewModel().targetName.value = info.name
                getViewModel().updateTarget(info.code, info.name)
            }
        }
        return model
    }

    /**
     * Returns true if the status is LISTENER or either button is tagged true. If the status says
     * LISTENER but both tags are explicitly false, the engine is asked to stop and any exception
     * is only printed, yet the result is still true. Null tags do not trigger that stop.
     */
    fun isRecording(): Boolean {
        val isRecordingStatus = translateStatus == CommunicationActivity.RecognitionState.LISTENER
        val sourceTag = mBinding.faceSourceSpeakBtn.getTag(R.id.view_speech_status)
        val targetTag = mBinding.faceTargetSpeakBtn.getTag(R.id.view_speech_status)
        if (isRecordingStatus && sourceTag == false && targetTag == false) {
            Log.i("FaceToFace", "isRecording, status($translateStatus) error.")
            try {
                this.stopVoice()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return isRecordingStatus || sourceTag == true || targetTag == true
    }

    /**
     * Being offline does not block the dialog. It only shows a toast and logs the fail event. Each
     * call stops translation and opens a new controller, which replaces the stored reference.
     */
    fun showKeyboardInput() {
        if (isRecording()) {
            Toast.makeText(this, listenText, Toast.LENGTH_SHORT).show()
            return
        }
        if (NetworkUtils.isConnected()) {
            DataAnalysisHelper.logEvent(this@FaceToFaceActivity, "FA_keyboard_input_success")
        } else {
            Toast.makeText(this, R.string.main_net_error, Toast.LENGTH_SHORT).show()
            DataAnalysisHelper.logEvent(this@FaceToFaceActivity, "FA_keyboard_input_fail")
        }
        getViewModel().stopTranslate()
        val controller = DialogController.newInstance()
        dialogController = controller
        controller.show(this, this.layoutInflater, mBinding.faceDialogLayout, getViewModel())
    }

    /**
     * The checks run in order: service availability; a second tap on a recording button, which
     * stops recording and returns false; permissions; network; another recording; and ThemeUtils
     * busy. Only if all pass does listening start and the method return true. startSpeak changes
     * the labels only on true.
     */
    fun startVoiceInput(v: View, side: CommunicationActivity.LanguageSide): Boolean {
        if (!ThemeUtils.isServiceAvailable(this@FaceToFaceActivity.applicationContext)) {
            Toast.makeText(this, R.string.bing_servive_failure, Toast.LENGTH_SHORT).show()
            return false
        }
        if (v.getTag(R.id.view_speech_status) == true) {
            stopVoice()
            compositeDisposable.clear()
            setSpeechState(false)
            when (getViewModel().side) {
                CommunicationActivity.LanguageSide.SOURCE -> {
                    adapter?.showMessage(recognizingText, mBinding.faceList)
                }

                CommunicationActivity.LanguageSide.TARGET -> {
                    adapter?.showMessage(targetRecognizingText, mBinding.faceList)
                }

                else -> {}
            }
            return false
        }
        // Both permissions must be granted. Otherwise they are requested under code 200 and this
        // tap returns false, so the user taps again after granting.
        val hasPermission = if (PermissionUtils.isGranted(this, Manifest.permission.RECORD_AUDIO) && PermissionUtils.isGranted(this, Manifest.permission.READ_PHONE_STATE)) {
            true
        } else {
            this.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE), 200)
            false
        }
        if (!hasPermission) {
            return false
        }
        if (!NetworkUtils.isConnected()) {
            Toast.makeText(this, R.string.main_net_error, Toast.LENGTH_SHORT).show()
            DataAnalysisHelper.logEvent(this@FaceToFaceActivity, "FA_voice_input_fail", hashMapOf("errorcode" to "1"))
            return false
        }
        // another app is currently recording
        val configs = audioManager?.activeRecordingConfigurations
        // A null AudioManager gives null here, which counts as not busy.
        if (configs?.isNotEmpty() == true) {
            Toast.makeText(this, R.string.Audio_busy, Toast.LENGTH_SHORT).show()
            return false
        }
        if (ThemeUtils.isRecordingBusy()) {
            Toast.makeText(this, R.string.Audio_busy, Toast.LENGTH_SHORT).show()
            return false
        }
        getViewModel().setSideAndState(side)
        setSpeechState(true)
        val sourceLocale = getViewModel().sourceLocale.value
        val targetLocale = getViewModel().targetLocale.value
        // If either locale is missing, the engine keeps whatever language it last had. Otherwise
        // it uses the speaking side's language code, such as "en".
        if (sourceLocale != null && targetLocale != null) {
            when (getViewModel().side) {
                CommunicationActivity.LanguageSide.SOURCE -> {
                    getSttEngine().setLanguage(sourceLocale.language)
                }

                CommunicationActivity.LanguageSide.TARGET -> {
                    getSttEngine().setLanguage(targetLocale.language)
                }

                else -> {}
            }
        }
        requestAudioFocus()
        if (getViewModel().side == CommunicationActivity.LanguageSide.SOURCE) {
            // The 20 passed here matches the first value the countdown shows.
            adapter?.showListening(true, 20, mBinding.faceList)
        } else {
            adapter?.showListening(false, 20, mBinding.faceList)
        }
        startCountdown()
        getViewModel().stopTranslate()
        // The previous session is cancelled before a new one starts, so the engine begins from a
        // reset state.
        getSttEngine().cancelSpeech()
        getSttEngine().startSpeech()
        setSpeechState(true)
        return true
    }

    /**
     * Both buttons get the same tag, so isRecording sees the same state whichever side is
     * speaking. Only false re-enables the buttons and restores the side names. true leaves the
     * labels that startSpeak set.
     */
    fun setSpeechState(isRecording: Boolean) {
        mBinding.faceSourceSpeakBtn.setTag(R.id.view_speech_status, isRecording)
        mBinding.faceTargetSpeakBtn.setTag(R.id.view_speech_status, isRecording)
        Log.v("FaceToFace", "setSpeechState:isRecording:$isRecording")
        if (!isRecording) {
            mBinding.faceSourceSpeakBtn.isEnabled = true
            mBinding.faceTargetSpeakBtn.isEnabled = true
            getViewModel().targetName.value?.let {
                mBinding.faceTargetText.text = it
            }
            getViewModel().sourceName.value?.let {
                mBinding.faceSourceText.text = it
            }
        }
    }

    // 20 second listening countdown, ticking once per second
    fun startCountdown() {
        // Clearing first ensures only one countdown runs at a time.
        compositeDisposable.clear()
        // interval(0, 1 s) emits 0, 1, 2 and so on, and take(21) stops after 20. That gives 21
        // ticks: the first at once and the last after 20 seconds.
        val disposable = Observable.interval(0, 1, TimeUnit.SECONDS).take(21)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // LISTENER is set at subscription, before the first tick arrives.
                setTranslateStatus(CommunicationActivity.RecognitionState.LISTENER)
            }
            .doOnComplete {
                setSpeechState(true)
                stopVoice()
            }
            .doOnError {
                setSpeechState(false)
                it.printStackTrace()
            }
            .subscribe {
                Log.i("FaceToFace", "倒计时: it:$it")
                setSpeechState(true)
                // The shown value counts down as 20 - it: 20 on tick 0, 5 on tick 15 and 0 on tick
                // 20. At tick 20 the recording tags are also cleared.
                adapter?.showCountdown((20 - it).toInt(), mBinding.faceList)
                if (it == 20L) {
                    setSpeechState(false)
                }
            }
        compositeDisposable.add(disposable)
    }

    /**
     * The only writer of translateStatus. The separator lines make each transition easy to find in
     * the log.
     */
    fun setTranslateStatus(status: CommunicationActivity.RecognitionState) {
        translateStatus = status
        Log.v("FaceToFace", "----------------------------------------")
        Log.i("FaceToFace", "status:$status, :::")
        Log.v("FaceToFace", "----------------------------------------")
    }

    fun stopVoice() {
        Log.d("FaceToFace", "stopVoice:停止录音 ")
        getSttEngine().stopSpeech()
    }

    /**
     * Clears the countdown and the recording tags before translating, so no late tick marks the
     * screen as recording again. Each call observes the new LiveData from translate, and missing
     * data is treated as state 1.
     */
    fun translateText(partialText: String) {
        getViewModel().inputText.postValue(partialText)
        compositeDisposable.clear()
        setSpeechState(false)
        getViewModel().translate(partialText).observe(this) { resultWrapper ->
            val data = resultWrapper.getOrNull()
            val state = data?.state ?: 1
            val translationText = data?.translationText
            val targetLanguage = data?.targetLanguage
            val sourceLanguage = data?.sourceLanguage
            showTranslateResult(state, translationText, targetLanguage, sourceLanguage)
        }
    }

    fun showTranslateResult(
        state: Int,
        result: String?,
        targetLanguage: String?,
        sourceLanguage: String?,
    ) {
        // An empty or null target language shows the failure message at once, on the calling
        // thread, without checking state.
        if (targetLanguage.isNullOrEmpty()) {
            showTranslateFailure()
            return
        }
        Log.i("FaceToFace", "translate result--->state:$state result:$result targetLanguage:$targetLanguage sourceLanguage:$sourceLanguage")
        lifecycleScope.launch(Dispatchers.IO) {
            // State 0 builds a record on the IO dispatcher and shows it on the main thread. State
            // 1 shows the failure message on the main thread. Any other state does nothing.
            when (state) {
                0 -> {
                    // A null translation is stored as an empty string.
                    val record = translateViewModel.createRecord(getViewModel(), result ?: "", sourceLanguage, targetLanguage)
                    withContext(Dispatchers.Main) {
                        adapter?.showRecord(record, mBinding.faceList)
                    }
                }

                1 -> {
                    withContext(Dispatchers.Main) {
                        showTranslateFailure()
                    }
                }
            }
        }
    }

    /**
     * When the view model reports an error, its errorType selects the message language and "Please
     * try again later" is passed along. Otherwise SOURCE uses the source error label, and any
     * other side uses the target one.
     */
    fun showTranslateFailure() {
        if (getViewModel().isError()) {
            val text = LanguageStrings.getString(R.string.v_text_translat_error, this, getViewModel().errorType(), "Please try again later")
            Log.i("FaceToFace", "translaterFailure, text:$text, type:${getViewModel().errorType()}")
            adapter?.showMessage(text, mBinding.faceList)
            return
        }
        if (getViewModel().side == CommunicationActivity.LanguageSide.SOURCE) {
            adapter?.showMessage(errorText, mBinding.faceList)
        } else {
            adapter?.showMessage(targetErrorText, mBinding.faceList)
        }
    }

    /**
     * Resets the status, stops the countdown and clears the recording tags. Speech timeout, no
     * match and busy each get their own label, and every other code, including 10, gets the
     * recognition label. The side picks the language.
     */
    fun handleSttError(error: Int) {
        setTranslateStatus(CommunicationActivity.RecognitionState.EMPTY)
        compositeDisposable.clear()
        setSpeechState(false)
        if (getViewModel().side == CommunicationActivity.LanguageSide.SOURCE) {
            when (error) {
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> adapter?.showMessage(speechNoInputText, mBinding.faceList)
                SpeechRecognizer.ERROR_NO_MATCH -> adapter?.showMessage(speechRecognitionText, mBinding.faceList)
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> adapter?.showMessage(recognitionBusyText, mBinding.faceList)
                else -> adapter?.showMessage(speechRecognitionText, mBinding.faceList)
            }
        } else {
            when (error) {
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> adapter?.showMessage(targetSpeechNoInputText, mBinding.faceList)
                SpeechRecognizer.ERROR_NO_MATCH -> adapter?.showMessage(targetSpeechRecognitionText, mBinding.faceList)
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> adapter?.showMessage(targetRecognitionBusyText, mBinding.faceList)
                else -> adapter?.showMessage(targetSpeechRecognitionText, mBinding.faceList)
            }
        }
    }



    /**
     * Both the picker button and the side's text show the locale's display name.
     */
    private fun updateSourceLanguageLabel(locale: Locale) {
        mBinding.faceSourceLanguage.text = Locale.forLanguageTag(locale.toLanguageTag()).displayLanguage
        mBinding.faceSourceText.text = Locale.forLanguageTag(locale.toLanguageTag()).displayLanguage
    }

    private fun updateTargetLanguageLabel(locale: Locale) {
        mBinding.faceTargetLanguage.text = Locale.forLanguageTag(locale.toLanguageTag()).displayLanguage
        mBinding.faceTargetText.text = Locale.forLanguageTag(locale.toLanguageTag()).displayLanguage
    }

    /**
     * Holds up to two items from the listState pair, skipping nulls. If listState is null, the
     * list is empty.
     */
    private fun buildSourceList(): ArrayList<HistoryItem> {
        return ArrayList<HistoryItem>().apply {
            getViewModel().listState?.first?.let {
                add(it)
            }
            getViewModel().listState?.second?.let {
                add(it)
            }
        }
    }

}
