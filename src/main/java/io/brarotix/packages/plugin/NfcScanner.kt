/*
 * Runs one NFC chip read with an MRZ key and reports whether the device's NFC adapter is missing,
 * enabled or disabled. A scan opens the NfcPopUp activity and waits until NfcProvider reports it
 * is initialized. It then connects and reads the card through MrtdApi, sending progress to the
 * shared HoldUpdateProgressState flow, and ends with stopNfcScan. The object keeps two fields
 * across calls: the disconnect flag, which stopNfcScan sets and each scan clears, and the retry
 * counter, which decides whether a failed attempt is offered a retry.
 */
package io.brarotix.packages.plugin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.nfc.TagLostException
import android.util.Log

import io.brarotix.packages.plugin.exceptions.ScanningFailedException
import io.brarotix.packages.plugin.exceptions.SessionTimeOutNfcException
import io.brarotix.packages.plugin.exceptions.UserCancelledNfcException
import io.brarotix.packages.plugin.mrtd.MrtdApi
import io.brarotix.packages.plugin.mrtd.cards.MrtdCard
import io.brarotix.packages.plugin.mrz.mrzKey.MrzKey
import io.brarotix.packages.plugin.nfc.NfcProvider
import io.brarotix.packages.plugin.nfc.NfcStatus
import io.brarotix.packages.plugin.nfc.ui.HoldUpdateProgressState
import io.brarotix.packages.plugin.nfc.ui.NfcPopUp
import io.brarotix.packages.plugin.services.logging.LoggingService

import kotlinx.coroutines.delay

internal object NfcScanner {
    /**
     * Set by stopNfcScan, so repeated stop calls do nothing, and a scan still waiting for
     * initialization ends as a user cancellation.
     */
    private var disconnect = false
    private var retryCount = -1

    private val holdUpdateFlowState = HoldUpdateProgressState

    fun getNfcStatus(context: Context): NfcStatus {
        // The provider is set up only for this check and is reset again before returning.
        NfcProvider.init(context)

        val status =
            if (NfcProvider.nfcAdapter == null) {
                NfcStatus.NotSupported
            } else if (NfcProvider.nfcAdapter!!.isEnabled) {
                NfcStatus.Enabled
            } else {
                NfcStatus.Disabled
            }

        NfcProvider.reset()
        return status
    }

    /**
     * Passed to MrtdApi.readCard so that each progress value it reports reaches the popup's
     * progress flow.
     */
    private suspend fun onProgress(value: Int) {
        holdUpdateFlowState.progressFlow.updateProgressValue(value)
    }

    suspend fun startNfcScan(
        key: MrzKey,
        activity: Activity
    ): MrtdCard {
        disconnect = false
        // The counter starts at -1, so the first scan makes it 0; it goes back to -1 when an attempt
        // ends without a retry offered, so each new scan's first attempt can be offered one.
        retryCount++

        val startForegroundIntent = Intent(
            activity.applicationContext,
            NfcPopUp::class.java
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(startForegroundIntent, null)

        // Polls every 100 ms with no upper limit; only a stopNfcScan call during the wait ends it,
        // by throwing UserCancelledNfcException.
        while (!NfcProvider.initialized) {
            Log.d("SiipPlugin", "Waiting for initialization of NfcProvider")

            if (disconnect) throw UserCancelledNfcException()

            delay(100)
        }
        holdUpdateFlowState.progressFlow.updateProgressValue(0, false, false)

        LoggingService.log("Starting a NFC Scan")
        return try {
            NfcProvider.connect()

            LoggingService.log("maxTransceiveLength: ${NfcProvider.maxTransceiveLength}")
            LoggingService.log("isExtendedAPDULengthSupported: ${NfcProvider.isExtendedAPDULengthSupported}")
            val result = MrtdApi.readCard(key, ::onProgress)
            retryCount = -1

            stopNfcScan()

            result
        } catch (e: UserCancelledNfcException) {
            retryCount = -1
            throw e
        } catch (e: Exception) {
            // Example: the first attempt has the counter at 0, so a TagLostException gives
            // gotRetry true and the counter stays 0. The next scan raises it to 1, so another
            // timeout gives false and resets it to -1.
            val isTimeOut = e is SessionTimeOutNfcException || e is TagLostException
            // A retry is only offered for a timeout on the first attempt
            val gotRetry = isTimeOut && retryCount == 0
            if (!gotRetry) retryCount = -1

            holdUpdateFlowState.progressFlow.updateProgressValue(0, hasError = true, hasRetry = gotRetry)
            stopNfcScan()

            // Only a session timeout is rethrown as it is; every other error, TagLostException
            // included, is wrapped with its message, or an empty one if it has none.
            when (e) {
                is SessionTimeOutNfcException -> throw e
                else -> throw ScanningFailedException(e.message ?: "")
            }
        }
    }

    internal suspend fun stopNfcScan() {
        if (disconnect) return

        Log.d("SiipPlugin", "Stop NFC Scan")

        NfcProvider.disconnect()
        NfcProvider.reset()
        disconnect = true
    }
}
