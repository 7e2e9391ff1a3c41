/*
 * Holds the card and app bundle id for a re-onboarding upload and builds the shared start of its
 * multipart form. Each subclass calls buildMultipartBody, appends its card-specific data groups,
 * then builds the result in toMultipartData.
 */
package io.brarotix.packages.plugin.connectors.onboarding.http.reonboard

import io.brarotix.packages.plugin.mrtd.cards.MrtdCard
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

abstract class ReonboardRequest(
    val mrtdCard: MrtdCard,
    val appBundleId: String
) {
    /**
     * Returns an unfinished builder with efSodFile, photoFile and appBundleId parts. It throws
     * NullPointerException if the card lacks efSod or photoFile.
     */
    protected fun buildMultipartBody(): MultipartBody.Builder {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)

        builder.addFormDataPart(
            "efSodFile",
            "efSodFile.bin",
            RequestBody.create(MediaType.get("application/octet-stream"), mrtdCard.efSod!!.data)
        )

        builder.addFormDataPart(
            "photoFile",
            "photoFile.bin",
            RequestBody.create(MediaType.get("application/octet-stream"), mrtdCard.photoFile!!)
        )

        builder.addFormDataPart(
            "appBundleId", appBundleId
        )

        return builder
    }

    internal abstract fun toMultipartData(): MultipartBody
}
