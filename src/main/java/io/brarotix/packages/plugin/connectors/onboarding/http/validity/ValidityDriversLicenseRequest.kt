/*
 * Builds the multipart body for a validity check of a driver's licence card. It contains the
 * efSodFile and photoFile parts from ValidityRequest, then dataGroup1, and carries no appBundleId.
 */
package io.brarotix.packages.plugin.connectors.onboarding.http.validity

import io.brarotix.packages.plugin.mrtd.cards.driversLicenseCard.DriversLicenseCard
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class ValidityDriversLicenseRequest(driversLicenseCard: DriversLicenseCard) : ValidityRequest(driversLicenseCard) {
    internal override fun toMultipartData(): MultipartBody {
        val builder = buildMultipartBody()
        // This cast cannot fail, since the constructor only accepts a DriversLicenseCard.
        val driversLicenseCard = mrtdCard as DriversLicenseCard

        builder.addFormDataPart(
            "dataGroup1",
            "dataGroup1.bin",
            RequestBody.create(MediaType.get("application/octet-stream"), driversLicenseCard.dataGroup1!!)
        )

        return builder.build()
    }
}
