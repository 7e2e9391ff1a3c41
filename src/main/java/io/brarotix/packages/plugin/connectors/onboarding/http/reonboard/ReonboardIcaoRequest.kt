/*
 * Builds the multipart body for re-onboarding with an ICAO card. It starts from the shared parts
 * that ReonboardRequest adds, then appends dataGroup1 and, where present, dataGroup11 and
 * dataGroup12.
 */
package io.brarotix.packages.plugin.connectors.onboarding.http.reonboard

import io.brarotix.packages.plugin.mrtd.cards.icaoCard.IcaoCard
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class ReonboardIcaoRequest(
    icaoCard: IcaoCard,
    appBundleId: String
) : ReonboardRequest(icaoCard, appBundleId) {
    internal override fun toMultipartData(): MultipartBody {
        val builder = buildMultipartBody()
        val icaoMrtdCard = mrtdCard as IcaoCard

        // dataGroup1 is required, so a null value throws NullPointerException here, before any
        // body exists.
        builder.addFormDataPart(
            "dataGroup1",
            "dataGroup1.bin",
            RequestBody.create(MediaType.get("application/octet-stream"), icaoMrtdCard.dataGroup1!!)
        )

        // Null optional groups are left out of the form, so the body holds between one and three
        // data group parts.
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
