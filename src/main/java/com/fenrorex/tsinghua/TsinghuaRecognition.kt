/*
 * Runs on-device speech recognition by feeding recorder audio into an engine from TsinghuaEngine
 * and reporting volume, errors and a final text result through IRecognitionCallback.
 * startRecognition stores the config, resets the chunk index and starts the shared Recorder; its
 * onAudio callback loops back into writeAudio while isRunning is set. writeAudio batches chunks in
 * pairs and pushes them to the engine with a rising index. When the recorder finishes, the
 * leftover bytes go out under a negated index, and after a one-second wait the engine's result is
 * post-processed by language id and delivered. A broadcast receiver registered in init passes
 * language ids from packet-update intents to TsinghuaEngine.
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
import com.fenrorex.universal.speech.RecognizeConfig
import com.fenrorex.universal.utils.Utils
import com.freeneb.fnasr.AsrEngine
import com.freeneb.fnasr.PostProcess

class TsinghuaRecognition(private val context: Context) : IRecognition {

    private val ACTION_PACKET_UPDATE = "com.fenrorex.ai.local.PacketUpdate"


    private val EXTRA_LANGID = "LanguageId"

    private var isRecognizing = false


    /**
     * Upper bound, in bytes, on how much of a batch is handed to the volume meter.
     */
    private val VOLUME_MEASURE_MAX = 1024 * 4

    private fun register() {
        val filter = IntentFilter()
        filter.addAction(ACTION_PACKET_UPDATE)
        // From Android 13 on, only this app's own broadcasts may release and rebuild an engine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else context.registerReceiver(mReceiver, filter)
    }

    /**
     * Catches the exception unregisterReceiver throws for a receiver that isn't registered, so the
     * first call from init does not fail.
     */
    private fun unregister() {
        try {
            context.unregisterReceiver(mReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each time the engine for langId is missing, error 5004 is sent to the callback. writeAudio
     * reaches this lookup twice per batch, so a missing engine can report several errors in one
     * write.
     */
    private fun getEngine(langId: Int): AsrEngine? {
        val engine = TsinghuaEngine.getEngine(langId)
        if (engine == null) {
            mCallback?.onError(getSessionId(), 5004)
        }
        return engine
    }

    private fun getEngine(language: Language): AsrEngine? {
        return getEngine(language.id)
    }

    /**
     * Falls back to -1 while no config has been stored.
     */
    private fun getSessionId(): Int {
        return mConfig?.sessionId ?: -1
    }


    /**
     * A missing LanguageId extra gives -1, which is still passed on to TsinghuaEngine together
     * with the true flag.
     */
    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && intent.action == ACTION_PACKET_UPDATE) {
                intent.getIntExtra(EXTRA_LANGID, -1).let {
                    TsinghuaEngine.getEngine(it, true)
                }
            }
        }
    }

    /**
     * Unregistering before registering keeps a single registration of mReceiver for this instance.
     */
    init {
        TsinghuaEngine.initKeyManager()
        unregister()
        register()
    }

    private var mCallback: IRecognitionCallback? = null

    override fun callback(callback: IRecognitionCallback): IRecognition {
        mCallback = callback
        return this
    }

    override fun destroy() {
        unregister()
        stopRecognition()
    }

    override fun getRecognitionMode(): Int {
        return mConfig?.recognizeMode ?: -1
    }

    override fun isRecognition(): Boolean {
        return isRecognizing
    }


    /**
     * mIndex restarts at 1, so each session numbers its chunks from the start.
     */
    override fun startRecognition(config: RecognizeConfig) {

        mConfig = config.copy()
        mIndex = 1
        // The branch below reports a missing engine once.
        TsinghuaEngine.getEngine(config.language.id)?.run {

            startRecord(config.sessionId)
            isRunning = true

        } ?: let {

            Logger.w("start local asr error, engine no init")
            mCallback?.onError(getSessionId(), 5004)
        }

        isRecognizing = true
    }

    /**
     * Gates Recorder.onAudio: once stopRecognition clears it, late chunks are dropped instead of
     * being written.
     */
    private var isRunning = false


    override fun updateConfig(config: RecognizeConfig): IRecognition {
        mConfig = config
        return this
    }

    /**
     * mLimit is the byte count held in mBuffer, and mCount is the number of chunks added since the
     * last flush.
     */
    private var mLimit = 0
    private var mCount = 0
    private val mBuffer = ByteArray(16 * 1024)


    private var mConfig: RecognizeConfig? = null
    /**
     * Audio is appended to mBuffer and sent only on every second chunk. For example, two 640-byte
     * chunks give mLimit 1280; that many bytes are copied out, pushed to the engine and logged as
     * a partial result, and then mLimit returns to 0.
     */
    override fun writeAudio(audio: ByteArray?) {

        if (audio == null || audio.isEmpty())
            return

        mCount++

        System.arraycopy(audio, 0, mBuffer, mLimit, audio.size)

        mLimit += audio.size
        if (mCount >= 2) {

            mCount = 0
            val data = ByteArray(mLimit)
            System.arraycopy(mBuffer, 0, data, 0, mLimit)

            putAudioData(data)
            processTransitResult(getSessionId(), mConfig?.language?.id ?: -1)
            mLimit = 0
        }

    }

    /**
     * The recorder is stopped only while a session is active; both flags are cleared in either
     * case.
     */
    override fun stopRecognition() {

        if (isRecognizing) {
            stopRecord()
        }
        isRecognizing = false
        isRunning = false
    }

    /**
     * Returns true whenever an engine was found, even if putData threw. Volume is measured before
     * the data is pushed.
     */
    private fun putAudioData(audio: ByteArray): Boolean {
        var state = false
        mConfig?.language?.let { lang ->

            getEngine(lang)?.let {
                state = true
                measureVolume(audio)
                try {
                    it.putData(audio, audio.size, mIndex++)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        return state
    }


    /**
     * The partial result is only logged; nothing is sent to the callback here.
     */
    private fun processTransitResult(session: Int, langId: Int) {
        val engine = getEngine(langId)

        val result = engine?.result ?: ""

        Logger.i("local recognizer result : " + result)
    }


    /**
     * Ids 0, 3 and 18 go through PostProcess.processCN, processEN and processJP; any other id
     * keeps the raw text. A null engine yields an empty string, which is still delivered as a
     * result.
     */
    private fun processResult(session: Int, language: Language) {

        val engine = getEngine(language)
        val result = engine?.result ?: ""
        val fResult = when (language.id) {
            0 -> PostProcess.processCN(result)
            3 -> PostProcess.processEN(result)
            18 -> {
                PostProcess.processJP(result)
            }
            else -> result
        }


        Logger.i("local recognizer result : " + fResult)

        mCallback?.onResult(RecognitionResult(language, fResult, session, false, true))
    }

    /**
     * Batches shorter than 4096 bytes are measured whole. Longer ones are cut to their first 4096
     * bytes, so a 6000-byte batch is measured on bytes 0 to 4095.
     */
    private fun measureVolume(audio: ByteArray) {
        val length = audio.size

        if (length > 0) {
            val data = if (VOLUME_MEASURE_MAX > length) audio else audio.copyOfRange(0, VOLUME_MEASURE_MAX)
            val volume = Utils.volumeMeasure(data)
            mCallback?.onVolume(getSessionId(), volume)
        }
    }


    /**
     * Sequence number passed with each putData call. It is post-incremented per chunk and negated
     * at finish.
     */
    private var mIndex = -1


    /**
     * Replaces any callback already set on the shared Recorder, and starts recording only if it is
     * not already running.
     */
    private fun startRecord(session: Int) {
        Logger.i("local asr start record")
        Recorder.setCallback(object : IRecordCallback {

            override fun onStarted() {

            }

            override fun onAudio(audio: ByteArray) {

                if (isRunning) {
                    writeAudio(audio)
                }
            }

            override fun onFinish() {

                // After three pushed batches mIndex is 4. It becomes -4 here, and the final
                // putData sends -4 before the increment leaves -3.
                mIndex = -mIndex
                Logger.i("stop write audio : " + mIndex)

                if (mLimit > 0) {
                    val data = ByteArray(mLimit)
                    System.arraycopy(mBuffer, 0, data, 0, mLimit)
                    putAudioData(data)
                } else {
                    // With nothing buffered, a one-byte array is sent so that the negated index
                    // still reaches the engine.
                    putAudioData(ByteArray(1))
                }
                // The leftover is sent: the next session starts with an empty buffer.
                mLimit = 0
                mCount = 0

                // Blocks the recorder's callback thread for one second before the result is read.
                sleep(1000)

                mConfig?.language?.let { processResult(session, it) }
            }

            override fun onError(code: Int) {
                mCallback?.onError(getSessionId(), code)
            }
        })

        if (!Recorder.isRecording()) {
            Recorder.startRecord()
        }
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
