package co.valmera.app.utils

import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import co.valmera.app.ValmeraApplication

import rebus.permissionutils.PermissionEnum

/**
 * A permission request a screen makes, with the code its result comes back under. The kind tells the screen what the
 * permissions were for.
 */
sealed class PermissionUseCase(private val requestCode: Int, val permissions: Array<PermissionEnum>) {

    class Request(requestCode: Int, permissions: Array<PermissionEnum>) : PermissionUseCase(requestCode, permissions)

    class StoragePermission(requestCode: Int, permissions: Array<PermissionEnum>) : PermissionUseCase(requestCode, permissions)

    class CameraStoragePermission(requestCode: Int, permissions: Array<PermissionEnum>) :
        PermissionUseCase(requestCode, permissions)

    class MicrophonePermission(requestCode: Int, permissions: Array<PermissionEnum>) :
        PermissionUseCase(requestCode, permissions)

    fun requestCode(): Int = requestCode

    /** Whether the app holds every one of the permissions now. */
    fun isGranted(): Boolean = permissions.all {
        ContextCompat.checkSelfPermission(ValmeraApplication.context, it.toString()) == PackageManager.PERMISSION_GRANTED
    }
}
