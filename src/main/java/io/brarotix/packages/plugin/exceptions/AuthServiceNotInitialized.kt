/*
 * Plain exception whose fixed message tells callers to initialize the auth service first.
 */
package io.brarotix.packages.plugin.exceptions

class AuthServiceNotInitialized : Exception(
    "Auth Service isn't initialized, call AuthService" +
            ".initialize() when the app is started"
)
