/*
 * Person failure with a fixed message rejecting an empty chosen name.
 */
package io.brarotix.packages.plugin.exceptions

class ChosenNameNotValidException :
    PersonException("The chosen name isn't valid, it can't be empty")
