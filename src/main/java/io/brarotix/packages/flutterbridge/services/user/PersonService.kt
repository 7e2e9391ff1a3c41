/*
 * Receives person-account calls from a Flutter method channel, runs the matching SDK person
 * operation, and replies with a JSON-encoded BridgeResponse. handleMethod picks a handler by
 * method name. Each handler turns the SDK result or a caught exception into a response with a
 * numeric error code, then replies once through result.success. The update and logout handlers run
 * on the calling thread, while deleteAccount runs inside a Main-dispatcher coroutine.
 */
package io.brarotix.packages.flutterbridge.services.user

import com.fasterxml.jackson.core.type.TypeReference
import io.flutter.plugin.common.MethodChannel
import io.brarotix.packages.plugin.exceptions.AddressNotValidException
import io.brarotix.packages.plugin.exceptions.ChosenNameNotValidException
import io.brarotix.packages.plugin.exceptions.DeleteAccountException
import io.brarotix.packages.plugin.exceptions.NotRegisteredException
import io.brarotix.packages.plugin.exceptions.SiipPluginNotInitialized
import io.brarotix.packages.plugin.models.person.Address
import io.brarotix.packages.plugin.utils.jsonUtil.JsonUtil
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import io.brarotix.packages.flutterbridge.BridgeResponse
import io.brarotix.packages.flutterbridge.BridgeResponseError
import io.brarotix.packages.plugin.services.user.person.PersonService as SDKPersonService

/**
 * Handles the person service.
 */
object PersonService {

    /**
     * Handles the calls to the different functions.
     *
     * @param method The function name.
     * @param args The arguments.
     * @param result The result channel.
     */
    internal fun handleMethod(method: String, args: HashMap<String, Any>, result: MethodChannel.Result) {
        // Unknown method names get notImplemented instead of a JSON reply, and logout and
        // deleteAccount ignore args entirely.
        when (method) {
            "deleteAccount" -> handleDeleteAccount(result)
            "logout" -> handleLogout(result)
            "updateChosenName" -> handleUpdateChosenName(args, result)
            "updateAddress" -> handleUpdateAddress(args, result)
            else -> result.notImplemented()
        }
    }

    /**
     * Handles the request to update the chosen name.
     *
     * @param map The arguments.
     * @param result The result channel.
     */
    private fun handleUpdateChosenName(map: HashMap<String, Any>, result: MethodChannel.Result) {
        // The try is an expression, so each branch's last value becomes the response, and every
        // outcome reaches the single result.success call below.
        val response = try {
            // A missing or non-string value makes this cast throw, which lands in the generic
            // Exception branch with code 0.
            val chosenName = map["chosen_name"] as String

            val person = SDKPersonService.updateChosenName(chosenName)
            // The person is encoded here and the whole response is encoded again below, so data
            // arrives on the Dart side as a JSON string inside a JSON string.
            val content = JsonUtil.encodeToString(person.toJson())

            BridgeResponse<String>(data = content, null)
        } catch (exception: NotRegisteredException) {
            // Error codes only have meaning within one handler: 1 here means not registered, while
            // in logout 1 means the plugin is not initialized.
            BridgeResponse<String>(null, BridgeResponseError(1, exception.localizedMessage))
        } catch (exception: ChosenNameNotValidException) {
            BridgeResponse<String>(null, BridgeResponseError(2, exception.localizedMessage))
        } catch (exception: Exception) {
            // This catch-all comes after the specific exceptions; placed earlier it would take
            // them and turn codes 1 and 2 into 0.
            BridgeResponse<String>(null, BridgeResponseError(0, exception.localizedMessage))
        }
        result.success(JsonUtil.encodeToString(response.toJson()))
    }

    /**
     * Handles the request to update the address.
     *
     * @param map The arguments.
     * @param result The result channel.
     */
    private fun handleUpdateAddress(map: HashMap<String, Any>, result: MethodChannel.Result) {
        val response = try {
            // The address arrives as JSON text and is parsed into a map. The TypeReference keeps
            // the generic map type, and malformed text falls to code 0.
            val addressJson = JsonUtil.JSON.readValue(
                map["address"] as String,
                object : TypeReference<Map<String, Any>>() {}
            )
            val address = Address.fromJson(addressJson)

            val person = SDKPersonService.updateAddress(address)
            val content = JsonUtil.encodeToString(person.toJson())

            // Same double encoding as the chosen-name reply: the person JSON is the data string of
            // the outer response.
            BridgeResponse<String>(data = content, null)
        } catch (exception: NotRegisteredException) {
            BridgeResponse<String>(null, BridgeResponseError(1, exception.localizedMessage))
        } catch (exception: AddressNotValidException) {
            BridgeResponse<String>(null, BridgeResponseError(2, exception.localizedMessage))
        } catch (exception: Exception) {
            BridgeResponse<String>(null, BridgeResponseError(0, exception.localizedMessage))
        }
        result.success(JsonUtil.encodeToString(response.toJson()))
    }

    /**
     * Handles the request to log out.
     *
     * @param result The result channel.
     */
    private fun handleLogout(result: MethodChannel.Result) {
        // Logout runs synchronously on the thread that delivered the call, so the reply is sent
        // before handleMethod returns.
        val response = try {
            SDKPersonService.logout()

            // The type argument is explicit because a null data gives nothing to infer it from.
            BridgeResponse<String>(data = null, null)
        } catch (exception: SiipPluginNotInitialized) {
            BridgeResponse(null, BridgeResponseError(1, exception.localizedMessage))
        } catch (exception: Exception) {
            BridgeResponse(null, BridgeResponseError(0, exception.localizedMessage))
        }
        result.success(JsonUtil.encodeToString(response.toJson()))
    }

    /**
     * Handles the request to delete the user.
     *
     * @param result The result channel.
     */
    private fun handleDeleteAccount(result: MethodChannel.Result) {
        // Waits for the deletion on the main thread, without blocking it, before replying there.
        CoroutineScope(Dispatchers.Main).launch {
            val response = try {
                SDKPersonService.deleteAccount()

                BridgeResponse<String>(data = null, null)
            } catch (exception: SiipPluginNotInitialized) {
                BridgeResponse(null, BridgeResponseError(1, exception.localizedMessage))
            } catch (exception: DeleteAccountException) {
                BridgeResponse(null, BridgeResponseError(2, exception.localizedMessage))
            } catch (exception: Exception) {
                BridgeResponse(null, BridgeResponseError(0, exception.localizedMessage))
            }
            // Still inside the Main coroutine, so the reply is sent on the main thread after
            // deleteAccount has finished or thrown.
            result.success(JsonUtil.encodeToString(response.toJson()))
        }
    }
}
