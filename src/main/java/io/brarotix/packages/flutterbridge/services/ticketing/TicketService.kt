/*
 * Bridges ticket calls from a Flutter method channel to the plugin's ticket service, and answers
 * every call through result.success with a JSON-encoded BridgeResponse that carries either data or
 * a numeric error code. The retract, cancel, assignToSelf and convert calls each answer from one
 * coroutine. createOffer works in two steps: it fetches an offer URL, opens a share chooser with
 * startActivityForResult and keeps the pending result in a field. onActivityResult later finds
 * that result by the request code and answers it with wallet JSON, so the chooser must return
 * before the call is answered.
 */
package io.brarotix.packages.flutterbridge.services.ticketing

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.brarotix.packages.plugin.exceptions.MissingInformationOnDocument
import io.brarotix.packages.plugin.exceptions.NotRegisteredException
import io.brarotix.packages.plugin.exceptions.SiipPluginNotInitialized
import io.brarotix.packages.plugin.exceptions.TicketAssignToSelfFailedException
import io.brarotix.packages.plugin.exceptions.TicketCancelFailedException
import io.brarotix.packages.plugin.exceptions.TicketConvertFailedException
import io.brarotix.packages.plugin.exceptions.TicketCreateOfferFailedException
import io.brarotix.packages.plugin.exceptions.TicketRetractFailedException
import io.brarotix.packages.plugin.utils.jsonUtil.JsonUtil
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import io.brarotix.packages.flutterbridge.BridgeResponse
import io.brarotix.packages.flutterbridge.BridgeResponseError

/**
 * onActivityResult is only reached if this object is registered as an activity result listener
 * with the Flutter plugin registry.
 */
object TicketService : PluginRegistry.ActivityResultListener {
    /**
     * Request code that marks the share chooser launched by createOffer; results with any other
     * code are left to other listeners.
     */
    private const val requestCodeForShareMenu = 516839
    /**
     * Pending createOffer call, waiting for the chooser to close; there is one slot, so a later
     * createOffer replaces an earlier one that is still waiting.
     */
    private var result: MethodChannel.Result? = null

    /**
     * Only createOffer needs the activity, because it launches the chooser; an unknown method name
     * is answered with notImplemented.
     */
    internal fun handleMethod(method: String, args: HashMap<String, Any>, activity: Activity, result: MethodChannel.Result) {
        when (method) {
            "createOffer" -> handleCreateOffer(args, activity, result)
            "retract" -> handleRetract(args, result)
            "cancel" -> handleCancel(args, result)
            "assignToSelf" -> handleAssignToSelf(args, result)
            "convert" -> handleConvert(args, result)
            else -> result.notImplemented()
        }
    }

    /**
     * The coroutine suspends on the main thread, without blocking it, until the plugin call
     * finishes. Every outcome, error included, is delivered through result.success as an encoded
     * BridgeResponse, never through result.error.
     */
    private fun handleRetract(args: HashMap<String, Any>, result: MethodChannel.Result) = CoroutineScope(Dispatchers.Main).launch {
        // The try is an expression, so whichever branch runs supplies the BridgeResponse; the
        // specific catches must stay above the catch for Exception, which would otherwise take
        // them.
        val bridgeResponse = try {
            // A missing or non-string uuid makes this cast throw, and the final catch reports it
            // as code 0.
            val uuid = args["uuid"] as String

            io.brarotix.packages.plugin.services.ticketing.ticket.TicketService.retract(uuid = uuid).let {
                BridgeResponse(it.toJson().let(JsonUtil::encodeToString))
            }

        } catch (exception: SiipPluginNotInitialized) {
            // Send error code 1 to flutter
            BridgeResponse(error = BridgeResponseError(1, exception.localizedMessage))
        } catch (exception: TicketRetractFailedException) {
            // Send error code 2 to flutter
            BridgeResponse(error = BridgeResponseError(2, exception.localizedMessage))
        } catch (exception: Exception) {
            // Unknown exception. Send error code 0 to flutter
            BridgeResponse(error = BridgeResponseError(0, exception.localizedMessage))
        }

        // Exactly one success call is made per invocation, whatever branch the try took.
        return@launch result.success(bridgeResponse.toJson().let(JsonUtil::encodeToString))
    }

    /**
     * Same shape as retract: code 1 for an uninitialized plugin, 2 for a failed cancel, 0 for
     * anything else.
     */
    private fun handleCancel(args: HashMap<String, Any>, result: MethodChannel.Result) = CoroutineScope(Dispatchers.Main).launch {
        val bridgeResponse = try {
            val uuid = args["uuid"] as String

            io.brarotix.packages.plugin.services.ticketing.ticket.TicketService.cancel(uuid = uuid).let {
                BridgeResponse(it.toJson().let(JsonUtil::encodeToString))
            }

        } catch (exception: SiipPluginNotInitialized) {
            // Send error code 1 to flutter
            BridgeResponse(error = BridgeResponseError(1, exception.localizedMessage))
        } catch (exception: TicketCancelFailedException) {
            // Send error code 2 to flutter
            BridgeResponse(error = BridgeResponseError(2, exception.localizedMessage))
        } catch (exception: Exception) {
            // Unknown exception. Send error code 0 to flutter
            BridgeResponse(error = BridgeResponseError(0, exception.localizedMessage))
        }

        return@launch result.success(bridgeResponse.toJson().let(JsonUtil::encodeToString))
    }

    /**
     * Has more codes than the other handlers: 1 uninitialized, 2 not registered, 3 missing
     * document information, 4 failed assignment, 0 otherwise.
     */
    private fun handleAssignToSelf(args: HashMap<String, Any>, result: MethodChannel.Result) = CoroutineScope(Dispatchers.Main).launch {
        val bridgeResponse = try {
            val uuid = args["uuid"] as String

            io.brarotix.packages.plugin.services.ticketing.ticket.TicketService.assignToSelf(uuid = uuid).let {
                BridgeResponse(it.toJson().let(JsonUtil::encodeToString))
            }

        } catch (exception: SiipPluginNotInitialized) {
            // Send error code 1 to flutter
            BridgeResponse(error = BridgeResponseError(1, exception.localizedMessage))
        } catch (exception: NotRegisteredException) {
            // Send error code 2 to flutter
            BridgeResponse(error = BridgeResponseError(2, exception.localizedMessage))
        } catch (exception: MissingInformationOnDocument) {
            // Send error code 3 to flutter
            BridgeResponse(error = BridgeResponseError(3, exception.localizedMessage))
        } catch (exception: TicketAssignToSelfFailedException) {
            // Send error code 4 to flutter
            BridgeResponse(error = BridgeResponseError(4, exception.localizedMessage))
        } catch (exception: Exception) {
            // Unknown exception. Send error code 0 to flutter
            BridgeResponse(error = BridgeResponseError(0, exception.localizedMessage))
        }

        return@launch result.success(bridgeResponse.toJson().let(JsonUtil::encodeToString))
    }

    /**
     * On success this method never answers; the answer comes from onActivityResult once the
     * chooser closes.
     */
    private fun handleCreateOffer(args: HashMap<String, Any>, activity: Activity, result: MethodChannel.Result) {
        // Stored before the coroutine starts, so the field already holds this call when the
        // chooser result arrives.
        this.result = result

        CoroutineScope(Dispatchers.Main).launch {
            try {
                val uuid = args["uuid"] as String
                val title = args["title"] as String
                val text = args["text"] as String

                // Only the URL is fetched here; this bridge builds its own share intent below.
                val url = io.brarotix.packages.plugin.services.ticketing.ticket.TicketService.createOfferWithoutOpeningShareMenu(uuid = uuid)

                Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TITLE, title)
                    // The URL goes on its own line after the caller's text, e.g. "Join me" and the
                    // URL become "Join me\n" followed by the URL.
                    putExtra(Intent.EXTRA_TEXT, text + "\n" + url)
                    type = "text/plain"
                }.let { shareIntent ->
                    activity.startActivityForResult(
                        Intent.createChooser(shareIntent, null),
                        requestCodeForShareMenu
                    )
                }
            } catch (exception: Exception) {
                // Uses the same codes as the other handlers, with one catch and a type check; cast
                // failures on the arguments fall to 0.
                val errorCode = when (exception) {
                    is SiipPluginNotInitialized -> 1
                    is TicketCreateOfferFailedException -> 2
                    else -> 0
                }

                // The type argument is given because there is no data value here to infer it from.
                result.success(
                    BridgeResponse<String>(error = BridgeResponseError(errorCode, exception.localizedMessage))
                        .toJson()
                        .let(JsonUtil::encodeToString)
                )
            }
        }
    }

    /**
     * Codes: 1 uninitialized plugin, 2 failed conversion, 0 for anything else.
     */
    private fun handleConvert(args: HashMap<String, Any>, result: MethodChannel.Result) = CoroutineScope(Dispatchers.Main).launch {
        val bridgeResponse = try {
            val uuid = args["uuid"] as String

            io.brarotix.packages.plugin.services.ticketing.ticket.TicketService.convert(uuid = uuid).let {
                BridgeResponse(it.toJson().let(JsonUtil::encodeToString))
            }

        } catch (exception: SiipPluginNotInitialized) {
            // Send error code 1 to flutter
            BridgeResponse(error = BridgeResponseError(1, exception.localizedMessage))
        } catch (exception: TicketConvertFailedException) {
            // Send error code 2 to flutter
            BridgeResponse(error = BridgeResponseError(2, exception.localizedMessage))
        } catch (exception: Exception) {
            // Unknown exception. Send error code 0 to flutter
            BridgeResponse(error = BridgeResponseError(0, exception.localizedMessage))
        }

        return@launch result.success(bridgeResponse.toJson().let(JsonUtil::encodeToString))
    }

    /**
     * Returning true claims the result for this listener; false leaves it to others.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        if (requestCode == requestCodeForShareMenu) {
            // The result code of the share menu is not checked.
            val result = this.result
            CoroutineScope(Dispatchers.Main).launch {
                val bridgeResponse = try {
                    // Suspends, without blocking the main thread, until the wallet JSON is
                    // fetched; a failed fetch answers the pending result with its error.
                    io.brarotix.packages.plugin.services.ticketing.wallet.WalletService.fetchJson().let { walletJson ->
                        BridgeResponse(walletJson)
                    }
                } catch (exception: Exception) {
                    // Every wallet fetch failure is reported with code 0.
                    BridgeResponse(error = BridgeResponseError(0, exception.localizedMessage))
                }

                // The safe call sends nothing when no call was pending.
                result?.success(bridgeResponse.toJson().let(JsonUtil::encodeToString))
            }

            // Cleared so that a later chooser result cannot answer the same call a second time.
            this.result = null

            return true
        }

        return false
    }
}
