/*
 * Holds the card for a validity check and builds the shared start of its multipart form.
 * Subclasses call buildMultipartBody, add their data groups and finish the body in
 * toMultipartData.
 */
package io.brarotix.packages.plugin.connectors.onboarding.http.validity

import io.brarotix.packages.plugin.mrtd.cards.MrtdCard
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

abstract class ValidityRequest(
    val mrtdCard: MrtdCard
) {

    /**
     * Returns an unbuilt builder holding efSodFile and photoFile, so callers can still append
     * parts. A null efSod or photoFile throws NullPointerException.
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

        return builder
    }

    internal abstract fun toMultipartData(): MultipartBody
}
