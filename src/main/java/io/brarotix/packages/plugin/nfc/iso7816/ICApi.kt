package io.brarotix.packages.plugin.nfc.iso7816

import io.brarotix.packages.plugin.nfc.NfcProvider
import io.brarotix.packages.plugin.nfc.iso7816.apdu.ApduCommand
import io.brarotix.packages.plugin.nfc.iso7816.apdu.ApduResponse
import io.brarotix.packages.plugin.nfc.iso7816.apdu.ISO7816_CLA
import io.brarotix.packages.plugin.nfc.iso7816.apdu.ISO7816_INS
import io.brarotix.packages.plugin.nfc.iso7816.apdu.ISO7816_P1_SELECT
import io.brarotix.packages.plugin.nfc.iso7816.apdu.ISO7816_P2_SELECT

/**
 * Builds plain ISO 7816-4 APDUs with CLA 0x00 and sends them through NfcProvider, which is passed
 * the failure tag shown.
 */
object ICApi {

    /**
     * Select the Master File (MF) of the IC
     */
    internal suspend fun selectMasterFile() {
        // No data field is sent with this select, so the command carries only the header and no Lc
        // or Le.
        val command = ApduCommand(
            cla = ISO7816_CLA.NO_SM.value,
            ins = ISO7816_INS.SELECT_FILE.value,
            p1 = ISO7816_P1_SELECT.BY_ID.value,
            p2 = ISO7816_P2_SELECT.FILE_CONTROL_INFORMATION.value
        )

        NfcProvider.transceive(
            command = command,
            description = "Select Master File failed"
        )
    }

    /**
     * Select an elementary file at the current DF level by Application Identifier or DF Name
     * @param appId DF Name
     */
    internal suspend fun selectElementaryFileByDFName(appId: ByteArray) {
        val command = ApduCommand(
            cla = ISO7816_CLA.NO_SM.value,
            ins = ISO7816_INS.SELECT_FILE.value,
            p1 = ISO7816_P1_SELECT.BY_DF_NAME.value,
            p2 = ISO7816_P2_SELECT.FILE_CONTROL_INFORMATION.value,
            data = appId
        )

        NfcProvider.transceive(
            command = command,
            description = "Select Elementary File By DF Name failed"
        )
    }

    /**
     * Select an elementary file at the current DF level by 2-byte File Identifier
     * @param fileIdentifier EF Name
     * @param protected specifies if a Secure Messaging should be used
     */
    internal suspend fun selectElementaryFileByEfIdentifier(
        fileIdentifier: ByteArray,
        protected: Boolean = false
    ): ApduResponse? {
        val command = ApduCommand(
            cla = ISO7816_CLA.NO_SM.value,
            ins = ISO7816_INS.SELECT_FILE.value,
            p1 = ISO7816_P1_SELECT.BY_EF_ID.value,
            p2 = ISO7816_P2_SELECT.FILE_CONTROL_INFORMATION.value,
            data = fileIdentifier
        )

        return NfcProvider.transceive(
            command = command,
            description = "Select Elementary File By EF failed"
        )
    }

    /**
     * Read a number of bytes from the currently selected binary file
     * @param length number of bytes to read
     * @param offset offset to begin reading from
     */
    internal suspend fun readSelectedElementaryFile(
        length: Int,
        offset: Int = 0
    ): ByteArray {
        // P1 and P2 together carry a 15-bit offset, so the last byte read must sit at or below
        // 32767.
        if (offset + length > 32767) {
            throw IllegalArgumentException("Max read binary offset with length can be 32767, use extended instead")
        }
        // A short Le can ask for at most 256 bytes, which is encoded as 0x00.
        if (length > 256) {
            throw IllegalArgumentException("Max read binary length is 256, use extended instead")
        }
        // Offset 0x1234 becomes P1 0x12 and P2 0x34, and the high bit of P1 stays clear so it is
        // not read as an SFI.
        val command = ApduCommand(
            cla = ISO7816_CLA.NO_SM.value,
            ins = ISO7816_INS.READ_BINARY.value,
            p1 = ((0xFF00 and offset) shr 8).toByte(),
            p2 = (0xFF and offset).toByte(),
            ne = length
        )

        val response = NfcProvider.transceive(
            command = command,
            description = "Read Selected Elementary File failed"
        ) ?: throw NullPointerException("ApduResponse is null")

        // Throws when the card returns only a status word with no data.
        return response.data!!
    }

    /**
     * Implicitly select and read an elementary file within the current DF using short file identifier
     * @param sfi Short File Id with a value of 0 to 30, 31 is reserved
     * @param length number of bytes to read
     * @param offset offset to begin reading from
     * @param protected specifies if a Secure Messaging should be used
     * @param ignoreNotFound a missing file gives null instead of an error
     */
    internal suspend fun readElementaryFileByShortId(
        sfi: Int,
        length: Int,
        offset: Int = 0,
        protected: Boolean = false,
        ignoreNotFound: Boolean = false
    ): ByteArray? {
        // In short-file-id mode P2 alone holds the offset, so the range is 0 to 255.
        if (offset >= 256) {
            throw IllegalArgumentException("Max read binary by short id offset with length can be 255, use read binary instead")
        }
        if (length > 256) {
            throw IllegalArgumentException("Max read binary length is 256, use extended instead")
        }
        val command = ApduCommand(
            cla = ISO7816_CLA.NO_SM.value,
            ins = ISO7816_INS.READ_BINARY.value,
            p1 = (sfi or 0x80).toByte(), // First three bits of P1 must be 100
            p2 = offset.toByte(),
            ne = length
        )

        val response = NfcProvider.transceive(
            command = command,
            description = "Read Elementary File by Short Id failed",
            ignoreNotFound = ignoreNotFound
        )

        // Null when there is no response or the response carried no data.
        return response?.data
    }

}
