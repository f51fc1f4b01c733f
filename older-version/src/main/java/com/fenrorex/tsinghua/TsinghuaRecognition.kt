/*
 * Runs local speech recognition by feeding audio to an AsrEngine from TsinghuaEngine and reporting
 * volume, results and errors through the registered IRecognitionCallback. writeShortAudio is
 * driven by a state code. State 0 sends one packet and reads its result at once, 1 starts the
 * shared Recorder, 2 batches Recorder packets in pairs, and 3 stops recording. When the Recorder
 * finishes, the leftover buffer is sent with a negative index, and the post-processed result is
 * delivered. A receiver registered at construction makes TsinghuaEngine fetch an engine again, and
 * destroy unregisters it.
 */
package com.fenrorex.tsinghua

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.record.IRecordCallback
import com.fenrorex.universal.record.Recorder
import com.fenrorex.universal.speech.IRecognition
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.utils.Utils
import com.freeneb.fnasr.AsrEngine
import com.freeneb.fnasr.PostProcess

class TsinghuaRecognition(private val context: Context) : IRecognition {
    /**
     * Volume is measured on at most the first 4096 bytes of each packet.
     */
    private val VOLUME_MEASURE_MAX = 4096

    private var workMode = -1
    private var isRecognizing = false
    private var mCallback: IRecognitionCallback? = null
    private var mLanguage: Language? = null
    //音频顺序
    private var mIndex = -1
    /**
     * Recorder audio is dropped until state 1 sets this, and state 3 clears it again.
     */
    private var isRunning = false

    /**
     * Holds the packets waiting for a flush, so two consecutive state-2 packets must total no more
     * than 16384 bytes or arraycopy throws.
     */
    private val mBuffer = ByteArray(16 * 1024)
    /**
     * mLimit counts the bytes held in mBuffer, and mCount counts the packets held since the last
     * flush.
     */
    private var mLimit = 0
    private var mCount = 0

    private val ACTION_PACKET_UPDATE = "com.fenrorex.ai.local.PacketUpdate"
    private val EXTRA_LANGID = "LanguageId"
    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                val action = intent.action
                if (action == ACTION_PACKET_UPDATE) {
                    val languageId = intent.getIntExtra(EXTRA_LANGID, -1)
                    // A missing extra gives -1, which is still passed on with the flag set to
                    // true.
                    TsinghuaEngine.getEngine(languageId, true)
                }
            }
        }
    }

    init {
        TsinghuaEngine.initKeyManager()
        register()
    }

    private fun register() {
        val filter = IntentFilter()
        filter.addAction(ACTION_PACKET_UPDATE)
        // From Android 13 on, only this app's own broadcasts may release and rebuild an engine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else context.registerReceiver(mReceiver, filter)
    }

    private fun unregister() {
        // Unregistering a receiver that is not registered throws, so a second destroy only prints
        // the trace.
        try {
            context.unregisterReceiver(mReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Every failed lookup reports 5004. In state 0 with no engine, the putData lookup and the
     * processResult lookup each report it, so it arrives twice, and an empty result is then
     * delivered.
     */
    private fun getEngine(languageId: Int): AsrEngine? {
        val engine = TsinghuaEngine.getEngine(languageId)
        if (engine == null) {
            mCallback?.onError(5004)
        }
        return engine
    }

    private fun getEngine(language: Language): AsrEngine? {
        return getEngine(language.id)
    }


    override fun callback(callback: IRecognitionCallback): IRecognition {
        this.mCallback = callback
        return this
    }

    /**
     * stopRecognition here only clears isRecognizing.
     */
    override fun destroy() {
        unregister()
        stopRecognition()
    }

    override fun getRecognitionMode(): Int {
        return workMode
    }

    override fun isRecognition(): Boolean {
        return isRecognizing
    }

    override fun languageSwitcher(language: Language): IRecognition {
        this.mLanguage = language
        return this
    }

    /**
     * Only mode 1 looks up an engine, and the engine is discarded, so the lookup's only effect is
     * the 5004 report when none exists.
     */
    override fun startRecognition(mode: Int, language: Language) {
        workMode = mode
        this.mLanguage = language
        isRecognizing = true
        when (workMode) {
            1 -> {
                getEngine(language)
            }
        }
    }

    /**
     * Recording itself is stopped by state 3 of writeShortAudio.
     */
    override fun stopRecognition() {
        isRecognizing = false
    }

    override fun writeFileAudio(session: Int, audioFile: String) {
    }

    override fun writeShortAudio(state: Int, session: Int, audio: ByteArray?) {
        when (state) {
            0 -> {
                // A state-0 packet must be over 1024 bytes. mLanguage must be set, or the !!
                // throws.
                if (audio != null && audio.size > 1024) {
                    measureVolume(audio)
                    getEngine(mLanguage!!)?.putData(audio, audio.size, 1)
                    processResult(session, mLanguage!!)
                }else{
                    mCallback?.onError(1005)
                }
            }
            1 -> {
                // Packet indexes restart at 1 for every session and rise by one with each batched
                // putData.
                mIndex = 1
                // A new session starts with an empty buffer.
                mLimit = 0
                mCount = 0
                if (mLanguage != null && getEngine(mLanguage!!) != null) {
                    startRecord(session)
                    // isRunning is set only after the Recorder is started, so packets that arrive
                    // in between are dropped.
                    isRunning = true
                } else {
                    Logger.w("start local asr error, " + when (mLanguage != null) {
                        true -> "engine no init"
                        else -> "invalid language: $mLanguage"
                    })
                    // Reports 5004 when a language is set but has no engine, and 1005 when no
                    // language is set.
                    mCallback?.onError(when (mLanguage != null) {
                        true -> 5004
                        else -> 1005
                    })
                }
            }
            2 -> {
                if (audio == null || audio.isEmpty()) return
                mCount++
                System.arraycopy(audio, 0, mBuffer, mLimit, audio.size)
                mLimit += audio.size
                // For example, two 3200-byte packets become one 6400-byte putData, and mLimit then
                // returns to 0.
                if (mCount >= 2) {
                    mCount = 0
                    val data = ByteArray(mLimit)
                    System.arraycopy(mBuffer, 0, data, 0, mLimit)
                    putAudioData(data)
                    // This only logs the partial result. Only processResult sends a result to the
                    // callback.
                    processTransitResult(session, mLanguage?.id ?: -1)
                    mLimit = 0
                }
            }
            3 -> {
                // Cleared before stopRecord, so packets that arrive during shutdown are not
                // written.
                isRunning = false
                stopRecord()
            }
        }
    }

    override fun writeStreamAudio(audio: ByteArray) {
    }

    private fun processTransitResult(session: Int, languageId: Int) {
        val result = getEngine(languageId)?.result ?: ""
        Logger.i("local recognizer result : " + result)
    }

    private fun processResult(session: Int, language: Language) {
        val preResult = getEngine(language)?.result ?: ""
        // Ids 0, 3 and 18 go through processCN, processEN and processJP. Any other language gets
        // the raw text.
        val result = when (language.id) {
            0 -> {
                PostProcess.processCN(preResult)
            }
            3 -> {
                PostProcess.processEN(preResult)
            }
            18 -> {
                PostProcess.processJP(preResult)
            }
            else -> preResult
        }
        Logger.i("local recognizer result : " + result)
        mCallback?.onResult(RecognitionResult(language, result, session, false, true))
    }

    /**
     * Returns true whenever an engine exists, even if putData threw and was logged.
     */
    private fun putAudioData(audio: ByteArray): Boolean {
        var voice = false
        mLanguage?.run {
            getEngine(this)?.run {
                voice = true
                measureVolume(audio)
                try {
                    // Sends the current index, then increments it.
                    putData(audio, audio.size, mIndex++)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return voice
    }

    private fun measureVolume(audio: ByteArray) {
        if (audio.isNotEmpty()) {
            // A 3200-byte packet is measured whole, while a 6400-byte batch is cut to its first
            // 4096 bytes.
            val buffer = if (VOLUME_MEASURE_MAX > audio.size) {
                audio
            } else {
                audio.copyOfRange(0, VOLUME_MEASURE_MAX)
            }
            val decibel = Utils.volumeMeasure(buffer)
            mCallback?.onVolume(decibel)
        }
    }

    private fun startRecord(session: Int) {
        Logger.i("local asr start record")
        // Replaces any callback the shared Recorder already had.
        Recorder.setCallback(object : IRecordCallback {
            override fun onAudio(audio: ByteArray) {
                when (isRunning) {
                    true -> writeShortAudio(2, session, audio)
                }
            }

            override fun onError(code: Int) {
                mCallback?.onError(code)
            }

            override fun onFinish() {
                // A negative index marks the last packet. After five putData calls mIndex is 6, so
                // the final packet is sent as -6.
                mIndex = -mIndex
                Logger.i("stop write audio : " + mIndex)
                // The final putData always happens. With nothing left over, a single zero byte
                // carries the negative index. mLimit and mCount stay as they are until state 1
                // resets them.
                val data = if (mLimit > 0) {
                    val buffer = ByteArray(mLimit)
                    System.arraycopy(mBuffer, 0, buffer, 0, mLimit)
                    buffer
                } else ByteArray(1)
                putAudioData(data)
                // Blocks this callback's thread for one second before the final result is read.
                sleep(1000)
                processResult(session, mLanguage!!)
            }

            override fun onStarted() {
            }
        })
        // Starts the Recorder only if it is not already recording.
        if (!Recorder.isRecording()) Recorder.startRecord()
    }

    private fun stopRecord() {
        Logger.i("stop record")
        Recorder.stopRecord()
    }

    private fun sleep(time: Long) {
        try {
            Thread.sleep(time)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
