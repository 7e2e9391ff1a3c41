/*
 * Runs passive authentication for a driver's license card. It checks data groups 1, 2, 5, 11 and
 * 13 plus the photo file, and records each outcome under its own key in one result.
 */
package io.brarotix.packages.plugin.mrtd.passiveAuthentication.implementations

import io.brarotix.packages.plugin.mrtd.cards.MrtdCard
import io.brarotix.packages.plugin.mrtd.cards.driversLicenseCard.DriversLicenseCard
import io.brarotix.packages.plugin.mrtd.passiveAuthentication.PassiveAuthenticationResult
import io.brarotix.packages.plugin.mrtd.passiveAuthentication.PassiveAuthenticator

class PassiveAuthenticatorDriversLicense(mrtdCard: MrtdCard)
    : PassiveAuthenticator(mrtdCard) {

    override fun validateCard(): PassiveAuthenticationResult {
        // This cast relies on the factory building this class only for a DriversLicenseCard; any
        // other card throws ClassCastException here.
        val driversLicenseCard = mrtdCard as DriversLicenseCard
        val result = PassiveAuthenticationResult()
        result.put("dataGroup1", validateDatagroup(1, driversLicenseCard.dataGroup1))
        result.put("dataGroup2", validateDatagroup(2, driversLicenseCard.dataGroup2))
        result.put("dataGroup5", validateDatagroup(5, driversLicenseCard.dataGroup5))
        result.put("dataGroup11", validateDatagroup(11, driversLicenseCard.dataGroup11))
        result.put("dataGroup13", validateDatagroup(13, driversLicenseCard.dataGroup13))
        // The photo file is checked against the EF.SOD hash stored for data group 6, under the key
        // photoHash.
        result.put("photoHash", validateDatagroup(6, mrtdCard.photoFile))
        return result
    }
}
