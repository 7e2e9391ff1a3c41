package io.brarotix.packages.plugin.services.user.appBundleId

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

/**
 * Holds the app's package name and version once initialize or initializeForTest has run, and the
 * device's id once initialize has run; reading a property before that throws, because the backing
 * fields are lateinit.
 */
internal object AppBundleIdService {

    private lateinit var _appBundleId: String

    private lateinit var _appVersion: String

    private lateinit var _deviceId: String

    internal val appBundleId: String
        get() = _appBundleId

    internal val appVersion: String
        get() = _appVersion

    /**
     * The id Android gives this app on this device (ANDROID_ID), unlike the build label shared by
     * every device on the same firmware.
     */
    internal val deviceId: String
        get() = _deviceId

    @Throws(PackageManager.NameNotFoundException::class)
    internal fun initialize(context: Context) {
        val packageManager: PackageManager = context.packageManager
        val packageName: String = context.packageName
        // From TIRAMISU on, getPackageInfo takes PackageInfoFlags; older releases only have the
        // int-flags overload.
        val packageInfo: PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(0)
            )
        } else {
            // For older Android versions, this approach is still valid
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0)
        }
        _appBundleId = packageInfo.packageName
        _appVersion = packageInfo.versionName!!
        _deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    internal fun initializeForTest() {
        _appBundleId = "io.brarotix.custom.siip"
        _appVersion = ""
    }
}
