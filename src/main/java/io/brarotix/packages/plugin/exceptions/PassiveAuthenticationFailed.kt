/*
 * NFC failure whose message is the passive authentication result's own toErrorMessage output.
 */
package io.brarotix.packages.plugin.exceptions

import io.brarotix.packages.plugin.mrtd.passiveAuthentication.PassiveAuthenticationResult

class PassiveAuthenticationFailed(passiveAuthenticationResult: PassiveAuthenticationResult): NfcException(passiveAuthenticationResult.toErrorMessage())
