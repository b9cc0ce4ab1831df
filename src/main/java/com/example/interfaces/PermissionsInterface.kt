package com.example.interfaces

/**
 * Answer of BaseActivity.askPermissions: all asked permissions granted, or at least one refused.
 */
interface PermissionsInterface {

    fun onPermissionsGranted()

    fun onPermissionsDenied(isPermanentlyDenied: Boolean)
}
