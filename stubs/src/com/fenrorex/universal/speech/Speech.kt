// Stand-in for the maker's unpublished speech interfaces and values: the members the library uses.
package com.fenrorex.universal.speech

import com.fenrorex.universal.entity.language.Language

interface IRecognition {
    fun callback(callback: IRecognitionCallback): IRecognition
    fun destroy()
    fun getRecognitionMode(): Int
    fun isRecognition(): Boolean
    fun startRecognition(config: RecognizeConfig)
    fun updateConfig(config: RecognizeConfig): IRecognition
    fun writeAudio(audio: ByteArray?)
    fun stopRecognition()
}

interface IRecognitionCallback {
    fun onResult(result: RecognitionResult)
    fun onError(session: Int, code: Int)
    fun onVolume(session: Int, volume: Int)
}

data class RecognizeConfig(val sessionId: Int, val recognizeMode: Int, val language: Language)

data class RecognitionResult(
    val language: Language,
    val text: String,
    val sessionId: Int,
    val isPartial: Boolean,
    val isFinal: Boolean
)
