/*
 * Runs passive authentication for an ICAO card. Each listed data group's bytes are hashed and
 * compared with the EF.SOD entry of the same number. The flags are gathered in one result whose
 * isValid is true only if every check passed.
 */
package io.brarotix.packages.plugin.mrtd.passiveAuthentication.implementations

import io.brarotix.packages.plugin.mrtd.cards.MrtdCard
import io.brarotix.packages.plugin.mrtd.cards.icaoCard.IcaoCard
import io.brarotix.packages.plugin.mrtd.passiveAuthentication.PassiveAuthenticationResult
import io.brarotix.packages.plugin.mrtd.passiveAuthentication.PassiveAuthenticator

/**
 * Passive Authentication for a [IcaoCard].
 * @param mrtdCard, the mrtd card to authenticate it.
 */
class PassiveAuthenticatorIcao(mrtdCard: MrtdCard) : PassiveAuthenticator(mrtdCard) {

    /**
     * @return [PassiveAuthenticationResult]
     */
    override fun validateCard(): PassiveAuthenticationResult {
        // This cast relies on the factory building this class only for an IcaoCard; any other card
        // throws ClassCastException here.
        val icaoCard = mrtdCard as IcaoCard
        val result = PassiveAuthenticationResult()
        // A data group that was never read (null) passes only if the EF.SOD also has no hash for
        // that number.
        result.put("dataGroup1", validateDatagroup(1, icaoCard.dataGroup1))
        result.put("dataGroup6", validateDatagroup(6, icaoCard.dataGroup6))
        result.put("dataGroup7", validateDatagroup(7, icaoCard.dataGroup7))
        result.put("dataGroup11", validateDatagroup(11, icaoCard.dataGroup11))
        result.put("dataGroup12", validateDatagroup(12, icaoCard.dataGroup12))
        result.put("dataGroup13", validateDatagroup(13, icaoCard.dataGroup13))
        result.put("dataGroup14", validateDatagroup(14, icaoCard.dataGroup14))
        result.put("dataGroup15", validateDatagroup(15, icaoCard.dataGroup15))
        // The photo file is compared with the hash for data group 2, under photoHash; data group 2
        // has no separate check.
        result.put("photoHash", validateDatagroup(2, mrtdCard.photoFile))
        return result
    }
}
