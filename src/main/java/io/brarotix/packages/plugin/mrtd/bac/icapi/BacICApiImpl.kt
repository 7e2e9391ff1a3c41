/*
 * Sends the two BAC commands to the chip over NfcProvider and returns the data of each response.
 * Both commands use the no-secure-messaging class byte because the session is not yet set up.
 */
package io.brarotix.packages.plugin.mrtd.bac.icapi

import io.brarotix.packages.plugin.nfc.NfcProvider
import io.brarotix.packages.plugin.nfc.iso7816.apdu.ApduCommand
import io.brarotix.packages.plugin.nfc.iso7816.apdu.ISO7816_CLA
import io.brarotix.packages.plugin.nfc.iso7816.apdu.ISO7816_INS
import io.brarotix.packages.plugin.nfc.iso7816.apdu.ISO7816_P1_SELECT
import io.brarotix.packages.plugin.nfc.iso7816.apdu.ISO7816_P2_SELECT
import io.brarotix.packages.plugin.services.logging.LoggingService

class BacICApiImpl : BacICApi {
    override suspend fun getChallenge(): ByteArray {
        LoggingService.log("Get Challenge")
        // Asks for 8 bytes, which BacOperation uses as RND.ICC.
        val apdu = ApduCommand(
            ISO7816_CLA.NO_SM.value,
            ISO7816_INS.GET_CHALLENGE.value,
            ISO7816_P1_SELECT.BY_ID.value,
            ISO7816_P2_SELECT.FIRST_RECORD.value,
            8,
        )
        // The double !! throws NullPointerException if transceive returns null or the response has
        // no data.
        return NfcProvider.transceive(apdu, "Get Challenge failed")!!.data!!
    }

    override suspend fun externalAuthenticate(data: ByteArray): ByteArray {
        LoggingService.log("External Authenticate")
        // The body is E.IFD followed by its MAC, and 40 is the expected response length.
        val apdu = ApduCommand(
            ISO7816_CLA.NO_SM.value,
            ISO7816_INS.EXTERNAL_AUTHENTICATE.value,
            ISO7816_P1_SELECT.BY_ID.value,
            ISO7816_P2_SELECT.FIRST_RECORD.value,
            40, // 32 + 8
            data,
        )
        return NfcProvider.transceive(apdu, "External Authenticate failed")!!.data!!
    }
}
