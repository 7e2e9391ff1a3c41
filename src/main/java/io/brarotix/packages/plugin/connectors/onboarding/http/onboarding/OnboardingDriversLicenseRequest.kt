/*
 * Builds the onboarding multipart form for a driver's license. The inherited builder supplies the
 * SOD, photo, app bundle id, device id and public key parts, and this class appends the card's
 * dataGroup1 bytes.
 */
package io.brarotix.packages.plugin.connectors.onboarding.http.onboarding

import io.brarotix.packages.plugin.mrtd.cards.driversLicenseCard.DriversLicenseCard

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

internal class OnboardingDriversLicenseRequest(driversLicenseCard: DriversLicenseCard, appBundleId: String, deviceId: String, publicKey: String) : OnboardingRequest(driversLicenseCard, appBundleId, deviceId, publicKey) {
    override fun toMultipartData(): MultipartBody {
        val multipart = buildMultipartBody()

        // The cast lets dataGroup1 resolve; a non-driver's-license card throws ClassCastException,
        // and a null dataGroup1 fails at the !! assertion.
        mrtdCard as DriversLicenseCard

        multipart.addFormDataPart(
            "dataGroup1",
            "dataGroup1.bin",
            RequestBody.create(MediaType.get("application/octet-stream"), mrtdCard.dataGroup1!!)
        )

        return multipart.build()
    }
}
