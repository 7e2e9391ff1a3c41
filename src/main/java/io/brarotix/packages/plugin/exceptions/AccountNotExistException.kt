/*
 * Auth failure with a fixed message saying the account doesn't exist.
 */
package io.brarotix.packages.plugin.exceptions

class AccountNotExistException : AuthException("Account doesn't exist")
