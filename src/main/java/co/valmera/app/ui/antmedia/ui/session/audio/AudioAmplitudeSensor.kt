package co.valmera.app.ui.antmedia.ui.session.audio

/** The loudness of the latest microphone block: the peak absolute value of its 16-bit little-endian samples. */
class AudioAmplitudeSensor {

    @Volatile
    private var amplitude: Int? = null

    fun feed(data: ByteArray) {
        var peak = 0
        var i = 0
        while (i + 1 < data.size) {
            val sample = (data[i].toInt() and 0xFF) or (data[i + 1].toInt() shl 8)
            peak = maxOf(peak, kotlin.math.abs(sample.toShort().toInt()))
            i += 2
        }
        amplitude = peak
    }

    /** Null until a block has been fed. */
    fun getAmplitude(): Int? = amplitude
}
