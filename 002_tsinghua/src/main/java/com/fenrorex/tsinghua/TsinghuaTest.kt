package com.fenrorex.tsinghua

import android.content.Context

import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.record.IRecordCallback
import com.fenrorex.universal.record.Recorder
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.RecognitionResult

/**
 * Feeds Recorder audio into TsinghuaRecognition; results and errors are only logged.
 */
class TsinghuaTest (private val context: Context) {

    private var mEngine : TsinghuaRecognition? = null

    private var mSession : Int = 0

    init {
        mSession = 1
        mEngine = TsinghuaRecognition(context)

        mEngine?.callback(object : IRecognitionCallback {
            override fun onBeginSpeech() {

            }

            override fun onResult(result: RecognitionResult) {
                Logger.d("recognizer result : $result")
            }

            override fun onError(code: Int) {
                Logger.w("recognizer error : $code")
            }

            override fun onException(code: Int) {

            }

            override fun onFinished() {

            }

            override fun onAudio(audio: ByteArray) {

            }

            override fun onVolume(volume: Int) {

            }

            override fun onEndSpeech() {
            }

        })
    }

    private fun startRecord() {
        // Calling another start method without stop() reuses the running recorder, but the
        // callback below is still replaced.
        if (!Recorder.isRecording()) {
            Recorder.startRecord()
        }

        Recorder.setCallback(object : IRecordCallback { override fun onStarted() {
                    }

                    override fun onError(code: Int) {
                    }

                    override fun onAudio(audio: ByteArray) {
                        // Each recorded chunk goes in with state 2; the full order is state 1 with
                        // no audio at start, 2 per chunk, then 3 with no audio in stop().
                        mEngine?.writeShortAudio(2 ,0, audio)
                    }

                    override fun onFinish() {
                        mSession = -1
                    }

                })
    }

    fun startCN() {
        startRecord()

        val language = Language().apply {
            setId(0)
            // If recognition is null, provider and language stay unset.
            recognition?.provider = 29
            recognition?.language = "cn"
        }
        Logger.i("language : $language")
        mEngine?.startRecognition(0, language)

        // 先写入空 audio（状态 1）
        mEngine?.writeShortAudio(1, 0, null)
    }

    fun startEN() {
        startRecord()

        val language = Language().apply {
            setId(3)
            recognition?.provider = 29
            recognition?.language = "en"
        }
        Logger.i("language : $language")

        mEngine?.startRecognition(0, language)

        // 先写入空 audio（状态 1）
        mEngine?.writeShortAudio(1, 0, null)
    }

    fun startJP() {
        startRecord()

        val language = Language().apply {
            setId(18)
            recognition?.provider = 29
            recognition?.language = "jp"
        }
        Logger.i("language : $language")

        mEngine?.startRecognition(0, language)

        // 先写入空 audio（状态 1）
        mEngine?.writeShortAudio(1, 0, null)
    }

    fun stop() {
        // Teardown runs in reverse of start: recorder, then the state-3 write, then
        // stopRecognition.
        Recorder.stopRecord()
        mEngine?.writeShortAudio(3, 0, null)
        mEngine?.stopRecognition()
    }
}
