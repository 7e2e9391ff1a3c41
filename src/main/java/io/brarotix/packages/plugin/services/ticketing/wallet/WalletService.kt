package io.brarotix.packages.plugin.services.ticketing.wallet

import com.fasterxml.jackson.core.type.TypeReference

import io.brarotix.packages.plugin.exceptions.SiipPluginNotInitialized
import io.brarotix.packages.plugin.exceptions.WalletFetchFailedException
import io.brarotix.packages.plugin.models.ticketing.Wallet
import io.brarotix.packages.plugin.services.InitializationService
import io.brarotix.packages.plugin.services.logging.LoggingService
import io.brarotix.packages.plugin.services.ticketing.ticket.TicketService
import io.brarotix.packages.plugin.services.user.appBundleId.AppBundleIdService
import io.brarotix.packages.plugin.utils.jsonUtil.JsonUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches the wallet of the user: the events with their tickets, and the ticket bundles.
 */
object WalletService {

    /**
     * Fetches the wallet.
     * @return The wallet as the server holds it now.
     * @throws SiipPluginNotInitialized Siip plugin not initialized.
     * @throws WalletFetchFailedException Failed to fetch the wallet.
     */
    suspend fun fetch(): Wallet {
        LoggingService.log("Wallet Fetch")
        if (!InitializationService.initialized) {
            throw SiipPluginNotInitialized()
        }
        return withContext(Dispatchers.IO) {
            // The wallet is asked for this app only, as offers are created with the app bundle id.
            val response = TicketService.ticketingConnector.fetchWallet(AppBundleIdService.appBundleId).execute()
            val responseCode = response.code()
            // A response body can be read only once, so it is kept for both parsing and the error
            // message.
            val responseBody = response.body()?.string()
            // Only 200 with a body counts as success; the body is the uuid-keyed layout that
            // Wallet.fromJson reads.
            if (responseCode == 200 && responseBody != null) {
                // A body that is not a JSON object makes readValue throw, and that exception is
                // not wrapped in WalletFetchFailedException.
                val walletJson = JsonUtil.JSON.readValue(responseBody, object : TypeReference<Map<String, Any>>() {})
                return@withContext Wallet.fromJson(walletJson)
            } else {
                // The error body is preferred; without one, the message holds the code and
                // whatever body was read.
                var errorMessage = response.errorBody()?.string()
                if (errorMessage == null) {
                    errorMessage = "responseCode $responseCode responseBody $responseBody"
                }
                throw WalletFetchFailedException(errorMessage)
            }
        }
    }

    /**
     * Fetches the wallet and encodes it as JSON, in the same layout as Wallet.toJson.
     * @return The wallet JSON string.
     * @throws SiipPluginNotInitialized Siip plugin not initialized.
     * @throws WalletFetchFailedException Failed to fetch the wallet.
     */
    suspend fun fetchJson(): String {
        // Each call fetches from the server again; nothing is cached between calls.
        return JsonUtil.encodeToString(fetch().toJson())
    }
}
