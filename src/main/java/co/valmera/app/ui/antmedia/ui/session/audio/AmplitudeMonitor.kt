/*
 * Captures 16 kHz mono 16-bit PCM from the microphone on a daemon thread. The volatile thread
 * field is both handle and stop signal: start() sets it, the read loop runs only while it still
 * names the running thread, and stop() clears it so the loop exits after its current read and
 * releases the recorder.
 */
package co.valmera.app.ui.antmedia.ui.session.audio

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

/** Reads the microphone on its own thread and hands every block to the listener, from start() until stop(). */
class AmplitudeMonitor(private val listener: AudioDataListener) {

    @Volatile
    private var thread: Thread? = null

    @SuppressLint("MissingPermission")
    fun start() {
        // While a thread is set, a second start() does nothing, so only one recorder runs.
        if (thread != null) return
        val size = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            .coerceAtLeast(MIN_BUFFER)
        Thread {
            val record = try {
                AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
            } catch (e: RuntimeException) {
                null
            }
            if (record == null || record.state != AudioRecord.STATE_INITIALIZED) {
                record?.release()
                if (thread === Thread.currentThread()) thread = null
                return@Thread
            }
            val buffer = ByteArray(size)
            record.startRecording()
            while (thread === Thread.currentThread()) {
                val read = record.read(buffer, 0, buffer.size)
                // The buffer is reused, so each block is copied to the bytes actually read; a
                // negative read is an error code and ends the loop.
                if (read > 0) listener.onAudioData(buffer.copyOf(read)) else if (read < 0) break
            }
            record.stop()
            record.release()
        }.apply { isDaemon = true; thread = this }.start()
    }

    fun stop() {
        thread = null
    }

    private companion object {
        const val RATE = 16000
        const val MIN_BUFFER = 2048
    }
}
