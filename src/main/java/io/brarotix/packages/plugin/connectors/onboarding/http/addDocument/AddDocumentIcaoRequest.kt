/*
 * Builds the multipart form that adds an ICAO document. The inherited builder supplies the SOD,
 * photo and app bundle id parts. This class then always appends dataGroup1, and appends
 * dataGroup11 and dataGroup12 only when the card holds them.
 */
package io.brarotix.packages.plugin.connectors.onboarding.http.addDocument

import io.brarotix.packages.plugin.mrtd.cards.icaoCard.IcaoCard

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

internal class AddDocumentIcaoRequest(icaoCard: IcaoCard) : AddDocumentRequest(icaoCard) {
    override fun toMultipartData(): MultipartBody {
        val multipart = buildMultipartBody()

        // The cast smart-casts mrtdCard for the data-group reads; a card of another type throws
        // ClassCastException.
        mrtdCard as IcaoCard

        multipart.addFormDataPart(
            "dataGroup1",
            "dataGroup1.bin",
            RequestBody.create(MediaType.get("application/octet-stream"), mrtdCard.dataGroup1!!)
        )

        // Absent optional groups are left out of the form entirely rather than sent as empty
        // parts; dataGroup12 follows the same rule.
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
