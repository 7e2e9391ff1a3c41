/*
 * Answers the "initialize" channel method. It reads the debug flag and runs the plugin library's
 * initialize on the application context. It then sends back one JSON-encoded BridgeResponse
 * holding the encoded result, nothing, or the error message.
 */
package io.brarotix.packages.flutterbridge.services

import android.app.Activity
import android.content.Context
import io.flutter.plugin.common.MethodChannel
import io.brarotix.packages.plugin.utils.jsonUtil.JsonUtil
import kotlinx.coroutines.runBlocking
import io.brarotix.packages.flutterbridge.BridgeResponse
import io.brarotix.packages.flutterbridge.BridgeResponseError

object InitializationService {

    internal fun handleMethod(
        method: String,
        args: HashMap<String, Any>,
        activity: Activity,
        result: MethodChannel.Result
    ) {
        // Any other method name under this service is answered notImplemented.
        when (method) {
            "initialize" -> handleInitialize(args, activity.applicationContext, result)
            else -> result.notImplemented()
        }
    }

    private fun handleInitialize(
        args: HashMap<String, Any>,
        context: Context,
        result: MethodChannel.Result
    ) {
        // runBlocking holds the calling thread until initialize returns, so result.success runs
        // exactly once, after it.
        runBlocking {
            val bridgeResponse = try {
                // A missing or non-Boolean flag throws here and is reported through the catch
                // below.
                val isDebugMode = args["is_debug_mode"] as Boolean

                val response = io.brarotix.packages.plugin.services.InitializationService.initialize(
                    context = context,
                    isDebugMode = isDebugMode
                )

                if (response != null) {
                    BridgeResponse(
                        data = JsonUtil.encodeToString(response.toJson())
                    )
                } else {
                    BridgeResponse()
                }
            } catch (e: Exception) {
                // Failures still go out through result.success, so Dart sees them as an error
                // field in the payload rather than as a platform exception.
                BridgeResponse(
                    error = BridgeResponseError(
                        message = e.localizedMessage
                    )
                )
            }
            result.success(JsonUtil.encodeToString(bridgeResponse.toJson()))
        }
    }
}
