/*
 * Forwards the two reonboarding calls that arrive over a Flutter method channel to the plugin's
 * reonboard service and replies with a JSON-encoded BridgeResponse. handleMethod picks a handler
 * by method name. Each handler runs the service call in a coroutine on the main dispatcher. It
 * wraps either the person's JSON or an error code with its message, and replies through
 * result.success even when the call fails.
 */
package io.brarotix.packages.flutterbridge.services.user

import com.fasterxml.jackson.core.type.TypeReference
import io.flutter.plugin.common.MethodChannel
import io.brarotix.packages.plugin.exceptions.DocumentExpiredException
import io.brarotix.packages.plugin.exceptions.DocumentInvalidException
import io.brarotix.packages.plugin.exceptions.NotRegisteredException
import io.brarotix.packages.plugin.exceptions.SiipPluginNotInitialized
import io.brarotix.packages.plugin.models.DocumentType
import io.brarotix.packages.plugin.models.DocumentTypeExtension.toDocumentType
import io.brarotix.packages.plugin.models.person.Person
import io.brarotix.packages.plugin.mrtd.cards.MrtdCard
import io.brarotix.packages.plugin.mrtd.cards.driversLicenseCard.DriversLicenseCard
import io.brarotix.packages.plugin.mrtd.cards.icaoCard.IcaoCard
import io.brarotix.packages.plugin.utils.jsonUtil.JsonUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import io.brarotix.packages.flutterbridge.BridgeResponse
import io.brarotix.packages.flutterbridge.BridgeResponseError

object ReonboardService {
    internal fun handleMethod(
        method: String,
        args: HashMap<String, Any>,
        result: MethodChannel.Result
    ) {
        when (method) {
            "reonboardUserAndRemoveCards" -> {
                handleReonboardUserAndRemoveCards(result)
            }

            "reonboardUser" -> {
                handleReonboardUser(args, result)
            }

            else -> {
                // Any method name other than the two above is reported back to the Dart caller as
                // not implemented.
                result.notImplemented()
            }
        }
    }

    private fun handleReonboardUserAndRemoveCards(result: MethodChannel.Result) {
        // The coroutine suspends on the main thread, without blocking it, until the suspend call
        // finishes, so the reply is sent exactly once and only after reonboarding completes.
        CoroutineScope(Dispatchers.Main).launch {
            // Exceptions are turned into a response value, so the channel's error reply is never
            // used; Dart must inspect the error field of the decoded response.
            val response = try {
                val person: Person? =
                    io.brarotix.packages.plugin.services.user.reonboard.ReonboardService.reonboardUserAndRemoveCards()
                // A null person gives a response whose data and error are both null, which tells
                // Dart the call succeeded with nothing to return.
                person?.let {
                    BridgeResponse(JsonUtil.encodeToString(person.toJson()), null)
                } ?: BridgeResponse(
                    null,
                    null
                )
            } catch (err: Exception) {
                // Known plugin exceptions map to codes 1 to 4; every other exception maps to 0.
                val errorCode = when (err) {
                    is SiipPluginNotInitialized -> 1
                    is NotRegisteredException -> 2
                    is DocumentExpiredException -> 3
                    is DocumentInvalidException -> 4
                    else -> 0
                }
                BridgeResponse(
                    null,
                    BridgeResponseError(errorCode, err.localizedMessage)
                )
            }
            result.success(JsonUtil.encodeToString(response.toJson()))
        }
    }


    private fun handleReonboardUser(
        args: HashMap<String, Any>,
        result: MethodChannel.Result
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            val response = try {
                // A missing or non-string "mrtd_card" entry makes this cast throw, which the catch
                // below reports with code 0.
                val json = args["mrtd_card"] as String
                val mrtdJson: Map<String, Any?> =
                    JsonUtil.JSON.readValue(json, object : TypeReference<Map<String, Any?>>() {})
                val mrtdCard: MrtdCard =
                    if ((mrtdJson["document_type"] as String).toDocumentType() == DocumentType.DriversLicense) {
                        DriversLicenseCard.fromJson(mrtdJson)
                    } else {
                        IcaoCard.fromJson(mrtdJson)
                    }
                val person =
                    io.brarotix.packages.plugin.services.user.reonboard.ReonboardService.reonboardUser(mrtdCard)
                // Unlike the other handler, a successful call here always returns a person, so the
                // data field is always set.
                BridgeResponse(JsonUtil.encodeToString(person.toJson()), null)
            } catch (err: Exception) {
                val errorCode = when (err) {
                    is SiipPluginNotInitialized -> 1
                    is NotRegisteredException -> 2
                    is DocumentExpiredException -> 3
                    is DocumentInvalidException -> 4
                    else -> 0
                }
                BridgeResponse(
                    null,
                    BridgeResponseError(errorCode, err.localizedMessage)
                )
            }
            result.success(JsonUtil.encodeToString(response.toJson()))
        }
    }
}
