package co.valmera.app.utils

import android.content.Context
import android.os.Environment
import java.io.File
import java.io.IOException

/** Files for voice notes recorded in the app. */
object AudioFileHelper {

    /** A new empty .m4a file in the app's music folder (its cache when there is none); null when it can't be made. */
    @JvmStatic
    fun createRecordingFile(context: Context): File? = try {
        File.createTempFile("voice_note_", ".m4a", context.getExternalFilesDir(Environment.DIRECTORY_MUSIC) ?: context.cacheDir)
    } catch (e: IOException) {
        ErrorLogger.logException(e)
        null
    }
}
