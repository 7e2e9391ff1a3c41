/*
 * Person failure with a fixed message rejecting an address with empty attributes.
 */
package io.brarotix.packages.plugin.exceptions

class AddressNotValidException :
    PersonException("The address isn't valid, attributes of the address can't be empty")
