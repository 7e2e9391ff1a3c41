/*
 * Checks and normalises MRZ text by swapping characters that look alike between digits and
 * letters.
 */
package io.brarotix.packages.plugin.extensions

object MrzParseStringExtension {
    private val validInput = "^[A-Z0-9<]*$".toRegex()

    internal fun String.isValidMrzInput(): Boolean {
        // The anchored pattern must match the whole string, so every character must be an
        // uppercase letter, a digit or '<', with at least 30 characters.
        return validInput.containsMatchIn(this) && this.length >= 30
    }

    internal fun String.replaceSimilarDigitsWithLetters(): String = this
        .replace('0', 'O')
        .replace('1', 'I')
        .replace('2', 'Z')
        .replace('8', 'B')

    internal fun String.replaceSimilarLettersWithDigits(): String {
        return this
            .replace('O', '0')
            .replace('Q', '0')
            .replace('U', '0')
            .replace('D', '0')
            .replace('I', '1')
            .replace('Z', '2')
            .replace('B', '8')
    }
}
