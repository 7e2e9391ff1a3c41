/*
 * Bridges ticket-bundle calls from a Flutter method channel to the plugin's ticket-bundle and
 * wallet services, and answers each call with a JSON-encoded BridgeResponse. handleMethod routes
 * calls by method name. Retract, cancel and assignToSelf each run one plugin call in a main-thread
 * coroutine and reply as soon as it finishes, with either the updated wallet or a numeric error
 * code. createOffer instead opens the system share chooser and parks its channel result in the
 * shared result field, and onActivityResult sends the reply later with freshly fetched wallet
 * JSON. Errors also go through success, so the Dart side must read the error inside the payload.
 */
package io.brarotix.packages.flutterbridge.services.ticketing

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.brarotix.packages.plugin.exceptions.MissingInformationOnDocument
import io.brarotix.packages.plugin.exceptions.NotRegisteredException
import io.brarotix.packages.plugin.exceptions.SiipPluginNotInitialized
import io.brarotix.packages.plugin.exceptions.TicketBundleAssignToSelfFailedException
import io.brarotix.packages.plugin.exceptions.TicketBundleCancelFailedException
import io.brarotix.packages.plugin.exceptions.TicketBundleCreateOfferFailedException
import io.brarotix.packages.plugin.exceptions.TicketBundleRetractFailedException
import io.brarotix.packages.plugin.services.ticketing.ticketBundle.TicketBundleService as PluginTicketBundleService
import io.brarotix.packages.plugin.services.ticketing.wallet.WalletService
import io.brarotix.packages.plugin.utils.jsonUtil.JsonUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import io.brarotix.packages.flutterbridge.BridgeResponse
import io.brarotix.packages.flutterbridge.BridgeResponseError

/**
 * As a singleton, this object shares one pending createOffer result across every caller, and the
 * deferred reply only arrives if it receives activity results.
 */
object TicketBundleService: PluginRegistry.ActivityResultListener {
    
    /**
     * Holds the channel result of the createOffer call that is waiting on the share chooser;
     * handleCreateOffer sets it and onActivityResult clears it.
     */
    private var result: MethodChannel.Result? = null
    /**
     * Tags the chooser launch so onActivityResult can tell its result apart from those of other
     * activities.
     */
    private val requestCodeForShareMenu : Int = 156897

    /**
     * Dispatches one channel call by name; only createOffer needs the activity, because it
     * launches the chooser. Each handler returns before its coroutine finishes, so the reply
     * arrives asynchronously.
     */
    internal fun handleMethod(
        method: String,
        args: HashMap<String, Any>,
        activity: Activity,
        result: MethodChannel.Result,
    ) {
        when (method) {
            "createOffer" -> {
                handleCreateOffer(args = args, activity = activity, result = result)
                return
            }
            "retract" -> {
                handleRetract(args = args, result = result)
                return
            }
            "assignToSelf" -> {
                handleAssignToSelf(args = args, result = result)
                return
            }
            "cancel" -> {
                handleCancel(args = args, result = result)
                return
            }
            else -> {
                // An unknown method name gets the channel's not-implemented reply rather than a
                // BridgeResponse.
                result.notImplemented()
                return
            }
        }

    }

    /**
     * Retracts the bundle with the given uuid and replies with the updated wallet. The codes are 1
     * for plugin not initialized, 2 for retract failed and 0 for anything else.
     */
    private  fun handleRetract(args: HashMap<String, Any>, result: MethodChannel.Result)
    {
        // The coroutine suspends on the main thread, without blocking it, until the plugin call
        // finishes, and sends the channel reply there.
        CoroutineScope(Dispatchers.Main).launch {
            val response: BridgeResponse<String> = try {
                // A missing or non-string uuid fails this cast and lands in the general catch with
                // code 0.
                val uuid = args["uuid"] as String
                val updatedWallet = PluginTicketBundleService.retract(uuid = uuid)
                // The wallet is encoded here and the whole response is encoded again when the
                // reply is sent, so the data field carries a JSON string rather than a nested
                // object.
                BridgeResponse(JsonUtil.encodeToString(updatedWallet.toJson()), null)
            } catch (error: SiipPluginNotInitialized) {
                BridgeResponse(
                    null, BridgeResponseError(
                        code = 1,
                        error.localizedMessage
                    )
                )
            } catch (error: TicketBundleRetractFailedException) {
                BridgeResponse(
                    null, BridgeResponseError(
                        code = 2,
                        error.localizedMessage
                    )
                )
            } catch (error: Exception) {
                // The first matching clause wins, so the specific exceptions must stay above this
                // general one, or their codes could never be produced.
                BridgeResponse(
                    null, BridgeResponseError(
                        code = 0,
                        error.localizedMessage
                    )
                )
            }

            result.success(JsonUtil.encodeToString(response.toJson()))
        }
    }
    
    /**
     * Follows the same flow as handleRetract but calls the plugin's cancel; code 2 means the
     * cancel itself failed.
     */
    private fun handleCancel(args: HashMap<String, Any>, result: MethodChannel.Result)
    {
        CoroutineScope(Dispatchers.Main).launch {
            val response: BridgeResponse<String> = try {
                val uuid = args["uuid"] as String
                val updatedWallet = PluginTicketBundleService.cancel(uuid = uuid)
                BridgeResponse(JsonUtil.encodeToString(updatedWallet.toJson()), null)
            } catch (error: SiipPluginNotInitialized) {
                BridgeResponse(
                    null, BridgeResponseError(
                        code = 1,
                        error.localizedMessage
                    )
                )
            } catch (error: TicketBundleCancelFailedException) {
                BridgeResponse(
                    null, BridgeResponseError(
                        code = 2,
                        error.localizedMessage
                    )
                )
            } catch (error: Exception) {
                BridgeResponse(
                    null, BridgeResponseError(
                        code = 0,
                        error.localizedMessage
                    )
                )
            }

            result.success(JsonUtil.encodeToString(response.toJson()))
        }
    }

    /**
     * Assign-to-self has more failure kinds. They map to 1 for not initialized, 2 for not
     * registered, 3 for missing document information, 4 for assignment failed and 0 for anything
     * else.
     */
    private fun handleAssignToSelf(args: HashMap<String, Any>, result: MethodChannel.Result)
    {
        CoroutineScope(Dispatchers.Main).launch {
            val response: BridgeResponse<String> = try {
                val uuid = args["uuid"] as String
                val updatedWallet = PluginTicketBundleService.assignToSelf(uuid = uuid)
                BridgeResponse(JsonUtil.encodeToString(updatedWallet.toJson()), null)
            }
            catch (error: SiipPluginNotInitialized){
                BridgeResponse(null, BridgeResponseError(
                    code = 1,
                    error.localizedMessage
                ))
            }
            catch (error: NotRegisteredException) {
                BridgeResponse(null, BridgeResponseError(
                    code = 2,
                    error.localizedMessage
                ))
            }
            catch (error: MissingInformationOnDocument){
                BridgeResponse(null, BridgeResponseError(
                    code = 3,
                    error.localizedMessage
                ))
            }
            catch (error: TicketBundleAssignToSelfFailedException){
                BridgeResponse(null, BridgeResponseError(
                    code = 4,
                    error.localizedMessage
                ))
            }
            catch (error: Exception){
                BridgeResponse(null, BridgeResponseError(
                    code = 0,
                    error.localizedMessage
                ))
            }

            result.success(JsonUtil.encodeToString(response.toJson()))
        }

    }

    private fun handleCreateOffer(args: HashMap<String, Any>, activity: Activity, result: MethodChannel.Result)
    {
        // Stored before the launch so that onActivityResult can answer this call once the chooser
        // returns.
        this.result = result
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val uuid = args["uuid"] as String
                val title = args["title"] as String
                val text = args["text"] as String

                val offer = PluginTicketBundleService.createOfferWithoutOpeningShareMenu(
                    uuid = uuid
                )

                // For text "See you there" and an offer value X, the shared text becomes "See you
                // there", then a newline, then X.
                val textWithOffer = "$text\n$offer"

                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.putExtra(Intent.EXTRA_TITLE, title)
                sendIntent.putExtra(Intent.EXTRA_TEXT, textWithOffer)
                sendIntent.type = "text/plain"

                val shareIntent = Intent.createChooser(sendIntent, null)
                // No reply is sent on this path; the channel call stays open until
                // onActivityResult receives this request code.
                activity.startActivityForResult(shareIntent, requestCodeForShareMenu)
            } catch (error: Exception) {
                // Maps the caught type to codes with one when instead of separate catch clauses: 1
                // for not initialized, 2 for offer creation failed and 0 otherwise, which includes
                // a failed argument cast.
                val errorCode = when (error) {
                    is SiipPluginNotInitialized -> 1
                    is TicketBundleCreateOfferFailedException -> 2
                    else -> 0
                }

                val response: BridgeResponse<String> = BridgeResponse(
                    null, BridgeResponseError(
                        code = errorCode,
                        error.localizedMessage
                    )
                )
                // A failure replies directly through the parameter rather than the stored field,
                // because the chooser never opened.
                result.success(JsonUtil.encodeToString(response.toJson()))
            }
        }
    }

    /**
     * Returning false for other request codes leaves them to other listeners; returning true marks
     * the chooser result as handled.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != requestCodeForShareMenu)
        {
            return false
        }

        // Any result code reaches this point, so a cancelled or dismissed chooser still answers
        // with the current wallet JSON; only a failed wallet fetch answers an error.
        val result = this.result
        // The coroutine body runs only after this method has returned and the field has been
        // cleared, so it replies through the local copy taken just above.
        CoroutineScope(Dispatchers.Main).launch {
            val response = try {
                // The reply carries the fetched wallet JSON as it is, not a wallet object encoded
                // here as in the other handlers.
                val walletJson = WalletService.fetchJson()
                BridgeResponse<String>(
                    walletJson,
                    null
                )
            } catch (error: Exception) {
                BridgeResponse<String>(null, BridgeResponseError(0, error.localizedMessage))
            }
            result?.success(JsonUtil.encodeToString(response.toJson()))
        }
        // Cleared once the reply is under way, so a later result carrying the same request code
        // cannot answer the same call a second time, and the safe call above makes a stray result
        // a no-op.
        this.result = null

        return true
    }

}
