/*
 * Person failure with a fixed message for when no person object exists because the person isn't
 * registered.
 */
package io.brarotix.packages.plugin.exceptions

class NotRegisteredException :
    PersonException("Person object doesn't exist, because the person isn't registered")
