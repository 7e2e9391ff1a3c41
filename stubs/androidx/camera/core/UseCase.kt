// Stand-in for CameraX (a camera device can't be had here): a use case bound to the camera.
package androidx.camera.core

abstract class UseCase
