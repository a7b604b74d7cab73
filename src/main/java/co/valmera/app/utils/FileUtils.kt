package co.valmera.app.utils

import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap

import androidx.core.content.FileProvider

import co.valmera.app.R
import co.valmera.app.data.model.notices.history.Attachment

import java.io.File

/** Picked and downloaded files: their paths, kinds and sizes, and opening them in another app. */
object FileUtils {
    private const val MIN_SIZE = 1024L
    private const val MAX_SIZE = 40L * 1024 * 1024

    /** Shows the file in an app that views its type, through the app's FileProvider. */
    @JvmStatic
    fun openFile(context: Context, file: File) {
        val uri = FileProvider.getUriForFile(context, context.getString(R.string.valmera_provider_authority), file)
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            ErrorLogger.logException(e)
        }
    }

    /**
     * A local path for a picked file: a file uri's own path, or for a content uri a copy in the app's cache named as the
     * provider names it. Anything else is taken to be a path already.
     */
    @JvmStatic
    fun getPathFromUri(context: Context, uriText: String): String? {
        val uri = Uri.parse(uriText)
        return when (uri.scheme) {
            ContentResolver.SCHEME_FILE -> uri.path
            ContentResolver.SCHEME_CONTENT -> {
                val name = File(displayName(context, uri) ?: uri.lastPathSegment ?: "picked_file").name
                    .takeUnless { it.isEmpty() || it == "." || it == ".." } ?: "picked_file"
                val copy = File(context.cacheDir, name)
                context.contentResolver.openInputStream(uri)?.use { input -> copy.outputStream().use { input.copyTo(it) } }
                    ?: return null
                copy.path
            }
            else -> uriText
        }
    }

    @JvmStatic
    fun isImage(mimeType: String?): Boolean = mimeType?.startsWith("image/") == true

    @JvmStatic
    fun isAudio(mimeType: String?): Boolean = mimeType?.startsWith("audio/") == true

    /** PDFs, text and office documents. */
    @JvmStatic
    fun isDocument(mimeType: String?): Boolean = mimeType != null &&
        (mimeType.startsWith("text/") || mimeType == "application/pdf" || mimeType.startsWith("application/msword") ||
            mimeType.startsWith("application/vnd.ms-") || mimeType.startsWith("application/vnd.openxmlformats-officedocument"))

    /** Uploads are from 1 KB to 40 MB. */
    @JvmStatic
    fun isValidSize(file: File): Boolean = file.length() in MIN_SIZE..MAX_SIZE

    /** The app's own download folder; null while shared storage is unavailable. */
    @JvmStatic
    fun getDownloadDir(context: Context): File? = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)

    /** The file of that name in the download folder, whether or not it has been downloaded yet. */
    @JvmStatic
    fun getFile(context: Context, name: String?): File? = name?.let { getDownloadDir(context)?.let { dir -> File(dir, name) } }

    private fun displayName(context: Context, uri: Uri): String? =
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }

    /** A picked file as an attachment still to upload: its local path, name and extension, and no url yet. */
    @JvmStatic
    fun fromUri(uriText: String, context: Context): Attachment {
        val path = getPathFromUri(context, uriText) ?: uriText
        return Attachment().apply {
            url = ""
            localPath = path
            fileName = File(path).name
            format = File(path).extension
            pathUri = Uri.parse(uriText)
        }
    }

    /** The picked uris of the attachments that came from a picker. */
    @JvmStatic
    fun getUris(attachments: List<Attachment>): List<Uri> = attachments.mapNotNull { it.pathUri }
}
