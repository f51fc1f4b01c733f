/*
 * Runs a TsinghuaRecognition engine on shared Recorder audio in one of three fixed language
 * setups. Each start method first makes sure recording is running and sends every audio chunk to
 * writeAudio. It then builds a Language with provider 29 and starts recognition under the current
 * mSession. Callers pair each start with stop, which ends recording before recognition.
 */
package com.fenrorex.tsinghua

import android.content.Context

import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.record.IRecordCallback
import com.fenrorex.universal.record.Recorder
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.speech.RecognizeConfig

/**
 * Feeds Recorder audio into TsinghuaRecognition; results and errors are only logged.
 */
class TsinghuaTest (private val context: Context) {

    private var mEngine : TsinghuaRecognition? = null

    /**
     * Session id passed in every RecognizeConfig; it starts at 1, and once the recorder reports
     * onFinish, any later start sends -1 instead.
     */
    private var mSession : Int = 1

    init {
        mEngine = TsinghuaRecognition(context)

        // This callback is registered once here, so every later startRecognition reports to it;
        // volume updates are ignored.
        mEngine?.callback(object : IRecognitionCallback {
            override fun onResult(result: RecognitionResult) {
                Logger.d("recognizer result : $result")
            }

            override fun onError(session: Int, code: Int) {
                Logger.w("recognizer error : $code")
            }

            override fun onVolume(session: Int, volume: Int) {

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
                        mEngine?.writeAudio(audio)
                    }

                    override fun onFinish() {
                        // Nothing resets the session back to 1, so a second start after a finished
                        // recording runs with session -1.
                        mSession = -1
                    }

                })
    }

    fun startCN() {
        startRecord()

        // The three start methods differ only in this id (0, 3 or 18) and the language code.
        val language = Language().apply {
            setId(0)
            // If recognition is null, provider and language stay unset.
            recognition?.provider = 29
            recognition?.language = "cn"
        }
        Logger.i("language : $language")
        mEngine?.startRecognition(RecognizeConfig(mSession, 0, language))
    }

    fun startEN() {
        startRecord()

        val language = Language().apply {
            setId(3)
            recognition?.provider = 29
            recognition?.language = "en"
        }
        Logger.i("language : $language")

        mEngine?.startRecognition(RecognizeConfig(mSession, 0, language))
    }

    fun startJP() {
        startRecord()

        val language = Language().apply {
            setId(18)
            recognition?.provider = 29
            recognition?.language = "jp"
        }
        Logger.i("language : $language")

        mEngine?.startRecognition(RecognizeConfig(mSession, 0, language))
    }

    fun stop() {
        // Teardown runs in reverse of start: recorder, then stopRecognition.
        Recorder.stopRecord()
        // This is called even if no start method ran, because mEngine is always set in init.
        mEngine?.stopRecognition()
    }
}
