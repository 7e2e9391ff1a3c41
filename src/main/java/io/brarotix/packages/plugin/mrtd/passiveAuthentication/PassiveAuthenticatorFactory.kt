/*
 * Chooses the passive authenticator that matches the card's runtime class. Callers get one here
 * and then call validateCard on it.
 */
package io.brarotix.packages.plugin.mrtd.passiveAuthentication

import io.brarotix.packages.plugin.mrtd.cards.MrtdCard
import io.brarotix.packages.plugin.mrtd.cards.driversLicenseCard.DriversLicenseCard
import io.brarotix.packages.plugin.mrtd.cards.icaoCard.IcaoCard
import io.brarotix.packages.plugin.mrtd.passiveAuthentication.implementations.PassiveAuthenticatorDriversLicense
import io.brarotix.packages.plugin.mrtd.passiveAuthentication.implementations.PassiveAuthenticatorIcao

/**
 * Builder of the different implementation of Passive Authentication.
 */
object PassiveAuthenticatorFactory {

    internal fun getPassiveAuthenticator(mrtdCard: MrtdCard): PassiveAuthenticator =
            when (mrtdCard::class.java) {
                DriversLicenseCard::class.java -> PassiveAuthenticatorDriversLicense(mrtdCard)
                IcaoCard::class.java -> PassiveAuthenticatorIcao(mrtdCard)
                else -> throw IllegalArgumentException("Passive Authenticator for ${mrtdCard.javaClass} doesn't exists")
            }
}
