package io.brarotix.packages.plugin.utils.personUtil

import android.util.Patterns
import io.brarotix.packages.plugin.models.person.Address

internal object PersonUtil {
    /**
     * Length counts UTF-16 chars, so a letter outside the BMP counts as two.
     */
    private const val CHOSEN_NAME_MAX_LENGTH = 50

    /**
     * Letters of any script (accented ones included), separated by single spaces, hyphens or
     * apostrophes; it must start and end with a letter, e.g. "Anne-Marie" or "D'Arcy".
     */
    private val chosenNamePattern = "^\\p{L}+([ '\\-]\\p{L}+)*$".toRegex()

    /**
     * An empty name, a name longer than CHOSEN_NAME_MAX_LENGTH or one with other characters, such
     * as digits or leading spaces, is not valid.
     */
    internal fun isChosenNameValid(chosenName: String): Boolean =
        chosenName.length <= CHOSEN_NAME_MAX_LENGTH && chosenNamePattern.matches(chosenName)

    /**
     * Every part of the address must hold more than whitespace.
     */
    internal fun isAddressValid(address: Address): Boolean =
        address.streetNameAndHouseNumber.isNotBlank() &&
            address.postalCode.isNotBlank() &&
            address.city.isNotBlank()

    /**
     * matches checks the whole string, so an empty string or one with surrounding spaces is not
     * valid.
     */
    internal fun isEmailValid(email: String): Boolean =
        Patterns.EMAIL_ADDRESS.matcher(email).matches()
}
