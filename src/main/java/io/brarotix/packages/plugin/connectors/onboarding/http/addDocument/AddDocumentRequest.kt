/*
 * Base class for add-document uploads. A subclass calls buildMultipartBody to get a form-type
 * builder that already holds the SOD bytes, photo bytes and app bundle id. It adds its
 * card-specific parts and builds the body in toMultipartData.
 */
package io.brarotix.packages.plugin.connectors.onboarding.http.addDocument

import io.brarotix.packages.plugin.mrtd.cards.MrtdCard
import io.brarotix.packages.plugin.services.user.appBundleId.AppBundleIdService

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

internal abstract class AddDocumentRequest(val mrtdCard: MrtdCard) {
    /**
     * Each call returns a fresh builder. A card whose efSod or photoFile is null fails at the !!
     * assertion here, before any subclass part is added.
     */
    protected fun buildMultipartBody(): MultipartBody.Builder = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .apply {
            addFormDataPart(
                "efSodFile",
                "efSodFile.bin",
                RequestBody.create(MediaType.get("application/octet-stream"), mrtdCard.efSod!!.data)
            )
            addFormDataPart(
                "photoFile",
                "photoFile.bin",
                RequestBody.create(MediaType.get("application/octet-stream"), mrtdCard.photoFile!!)
            )
            // The value comes from the shared AppBundleIdService when this method runs, not from a
            // constructor argument.
            addFormDataPart(
                "appBundleId",
                AppBundleIdService.appBundleId
            )
        }


    internal abstract fun toMultipartData(): MultipartBody
}
