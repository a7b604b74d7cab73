// Stand-in for rebus permission-utils' PermissionEnum, which no registry serves. Called members only: one constant per
// Android permission the app names, and toString() giving its manifest permission string.
package rebus.permissionutils;

import android.Manifest;

public enum PermissionEnum {
    CAMERA(Manifest.permission.CAMERA),
    POST_NOTIFICATIONS(Manifest.permission.POST_NOTIFICATIONS),
    READ_CONTACTS(Manifest.permission.READ_CONTACTS),
    RECORD_AUDIO(Manifest.permission.RECORD_AUDIO),
    WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE);

    private final String permission;

    PermissionEnum(String permission) {
        this.permission = permission;
    }

    @Override
    public String toString() {
        return permission;
    }
}
