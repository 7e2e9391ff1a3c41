/*
 * Builds the multipart body for a validity check of an ICAO card. It appends dataGroup1 to the
 * shared efSodFile and photoFile parts, and also dataGroup11 and dataGroup12 when the card has
 * them.
 */
package io.brarotix.packages.plugin.connectors.onboarding.http.validity

import io.brarotix.packages.plugin.mrtd.cards.icaoCard.IcaoCard
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class ValidityIcaoRequest(
    icaoCard: IcaoCard
) : ValidityRequest(icaoCard) {
    internal override fun toMultipartData(): MultipartBody {
        val builder = buildMultipartBody()
        val icaoMrtdCard = mrtdCard as IcaoCard

        // dataGroup1 must be present; a null value throws NullPointerException before the body is
        // built.
        builder.addFormDataPart(
            "dataGroup1",
            "dataGroup1.bin",
            RequestBody.create(MediaType.get("application/octet-stream"), icaoMrtdCard.dataGroup1!!)
        )

        // A card with only dataGroup12 yields dataGroup1 and dataGroup12 parts; absent groups are
        // skipped rather than sent empty.
        if (icaoMrtdCard.dataGroup11 != null) {
            builder.addFormDataPart(
                "dataGroup11",
                "dataGroup11.bin",
                RequestBody.create(MediaType.get("application/octet-stream"), icaoMrtdCard.dataGroup11!!)
            )
        }

        if (icaoMrtdCard.dataGroup12 != null) {
            builder.addFormDataPart(
                "dataGroup12",
                "dataGroup12.bin",
                RequestBody.create(MediaType.get("application/octet-stream"), icaoMrtdCard.dataGroup12!!)
            )
        }

        return builder.build()
    }
}
