/*
 * Builds the onboarding multipart form for an ICAO card. The inherited builder supplies the SOD,
 * photo, app bundle id, device id and public key parts. This class then appends dataGroup1 always,
 * and appends dataGroup11 and dataGroup12 only when present.
 */
package io.brarotix.packages.plugin.connectors.onboarding.http.onboarding

import io.brarotix.packages.plugin.mrtd.cards.icaoCard.IcaoCard

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

internal class OnboardingIcaoRequest(icaoCard: IcaoCard, appBundleId: String, deviceId: String, publicKey: String) : OnboardingRequest(icaoCard, appBundleId, deviceId, publicKey) {
    override fun toMultipartData(): MultipartBody {
        val multipart = buildMultipartBody()

        // The cast smart-casts mrtdCard so the data groups can be read; any other card type throws
        // ClassCastException.
        mrtdCard as IcaoCard

        multipart.addFormDataPart(
            "dataGroup1",
            "dataGroup1.bin",
            RequestBody.create(MediaType.get("application/octet-stream"), mrtdCard.dataGroup1!!)
        )

        // A null optional group is skipped, so the server gets no part under that name at all.
        if(mrtdCard.dataGroup11 != null) {
            multipart.addFormDataPart(
                "dataGroup11",
                "dataGroup11.bin",
                RequestBody.create(MediaType.get("application/octet-stream"), mrtdCard.dataGroup11!!)
            )
        }

        if(mrtdCard.dataGroup12 != null) {
            multipart.addFormDataPart(
                "dataGroup12",
                "dataGroup12.bin",
                RequestBody.create(MediaType.get("application/octet-stream"), mrtdCard.dataGroup12!!)
            )
        }

        return multipart.build()
    }
}
