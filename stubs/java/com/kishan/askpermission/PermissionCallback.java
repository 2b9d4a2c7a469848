/*
 * Stand-in for com.kishan.askpermission.PermissionCallback (a permission helper no registry
 * serves): what AskPermission reports once the user has answered.
 */
package com.kishan.askpermission;

public interface PermissionCallback {

    void onPermissionsGranted(int requestCode);

    void onPermissionsDenied(int requestCode);
}
