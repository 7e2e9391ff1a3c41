/*
 * Serves the offer calls that Flutter makes over a method channel by forwarding them to the
 * plugin's offer service and turning every outcome into a JSON bridge response. Each handler
 * launches a main-thread coroutine, runs one plugin call inside a try expression, maps each
 * exception type to a numeric error code plus message, and replies once through result.success.
 * Failures are therefore sent as successful channel replies with an error object. The codes are
 * numbered separately for each method, so the same number can mean different failures in fetch and
 * accept.
 */
package io.brarotix.packages.flutterbridge.services.ticketing

import io.flutter.plugin.common.MethodChannel
import io.brarotix.packages.flutterbridge.UserIsInvalidAgeExceptionResponse
import io.brarotix.packages.plugin.exceptions.MissingInformationOnDocument
import io.brarotix.packages.plugin.exceptions.NotRegisteredException
import io.brarotix.packages.plugin.exceptions.OfferAcceptFailedException
import io.brarotix.packages.plugin.exceptions.OfferEventHasEndedException
import io.brarotix.packages.plugin.exceptions.OfferFetchFailedException
import io.brarotix.packages.plugin.exceptions.OfferInvalidException
import io.brarotix.packages.plugin.exceptions.OfferNoItemsAvailableException
import io.brarotix.packages.plugin.exceptions.OfferUserAlreadyHasSimilarBundleException
import io.brarotix.packages.plugin.exceptions.OfferUserAlreadyHasTicketForEventException
import io.brarotix.packages.plugin.exceptions.OfferUserIsInvalidAgeException
import io.brarotix.packages.plugin.exceptions.SiipPluginNotInitialized
import io.brarotix.packages.plugin.models.ticketing.Wallet
import io.brarotix.packages.plugin.models.ticketing.offer.Offer
import io.brarotix.packages.plugin.services.ticketing.offer.OfferService as PluginOfferService
import io.brarotix.packages.plugin.utils.jsonUtil.JsonUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import io.brarotix.packages.flutterbridge.BridgeResponse
import io.brarotix.packages.flutterbridge.BridgeResponseError

internal object OfferService {
    /**
     * Selects a handler by method name. Any other name gets notImplemented, the only reply that
     * does not carry a bridge response.
     */
    internal fun handleMethod(method: String, args: HashMap<String, Any>, result: MethodChannel.Result) {
        when (method) {
            "fetch" -> handleFetch(args, result)
            "accept" -> handleAccept(args, result)
            else -> result.notImplemented()
        }
    }

    private fun handleFetch(args: HashMap<String, Any>, result: MethodChannel.Result) {
        // The coroutine suspends on the main thread, without blocking it, until the plugin fetch
        // completes, and replies there.
        CoroutineScope(Dispatchers.Main).launch {
            // The try is used as an expression, so whichever branch runs yields the BridgeResponse
            // that is then converted by toJson. The catch clauses are tried top to bottom, so each
            // specific offer exception must stay above the final Exception clause or it would fall
            // into code 0.
            val response = try {
                // A missing uuid or one that is not a String makes this cast throw, which lands in
                // the generic branch with code 0.
                val uuid = args["uuid"] as String
                val offer: Offer = PluginOfferService.fetch(uuid)
                // On success the offer is already encoded to a JSON string here, so the Dart side
                // has to decode data a second time after decoding the outer response.
                BridgeResponse(
                    data = JsonUtil.encodeToString(offer.toJson())
                )
            } catch (exception: SiipPluginNotInitialized) {
                BridgeResponse(
                    error = BridgeResponseError(
                        1,
                        exception.localizedMessage
                    )
                )
            } catch (exception: NotRegisteredException) {
                BridgeResponse(
                    error = BridgeResponseError(
                        2,
                        exception.localizedMessage
                    )
                )
            } catch (exception: MissingInformationOnDocument) {
                BridgeResponse(
                    error = BridgeResponseError(
                        3,
                        exception.localizedMessage
                    )
                )
        } catch (exception: OfferInvalidException) {
            BridgeResponse(
                    error = BridgeResponseError(
                        4,
                        exception.localizedMessage
                    )
                )
        } catch (e: OfferNoItemsAvailableException) {
                // This error also fills data with the right type as text, so the caller receives
                // both a value and an error in one response.
                BridgeResponse(
                    data = e.rightType.toString(),
                    error = BridgeResponseError(
                        5,
                        e.localizedMessage
                    )
                )
        } catch (e: OfferUserAlreadyHasTicketForEventException) {
                // The UUID of the event the user already holds a ticket for travels in data next
                // to error code 6.
                BridgeResponse(
                    data = e.eventUuid,
                    error = BridgeResponseError(
                        6,
                        e.localizedMessage
                    )
                )
        } catch (e: OfferUserAlreadyHasSimilarBundleException) {
                BridgeResponse(
                    error = BridgeResponseError(
                        7,
                        e.localizedMessage
                    )
                )
        } catch (e: OfferEventHasEndedException) {
                BridgeResponse(
                    data = e.rightType.toString(),
                    error = BridgeResponseError(
                        8,
                        e.localizedMessage
                    )
                )
        } catch (e: OfferUserIsInvalidAgeException) {
                // Code 9 carries three values, so they are wrapped in their own response object
                // and encoded to a JSON string before being placed in data.
                val data = UserIsInvalidAgeExceptionResponse(
                    e.rightType,
                    e.configuration,
                    e.eventUuid
                )
                BridgeResponse(
                    data = JsonUtil.encodeToString(data.toJson()),
                    error = BridgeResponseError(
                        9,
                        e.localizedMessage
                    )
                )
            } catch (e: OfferFetchFailedException) {
                BridgeResponse(
                    error = BridgeResponseError(
                        10,
                        e.localizedMessage
                    )
                )
            } catch (exception: Exception) {
                // Code 0 covers every other failure, including bad arguments and failures of the
                // plugin call itself.
                BridgeResponse(
                    error = BridgeResponseError(
                        0,
                        exception.localizedMessage
                    )
                )
            }.toJson()
            // The response map is encoded once more here. A successful fetch therefore reaches
            // Dart as a JSON string whose data field is itself a JSON string of the offer.
            result.success(JsonUtil.encodeToString(response))
        }
    }

    /**
     * Needs a String "uuid" and a Boolean "becomes_visitor" in args. Either one missing or of the
     * wrong type ends in error code 0. On success, data holds the returned wallet as a JSON
     * string.
     */
    private fun handleAccept(args: HashMap<String, Any>, result: MethodChannel.Result) {
        CoroutineScope(Dispatchers.Main).launch {
            val response = try {
                val uuid = args["uuid"] as String
                val becomesVisitor = args["becomes_visitor"] as Boolean
                val wallet: Wallet = PluginOfferService.accept(uuid, becomesVisitor)
                BridgeResponse(
                    data = JsonUtil.encodeToString(wallet.toJson())
                )
            } catch (exception: SiipPluginNotInitialized) {
                BridgeResponse(
                    error = BridgeResponseError(
                        1,
                        exception.localizedMessage
                    )
                )
            } catch (exception: NotRegisteredException) {
                BridgeResponse(
                    error = BridgeResponseError(
                        2,
                        exception.localizedMessage
                    )
                )
            } catch (exception: OfferAcceptFailedException) {
                // In this method code 3 means the accept itself failed, while code 3 from fetch
                // means missing document information. Callers must read the code together with the
                // method name.
                BridgeResponse(
                    error = BridgeResponseError(
                        3,
                        exception.localizedMessage
                    )
                )
            } catch (exception: Exception) {
                BridgeResponse(
                    error = BridgeResponseError(
                        0,
                        exception.localizedMessage
                    )
                )
            }.toJson()
            // The reply is sent exactly once, on the main thread, after the try expression has
            // produced a response for whichever path was taken.
            result.success(JsonUtil.encodeToString(response))
        }
    }

}
