package io.brarotix.packages.flutterbridge.services.user

import io.flutter.plugin.common.MethodChannel
import io.brarotix.packages.plugin.exceptions.CreateEmailFailedException
import io.brarotix.packages.plugin.exceptions.EmailCodeInvalidException
import io.brarotix.packages.plugin.exceptions.SiipPluginNotInitialized
import io.brarotix.packages.plugin.exceptions.VerifyEmailFailedException
import io.brarotix.packages.plugin.utils.jsonUtil.JsonUtil
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import io.brarotix.packages.flutterbridge.BridgeResponse
import io.brarotix.packages.flutterbridge.BridgeResponseError
import io.brarotix.packages.plugin.services.user.mail.MailService as SDKMailService

/**
 * Handles the mail service.
 */
object MailService {

    /**
     * Handles the calls to the different functions.
     *
     * @param method The function name.
     * @param args The arguments.
     * @param result The result channel.
     */
    internal fun handleMethod(method: String, args: HashMap<String, Any>, result: MethodChannel.Result) {
        when (method) {
            "create" -> handleCreate(args, result)
            "verify" -> handleVerify(args, result)
            else -> result.notImplemented()
        }
    }

    /**
     * Handles the request to create an email.
     *
     * @param map The arguments.
     * @param result The result channel.
     */
    private fun handleCreate(map: HashMap<String, Any>, result: MethodChannel.Result) {
        // The SDK call runs on an IO-dispatcher coroutine so the platform thread is not blocked;
        // the result is replied on the main thread, as Flutter requires, and every path reaches
        // result.success exactly once.
        CoroutineScope(Dispatchers.IO).launch {
            // Catch order matters: the specific SDK exceptions must come before Exception, or
            // their codes 1 and 2 would never be sent.
            val response = try {
                // get the email
                val email = map["email"] as String

                // call the sdk to create the email
                val emailId = SDKMailService.create(email)
                BridgeResponse(data = emailId, error = null)
            } catch (exception: SiipPluginNotInitialized) {
                // Error code 1 means the plugin is not initialized, 2 means creation failed and 0
                // covers anything else, including a missing or non-string "email" argument.
                BridgeResponse(null, BridgeResponseError(1, exception.localizedMessage))
            } catch (exception: CreateEmailFailedException) {
                BridgeResponse(
                    null,
                    BridgeResponseError(2, exception.localizedMessage)
                )
            } catch (exception: Exception) {
                BridgeResponse(null, BridgeResponseError(0, exception.localizedMessage))
            }
            // Errors are returned through success as an encoded BridgeResponse, never through
            // result.error, so the caller must inspect the error field.
            withContext(Dispatchers.Main) { result.success(JsonUtil.encodeToString(response.toJson())) }
        }
    }

    /**
     * Handles the request to verify an email.
     *
     * @param map The arguments.
     * @param result The result channel.
     */
    private fun handleVerify(map: HashMap<String, Any>, result: MethodChannel.Result) {
        CoroutineScope(Dispatchers.IO).launch {
            val response = try {
                // get the email id
                val emailId = map["email_id"] as String
                // get the code
                val code = map["code"] as String

                // call the sdk to verify the email
                val person = SDKMailService.verify(emailId, code)
                // The person is encoded to a JSON string here, and the whole response is encoded
                // again below, so the caller decodes twice.
                val content = JsonUtil.encodeToString(person.toJson())
                BridgeResponse(content, null)
            } catch (exception: SiipPluginNotInitialized) {
                BridgeResponse(null, BridgeResponseError(1, exception.localizedMessage))
            } catch (exception: EmailCodeInvalidException) {
                // Codes here differ from create: 2 is an invalid code and 3 a failed verification.
                BridgeResponse(null, BridgeResponseError(2, exception.localizedMessage))
            } catch (exception: VerifyEmailFailedException) {
                BridgeResponse(
                    null,
                    BridgeResponseError(3, exception.localizedMessage)
                )
            } catch (exception: Exception) {
                BridgeResponse(null, BridgeResponseError(0, exception.localizedMessage))
            }
            withContext(Dispatchers.Main) { result.success(JsonUtil.encodeToString(response.toJson())) }
        }
    }
}
