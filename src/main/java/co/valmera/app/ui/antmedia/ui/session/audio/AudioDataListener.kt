package co.valmera.app.ui.antmedia.ui.session.audio

/** Receives each block of 16-bit PCM microphone data the monitor reads. */
interface AudioDataListener {
    fun onAudioData(data: ByteArray)
}
