/*
 * Plain exception with a fixed message for when camera permission isn't granted.
 */
package io.brarotix.packages.plugin.exceptions

class CameraPermissionNotGrantedException :
    Exception(
        "Permission for camera is not granted"
    )
