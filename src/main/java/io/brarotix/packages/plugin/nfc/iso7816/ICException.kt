/*
 * Error for a failed IC exchange; it keeps the command sent, the response if there was one and the
 * secure messaging flag, and also puts all three into the message text.
 */
package io.brarotix.packages.plugin.nfc.iso7816

import io.brarotix.packages.plugin.nfc.iso7816.apdu.ApduCommand
import io.brarotix.packages.plugin.nfc.iso7816.apdu.ApduResponse

class ICException(
        message: String,
        val apduCommand: ApduCommand,
        val apduResponse: ApduResponse?,
        val protected: Boolean
): Exception("ICC Error: $message response=$apduResponse command=$apduCommand protected=$protected")
