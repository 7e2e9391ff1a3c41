/*
 * Routes wallet calls from a Flutter method channel to the plugin's wallet service and replies to
 * each call with one JSON string. handleMethod picks the handler by method name. handleFetch runs
 * the fetch in a main-thread coroutine and wraps either the fetched JSON or a numbered error in a
 * BridgeResponse. It always replies through result.success, so the Dart side detects failure from
 * the payload's error field, not from a channel error.
 */
package io.brarotix.packages.flutterbridge.services.ticketing

import io.flutter.plugin.common.MethodChannel
import io.brarotix.packages.plugin.exceptions.SiipPluginNotInitialized
import io.brarotix.packages.plugin.exceptions.WalletFetchFailedException
import io.brarotix.packages.plugin.services.ticketing.wallet.WalletService as PluginWalletService
import io.brarotix.packages.plugin.utils.jsonUtil.JsonUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import io.brarotix.packages.flutterbridge.BridgeResponse
import io.brarotix.packages.flutterbridge.BridgeResponseError

internal object WalletService {
    internal fun handleMethod(method: String, args: HashMap<String, Any>, result: MethodChannel.Result) {
        // Only "fetch" is routed; any other name answers notImplemented.
        when (method) {
            "fetch" -> handleFetch(result)
            else -> result.notImplemented()
        }
    }

    private fun handleFetch(result: MethodChannel.Result) {
        // Suspends on the main thread, without blocking it, until the fetch returns, so the result
        // is always answered exactly once.
        CoroutineScope(Dispatchers.Main).launch {
            // Error code 0 marks an unexpected failure; known exceptions get their own codes.
            val data =
            try {
                BridgeResponse(PluginWalletService.fetchJson(), null)
            } catch (e: SiipPluginNotInitialized) {
                BridgeResponse(null, BridgeResponseError(1, e.localizedMessage))
            } catch (e: WalletFetchFailedException) {
                BridgeResponse(null, BridgeResponseError(2, e.localizedMessage))
            } catch (e: Exception) {
                BridgeResponse(null, BridgeResponseError(0, e.localizedMessage))
            }
            result.success(JsonUtil.encodeToString(data.toJson()))
        }
    }
}
