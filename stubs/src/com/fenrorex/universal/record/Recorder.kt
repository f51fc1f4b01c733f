// Stand-in for the maker's unpublished recorder: the device's microphone through AudioRecord,
// 16 kHz mono 16-bit, read on its own thread and handed on in packets of 3200 bytes.
package com.fenrorex.universal.record

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

interface IRecordCallback {
    fun onStarted()
    fun onAudio(audio: ByteArray)
    fun onFinish()
    fun onError(code: Int)
}

object Recorder {
    private const val SAMPLE_RATE = 16000
    private const val PACKET_SIZE = 3200

    @Volatile
    private var callback: IRecordCallback? = null

    @Volatile
    private var recording = false

    fun setCallback(callback: IRecordCallback?) {
        this.callback = callback
    }

    fun isRecording(): Boolean = recording

    @Synchronized
    fun startRecord() {
        if (recording) return
        recording = true
        Thread { record() }.start()
    }

    fun stopRecord() {
        recording = false
    }

    private fun record() {
        val minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val audioRecord = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, maxOf(minSize, PACKET_SIZE * 2)).apply { startRecording() }
        } catch (e: Exception) {
            null
        }
        if (audioRecord?.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord?.release()
            recording = false
            callback?.onError(AudioRecord.ERROR)
            return
        }
        callback?.onStarted()
        val buffer = ByteArray(PACKET_SIZE)
        while (recording) {
            val read = audioRecord.read(buffer, 0, PACKET_SIZE)
            if (read > 0) callback?.onAudio(buffer.copyOf(read))
        }
        audioRecord.stop()
        audioRecord.release()
        callback?.onFinish()
    }
}
