/*
 * Builds the multipart form that adds a driver's license document. The inherited builder already
 * holds the SOD, photo and app bundle id parts, and this class appends the card's dataGroup1 bytes
 * before building.
 */
package io.brarotix.packages.plugin.connectors.onboarding.http.addDocument

import io.brarotix.packages.plugin.mrtd.cards.driversLicenseCard.DriversLicenseCard

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

internal class AddDocumentDriversLicenseRequest(driversLicenseCard: DriversLicenseCard) : AddDocumentRequest(driversLicenseCard) {
    override fun toMultipartData(): MultipartBody {
        val multipart = buildMultipartBody()

        // The cast lets dataGroup1 resolve below; a card of another type throws
        // ClassCastException, and a null dataGroup1 fails at the !! assertion.
        mrtdCard as DriversLicenseCard

        multipart.addFormDataPart(
            "dataGroup1",
            "dataGroup1.bin",
            RequestBody.create(MediaType.get("application/octet-stream"), mrtdCard.dataGroup1!!)
        )

        return multipart.build()
    }
}
