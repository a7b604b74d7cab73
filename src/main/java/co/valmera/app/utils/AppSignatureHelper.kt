package co.valmera.app.utils

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.security.MessageDigest

/**
 * The app's SMS Retriever hash: the first 11 base64 characters of SHA-256("package signature"), which an OTP SMS must
 * carry for the retriever to hand it to this app.
 */
class AppSignatureHelper(private val context: Context) {

    @Suppress("DEPRECATION")
    val appSignatures: List<String>
        get() = try {
            val signatures = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
            signatures.orEmpty().map { hash(context.packageName, it.toCharsString()) }
        } catch (e: PackageManager.NameNotFoundException) {
            emptyList()
        }

    private fun hash(packageName: String, signature: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest("$packageName $signature".toByteArray())
        return Base64.encodeToString(digest.copyOfRange(0, 9), Base64.NO_PADDING or Base64.NO_WRAP).substring(0, 11)
    }
}
