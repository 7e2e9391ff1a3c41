/*
 * Routes sign-in calls from a Flutter method channel to the plugin's auth service and replies to
 * each call with one JSON string. handleMethod picks a handler by name. Each handler runs its
 * plugin call in a main-thread coroutine, turns the outcome into a BridgeResponse and sends it
 * with result.success, so errors travel inside the payload as numbered codes rather than as
 * channel errors. Codes 2 to 6 mean the same exceptions in both handlers. Code 1 is
 * SiipPluginNotInitialized for initialize but AuthServiceNotInitialized for getAccessToken.
 */
package io.brarotix.packages.flutterbridge.services.user

import io.flutter.plugin.common.MethodChannel
import io.brarotix.packages.plugin.exceptions.AccountNotExistException
import io.brarotix.packages.plugin.exceptions.AuthServiceNotInitialized
import io.brarotix.packages.plugin.exceptions.GetChallengeFailedException
import io.brarotix.packages.plugin.exceptions.KeyDoesNotExistsException
import io.brarotix.packages.plugin.exceptions.LoginFailedException
import io.brarotix.packages.plugin.exceptions.NotRegisteredException
import io.brarotix.packages.plugin.exceptions.SiipPluginNotInitialized
import io.brarotix.packages.plugin.services.user.auth.AuthService as PluginAuthService
import io.brarotix.packages.plugin.utils.jsonUtil.JsonUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import io.brarotix.packages.flutterbridge.BridgeResponse
import io.brarotix.packages.flutterbridge.BridgeResponseError

internal object AuthService {
    internal fun handleMethod(method: String, args: HashMap<String, Any>, result: MethodChannel.Result) {
        when (method) {
            "initialize" -> handleInitialize(result)
            "getAccessToken" -> handleGetAccessToken(result)
            else -> result.notImplemented()
        }
    }

    private fun handleInitialize(result: MethodChannel.Result) {
        // Each call creates its own scope, so nothing here stops two initialize calls from running
        // at once; each answers its own result.
        CoroutineScope(Dispatchers.Main).launch {
            // Error code 0 marks an unexpected failure; known exceptions get their own codes.
            val data =
                try {
                    PluginAuthService.initialize()
                    // Success carries no data: both fields are null, so the caller reads a null
                    // error as success.
                    BridgeResponse(null, null)
                } catch (e: SiipPluginNotInitialized) {
                    BridgeResponse(null, BridgeResponseError(1, e.localizedMessage))
                } catch (e: NotRegisteredException) {
                    BridgeResponse(null, BridgeResponseError(2, e.localizedMessage))
                } catch (e: AccountNotExistException) {
                    BridgeResponse(null, BridgeResponseError(3, e.localizedMessage))
                } catch (e: KeyDoesNotExistsException) {
                    BridgeResponse(null, BridgeResponseError(4, e.localizedMessage))
                } catch (e: LoginFailedException) {
                    BridgeResponse(null, BridgeResponseError(5, e.localizedMessage))
                } catch (e: GetChallengeFailedException) {
                    BridgeResponse(null, BridgeResponseError(6, e.localizedMessage))
                } catch (e: Exception) {
                    BridgeResponse(null, BridgeResponseError(0, e.localizedMessage))
                }
            result.success(JsonUtil.encodeToString(data.toJson()))
        }
    }

    private fun handleGetAccessToken(result: MethodChannel.Result) {
        // Suspends on the main thread without blocking it while the SDK works on the IO dispatcher;
        // result is answered exactly once, on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            val data =
                try {
                    // The token is encoded to a JSON string here, and then the whole response is
                    // encoded again below. The data field therefore holds a string of JSON that
                    // the Dart side must decode a second time.
                    BridgeResponse(JsonUtil.encodeToString(PluginAuthService.getAccessToken().toJson()), null)
                } catch (e: AuthServiceNotInitialized) {
                    BridgeResponse(null, BridgeResponseError(1, e.localizedMessage))
                } catch (e: NotRegisteredException) {
                    BridgeResponse(null, BridgeResponseError(2, e.localizedMessage))
                } catch (e: AccountNotExistException) {
                    BridgeResponse(null, BridgeResponseError(3, e.localizedMessage))
                } catch (e: KeyDoesNotExistsException) {
                    BridgeResponse(null, BridgeResponseError(4, e.localizedMessage))
                } catch (e: LoginFailedException) {
                    BridgeResponse(null, BridgeResponseError(5, e.localizedMessage))
                } catch (e: GetChallengeFailedException) {
                    BridgeResponse(null, BridgeResponseError(6, e.localizedMessage))
                } catch (e: Exception) {
                    BridgeResponse(null, BridgeResponseError(0, e.localizedMessage))
                }
            // localizedMessage can be null, so an error can arrive without text; the code is the
            // part to branch on.
            result.success(JsonUtil.encodeToString(data.toJson()))
        }
    }
}
