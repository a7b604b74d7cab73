package co.valmera.app.utils

import rebus.permissionutils.PermissionEnum

/** Maps manifest permission strings to the PermissionEnum constants the permission requests take. */
object PermissionHelper {

    @JvmStatic
    fun getPermissionEnums(vararg permissions: String): Array<PermissionEnum> =
        getPermissionEnumsList(*permissions).toTypedArray()

    @JvmStatic
    fun getPermissionEnumsList(vararg permissions: String): List<PermissionEnum> =
        permissions.mapNotNull { permission -> PermissionEnum.values().firstOrNull { it.toString() == permission } }
}
