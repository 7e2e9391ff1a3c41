/*
 * Builds the multipart body for re-onboarding with a driver's licence card. It takes the shared
 * parts from ReonboardRequest and then appends the card's dataGroup1 bytes as an octet-stream file
 * part.
 */
package io.brarotix.packages.plugin.connectors.onboarding.http.reonboard

import io.brarotix.packages.plugin.mrtd.cards.driversLicenseCard.DriversLicenseCard
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class ReonboardDriversLicenseRequest(
    driversLicenseCard: DriversLicenseCard,
    appBundleId: String
) : ReonboardRequest(driversLicenseCard, appBundleId) {
    internal override fun toMultipartData(): MultipartBody {
        val builder = buildMultipartBody()
        // This cast cannot fail, because the constructor only accepts a DriversLicenseCard and
        // mrtdCard is a val.
        val driversLicenseCard = mrtdCard as DriversLicenseCard

        builder.addFormDataPart(
            "dataGroup1",
            "dataGroup1.bin",
            RequestBody.create(MediaType.get("application/octet-stream"), driversLicenseCard.dataGroup1!!)
        )

        return builder.build()
    }
}
