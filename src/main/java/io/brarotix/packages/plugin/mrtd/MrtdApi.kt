/*
 * Reads a travel document over NFC from an MRZ key and reports progress steps 1 to 10 through a
 * suspending callback. readCard reads EF.CardAccess, then opens a session with PACE when that file
 * yields PACE information, and with BAC otherwise or when PACE throws. It then reads EF.COM,
 * EF.SOD and the data groups. Each session method stores its result in NfcProvider.secureMessage
 * and selects the application by a DF name chosen from the key type. Passive authentication runs
 * last and throws if the card fails validation.
 */
package io.brarotix.packages.plugin.mrtd

import io.brarotix.packages.plugin.crypto.ecdhKeyHelper.EcdhKeyHelperImpl
import io.brarotix.packages.plugin.exceptions.PassiveAuthenticationFailed
import io.brarotix.packages.plugin.extensions.ByteUtils.hexToBytes
import io.brarotix.packages.plugin.mrtd.bac.BacOperation
import io.brarotix.packages.plugin.mrtd.bac.icapi.BacICApiImpl
import io.brarotix.packages.plugin.mrtd.cards.MrtdCard
import io.brarotix.packages.plugin.mrtd.pace.PaceInformation
import io.brarotix.packages.plugin.mrtd.pace.PaceOperation
import io.brarotix.packages.plugin.mrtd.pace.icapi.PaceICApiImpl
import io.brarotix.packages.plugin.mrtd.passiveAuthentication.PassiveAuthenticatorFactory
import io.brarotix.packages.plugin.mrz.mrzKey.IcaoMrzKey
import io.brarotix.packages.plugin.mrz.mrzKey.MrzKey
import io.brarotix.packages.plugin.nfc.NfcProvider
import io.brarotix.packages.plugin.nfc.iso7816.BacICException
import io.brarotix.packages.plugin.nfc.iso7816.ICApi
import io.brarotix.packages.plugin.nfc.iso7816.ICException
import io.brarotix.packages.plugin.nfc.iso7816.apdu.StatusWord
import io.brarotix.packages.plugin.services.logging.LoggingService
import io.brarotix.packages.plugin.utils.dataUtil.DataUtilImpl
import kotlin.reflect.KSuspendFunction1

object MrtdApi{

    /**
     * A card is returned only after passive authentication passes. readDatagroups gets the same
     * callback between steps 4 and 9.
     */
    internal suspend fun readCard(key: MrzKey, progressCallback: KSuspendFunction1<Int, Unit>): MrtdCard {
        val card = MrtdCard.getCardByMrzKey(key)
        progressCallback(1)

        try {
            card.readEFCardAccess()
        } catch (e: Exception) {
            // A card without accessible EF.CardAccess is expected; only log other failures
            if (e !is ICException || e.apduResponse?.statusWord != StatusWord.securityConditionNotSatisfied) {
                LoggingService.log("Read EF Card Access Failed " + e.localizedMessage)
                LoggingService.log(e)
            }
        }

        progressCallback(2)

        // If the read above failed or found no PACE information, the session is set up with BAC.
        if (card.efCardAccess?.paceInformation == null) {
            initSessionWithBAC(key)
        } else {
            try {
                initSessionWithPACE(key, card.efCardAccess!!.paceInformation!!)
            } catch (e: Exception) {
                LoggingService.log("Init Session with PACE Failed " + e.localizedMessage)
                LoggingService.log(e)
                // Any PACE failure falls back to BAC with the same key. An error from BAC itself
                // is not caught here.
                initSessionWithBAC(key)
            }
        }
        progressCallback(3)

        // These reads run only after a session has been set up and stored in NfcProvider.
        card.readEFCom()
        card.readEFSod()

        progressCallback(4)

        card.readDatagroups(progressCallback)

        progressCallback(9)
        startPassiveAuthentication(card)
        progressCallback(10)

        return card
    }

    private suspend fun initSessionWithBAC(key: MrzKey) {
        LoggingService.log("Init Session With BAC")
        // The key type picks the application: any key that is not an IcaoMrzKey gets the second DF
        // name.
        val dfName = if(key is IcaoMrzKey) {
            "A0000002471001".hexToBytes()
        } else {
            "A00000045645444C2D3031".hexToBytes()
        }
        // BAC selects the application before setting up the session, whereas PACE selects it
        // afterwards.
        ICApi.selectElementaryFileByDFName(dfName)

        try {
            val bacOperation = BacOperation(BacICApiImpl(), DataUtilImpl())
            NfcProvider.secureMessage = bacOperation.initSession(key)
        } catch (e: ICException) {
            // Card errors are rethrown as BacICException, keeping the APDU response.
            throw BacICException(e.message!!, e.apduResponse)
        }
        LoggingService.log("BAC Completed")
    }

    private suspend fun initSessionWithPACE(key: MrzKey, paceInformation: PaceInformation) {
        LoggingService.log("Init Session With PACE")
        // The ECDH helper is built from the name of the domain parameters taken from the PACE
        // information.
        val paceOperation = PaceOperation(PaceICApiImpl(), paceInformation, EcdhKeyHelperImpl(paceInformation.domainParameter.name))
        NfcProvider.secureMessage = paceOperation.initSession(key)
        val dfName = if(key is IcaoMrzKey) {
            "A0000002471001".hexToBytes()
        } else {
            "A00000045645444C2D3031".hexToBytes()
        }
        ICApi.selectElementaryFileByDFName(dfName)
        LoggingService.log("PACE Completed")
    }

    private fun startPassiveAuthentication(card: MrtdCard) {
        LoggingService.log("Start Passive Authentication")
        val validationResult = PassiveAuthenticatorFactory.getPassiveAuthenticator(card).validateCard()
        // An invalid result aborts readCard with the result attached, so step 10 is never reported
        // for that card.
        if (!validationResult.isValid) throw PassiveAuthenticationFailed(validationResult)
        LoggingService.log("Validated Document with Passive Authentication")
    }
}
