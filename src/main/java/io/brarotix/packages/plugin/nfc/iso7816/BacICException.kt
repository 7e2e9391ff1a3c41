/*
 * Error holding a message and, optionally, the APDU response involved.
 */
package io.brarotix.packages.plugin.nfc.iso7816

import io.brarotix.packages.plugin.nfc.iso7816.apdu.ApduResponse

class BacICException(message: String, val apduResponse: ApduResponse?): Exception(message)
