/*
 * Bridges Flutter method-channel calls for identity-document onboarding to the plugin's MRZ
 * scanner, NFC reader and onboarding service. Each call is answered with a JSON-encoded
 * BridgeResponse that carries either data or a BridgeResponseError with a numeric code and a
 * message. handleMethod routes each call by method name, and most handlers reply straight from a
 * coroutine or a blocking call. The MRZ scan is different: it starts MrzScannerView for a result
 * and stores the channel Result in the shared field. onActivityResult, acting as an
 * ActivityResultListener, reads the scanner's extras, answers that stored Result and then clears
 * it.
 */
package io.brarotix.packages.flutterbridge.services.user

import android.app.Activity
import android.content.Intent
import android.os.Build
import com.fasterxml.jackson.core.type.TypeReference
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.brarotix.packages.plugin.NfcScanner
import io.brarotix.packages.plugin.exceptions.CameraPermissionNotGrantedException
import io.brarotix.packages.plugin.exceptions.DocumentExpiredException
import io.brarotix.packages.plugin.exceptions.DocumentInvalidException
import io.brarotix.packages.plugin.exceptions.OnboardUserException
import io.brarotix.packages.plugin.exceptions.SessionTimeOutNfcException
import io.brarotix.packages.plugin.exceptions.SiipPluginNotInitialized
import io.brarotix.packages.plugin.exceptions.UserCancelledNfcException
import io.brarotix.packages.plugin.exceptions.ValidityDocumentException
import io.brarotix.packages.plugin.models.DocumentType
import io.brarotix.packages.plugin.models.DocumentTypeExtension.toDocumentType
import io.brarotix.packages.plugin.models.mrzResult.MrzResult
import io.brarotix.packages.plugin.mrtd.cards.driversLicenseCard.DriversLicenseCard
import io.brarotix.packages.plugin.mrtd.cards.icaoCard.IcaoCard
import io.brarotix.packages.plugin.mrz.mrzKey.DriversLicenseMrzKey
import io.brarotix.packages.plugin.mrz.mrzKey.IcaoMrzKey
import io.brarotix.packages.plugin.mrz.mrzKey.MrzKey
import io.brarotix.packages.plugin.mrz.view.MrzScannerView
import io.brarotix.packages.plugin.utils.jsonUtil.JsonUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import io.brarotix.packages.flutterbridge.BridgeResponse
import io.brarotix.packages.flutterbridge.BridgeResponseError

@Suppress("UNCHECKED_CAST")
object OnboardingService : PluginRegistry.ActivityResultListener {
    /**
     * Holds the channel reply for the MRZ scanner activity. handleStartMrzScan sets it, and
     * onActivityResult uses it and sets it back to null. Starting a second scan before the first
     * returns replaces the first Result, so only the latest call is answered.
     */
    private var result: MethodChannel.Result? = null
    /**
     * Tags the scanner launch so that onActivityResult can tell its own result apart from results
     * meant for other listeners.
     */
    private const val requestCodeForMrzScanner = 2999

    internal fun handleMethod(
        method: String,
        args: HashMap<String, Any>,
        activity: Activity,
        result: MethodChannel.Result
    ) {
        // Flutter reports a notImplemented reply to the Dart caller as a MissingPluginException.
        when (method) {
            "startMrzScan" -> handleStartMrzScan(args, activity, result)
            "startNfcScan" -> handleStartNfcScan(args, activity, result)
            "getNfcStatus" -> handleGetNfcStatus(activity, result)
            "onboard" -> handleOnboard(args, result)
            "checkValidityCard" -> handleCheckValidityCard(args, result)
            else -> result.notImplemented()
        }
    }

    private fun handleStartMrzScan(
        args: HashMap<String, Any>,
        activity: Activity,
        resultCallback: MethodChannel.Result
    ) {
        // The reply is stored here, not sent, because the scan outcome only arrives later through
        // onActivityResult.
        result = resultCallback

        val documentType = args["document_type"] as String
        val documentTypeEnum = documentType.toDocumentType()

        // The scanner receives the parsed DocumentType enum under the extra key "documentType".
        val intent = Intent(
            activity.applicationContext,
            MrzScannerView::class.java
        ).putExtra("documentType", documentTypeEnum)

        activity.startActivityForResult(intent, requestCodeForMrzScanner)
    }

    private fun handleStartNfcScan(
        args: HashMap<String, Any>,
        activity: Activity,
        resultCallback: MethodChannel.Result
    ) {
        // The Default dispatcher keeps the JSON parsing and the NFC card read off the main thread.
        // Only the final reply switches back to Main.
        CoroutineScope(Dispatchers.Default).launch {
            val response =
                try {
                    val documentType = args["document_type"] as String
                    val documentTypeEnum = documentType.toDocumentType()
                    val mrzKeyJsonString = args["mrz_key"] as String
                    val mrzKeyJson = JsonUtil.JSON.readValue<Map<String, Any>>(
                        mrzKeyJsonString,
                        object : TypeReference<Map<String, Any>>() {}
                    )

                    // A driver's licence gets a DriversLicenseMrzKey. Every other document type
                    // falls back to IcaoMrzKey built from the same JSON map.
                    val mrzKey: MrzKey = if (documentTypeEnum == DocumentType.DriversLicense)
                        DriversLicenseMrzKey.fromJson(mrzKeyJson)
                    else
                        IcaoMrzKey.fromJson(mrzKeyJson)
                    val mrtdCard = NfcScanner.startNfcScan(
                        mrzKey,
                        activity
                    )
                    val dataJsonString = JsonUtil.encodeToString(mrtdCard.toJson())
                    Pair(dataJsonString, null)
                } catch (e: Exception) {

                    // A user cancel maps to 1 and a session timeout maps to 2. Any other failure
                    // maps to 0, including a missing mrz_key, which fails the String cast. The
                    // message comes from localizedMessage and may be null.
                    val errorCode = when (e) {
                        is UserCancelledNfcException -> 1
                        is SessionTimeOutNfcException -> 2
                        else -> 0
                    }
                    val error = BridgeResponseError(errorCode, e.localizedMessage)
                    Pair(null, error)
                }
            // Only one side of the pair is set: the data string on success, the error on failure.
            val bridgeResponse = BridgeResponse(response.first, response.second)

            val jsonEncodedBridgeResponse = JsonUtil.encodeToString(bridgeResponse.toJson())

            // Flutter takes replies on the main thread only.
            withContext(Dispatchers.Main) { resultCallback.success(jsonEncodedBridgeResponse) }
        }
    }

    private fun handleGetNfcStatus(activity: Activity, resultCallback: MethodChannel.Result) {
        // runBlocking runs the body on the calling thread, so the reply is sent before
        // handleMethod returns.
        runBlocking {
            val response =
                try {
                    val nfcStatus = NfcScanner.getNfcStatus(activity)
                    // The status goes to Dart as its toString() text, not as JSON.
                    Pair(nfcStatus.toString(), null)
                } catch (e: Exception) {
                    val error = BridgeResponseError(0, e.localizedMessage)
                    Pair(null, error)
                }

            val bridgeResponse = BridgeResponse(response.first, response.second)
            val jsonEncodedBridgeResponse = JsonUtil.encodeToString(bridgeResponse.toJson())

            resultCallback.success(jsonEncodedBridgeResponse)
        }
    }

    private fun handleOnboard(args: HashMap<String, Any>, resultCallback: MethodChannel.Result) {
        // Suspends on the main thread, without blocking it, while the SDK call does its network
        // work on the IO dispatcher, and replies there.
        CoroutineScope(Dispatchers.Main).launch {
            val response = try {
                val mrtdCardJsonString = args["mrtd_card"] as String
                val mrtdCardJson = JsonUtil.JSON.readValue<Map<String, Any>>(
                    mrtdCardJsonString,
                    object : TypeReference<Map<String, Any>>() {}
                )
                // The card's own document_type field chooses the card class, using the same
                // driver's-licence-or-ICAO rule as the NFC key.
                val mrtdCard =
                    if ((mrtdCardJson["document_type"] as String).toDocumentType()
                        == DocumentType.DriversLicense
                    ) DriversLicenseCard.fromJson(mrtdCardJson) else IcaoCard.fromJson(mrtdCardJson)
                val person = io.brarotix.packages.plugin.services.user.onboarding.OnboardingService.onboard(mrtdCard)
                Pair(JsonUtil.encodeToString(person.toJson()), null)
            } catch (e: Exception) {
                // Codes: plugin not initialized is 1, expired document is 2, invalid document is 3
                // and onboarding failure is 4. Anything else is 0, such as a missing mrtd_card
                // string.
                val errorCode = when (e) {
                    is SiipPluginNotInitialized -> 1
                    is DocumentExpiredException -> 2
                    is DocumentInvalidException -> 3
                    is OnboardUserException -> 4
                    else -> 0
                }

                val error = BridgeResponseError(errorCode, e.localizedMessage)

                Pair(null, error)

            }

            val bridgeResponse = BridgeResponse(response.first, response.second)
            resultCallback.success(JsonUtil.encodeToString(bridgeResponse.toJson()))
        }
    }

    private fun handleCheckValidityCard(
        args: HashMap<String, Any>,
        resultCallback: MethodChannel.Result
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            val response = try {
                val mrtdCardJsonString = args["mrtd_card"] as String
                val mrtdCardJson = JsonUtil.JSON.readValue<Map<String, Any>>(
                    mrtdCardJsonString,
                    object : TypeReference<Map<String, Any>>() {}
                )

                val mrtdCard =
                    if ((mrtdCardJson["document_type"] as String).toDocumentType()
                        == DocumentType.DriversLicense
                    ) DriversLicenseCard.fromJson(mrtdCardJson) else IcaoCard.fromJson(mrtdCardJson)

                val document =
                    io.brarotix.packages.plugin.services.user.onboarding.OnboardingService.checkValidityCard(mrtdCard)

                Pair(JsonUtil.encodeToString(document.toJson()), null)
            } catch (e: Exception) {
                // This numbering differs from onboard: here 2 means ValidityDocumentException. An
                // expired-document or onboarding exception is not listed, so it would be reported
                // as 0.
                val errorCode = when (e) {
                    is SiipPluginNotInitialized -> 1
                    is ValidityDocumentException -> 2
                    is DocumentInvalidException -> 3
                    else -> 0
                }

                val error = BridgeResponseError(errorCode, e.localizedMessage)

                Pair(null, error)

            }

            val bridgeResponse = BridgeResponse(response.first, response.second)
            resultCallback.success(JsonUtil.encodeToString(bridgeResponse.toJson()))
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returning false leaves result codes from other launches to other listeners and leaves
        // the pending Result untouched.
        if (requestCode != requestCodeForMrzScanner) return false

        // The labelled run lets the branches with missing extras return an empty response early,
        // skipping the rest of the when.
        val bridgeResponse = run whenResult@{
            when (resultCode) {
                Activity.RESULT_OK -> {
                    val mrzResult =
                        data?.let {
                            // On API 33 and later the typed getSerializableExtra overload is used.
                            // Older versions use the untyped call with a safe cast, so an extra of
                            // the wrong type becomes null and produces an empty response.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) it.getSerializableExtra("mrz_result", MrzResult::class.java)
                            else it.getSerializableExtra("mrz_result") as? MrzResult
                        } ?: return@whenResult BridgeResponse(
                            null,
                            null
                        )

                    // On success the data is the scan result's JSON text and there is no error.
                    val mrzResultJson = JsonUtil.encodeToString(mrzResult.toJson());

                    BridgeResponse(
                        mrzResultJson,
                        null
                    )
                }

                // On a cancel, the error code is read the same way. The boxed Integer class is
                // passed because Intent extras hold numbers as java.lang.Integer.
                Activity.RESULT_CANCELED -> {
                    val errorCode =
                        data?.let {
                            // Without data or an error_code extra, a cancel is sent as a response
                            // with both fields null, the same as a plain user cancel.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) it.getSerializableExtra("error_code", Int::class.javaObjectType)
                            else it.getSerializableExtra("error_code") as? Int
                        } ?: return@whenResult BridgeResponse(
                            null,
                            null
                        )
                    // A cancel with another error code is reported like a plain user
                    // cancel, with both data and error null.
                    return@whenResult when (errorCode) {
                        // error code sent by the scanner when the camera permission was denied
                        MrzScannerView.ERROR_CODE_CAMERA_PERMISSION -> BridgeResponse(
                            null,
                            BridgeResponseError(1, CameraPermissionNotGrantedException().localizedMessage)
                        )
                        else -> BridgeResponse(
                            null,
                            null
                        )
                    }
                }

                else -> BridgeResponse(null, null)
            }
        }

        // The safe call means nothing is sent when no scan is pending, for example after the
        // Result was already used.
        result?.success(JsonUtil.encodeToString(bridgeResponse.toJson()));

        // Clearing the field stops a repeated activity result from answering the same Result
        // twice, because a channel Result accepts only one reply.
        result = null

        // Returning true tells the Flutter engine that this listener consumed the scanner result.
        return true
    }
}
