/*
 * Base class for onboarding uploads. A subclass calls buildMultipartBody for a form-type builder
 * preloaded with the SOD and photo bytes and the caller-supplied app bundle id, device id and
 * public key. It adds its card parts and builds the body in toMultipartData.
 */
package io.brarotix.packages.plugin.connectors.onboarding.http.onboarding

import io.brarotix.packages.plugin.mrtd.cards.MrtdCard

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Unlike the add-document request, the app bundle id is passed in by the caller rather than read
 * from a shared service.
 */
internal abstract class OnboardingRequest(val mrtdCard: MrtdCard, val appBundleId: String, val deviceId: String, val publicKey: String) {
    /**
     * Returns a new builder on each call. A null efSod or photoFile on the card fails at its !!
     * assertion. Parts are added in the order written, before any subclass part.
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
            addFormDataPart(
                "appBundleId",
                appBundleId
            )
            addFormDataPart(
                "deviceId",
                deviceId
            )
            addFormDataPart(
                "publicKey",
                publicKey
            )
        }


    internal abstract fun toMultipartData(): MultipartBody
}
