/*
 * Computes the weighted modulo-10 check digit used to validate MRZ fields. Letters A–Z count as
 * 10–35 and digits as their face value. Every other character, including '<' and lowercase
 * letters, counts as 0. Each value is multiplied by the repeating weights 7, 3, 1, and the
 * products are summed modulo 10. For example, "AB1" gives 10·7 + 11·3 + 1·1 = 104, so the result
 * is 4.
 */
package io.brarotix.packages.plugin.mrz.parser.calculator

internal object MrzCheckDigitCalculator {
    private const val firstUpperCaseLetter = 'A'.code
    private const val lastUpperCaseLetter = 'Z'.code
    private const val firstDigit = '0'.code
    private const val lastDigit = '9'.code


    private val weights = arrayOf(7, 3, 1)

    private fun isCapitalLetter(value: Int): Boolean {
        return value in firstUpperCaseLetter..lastUpperCaseLetter
    }

    private fun isDigit(value: Int): Boolean {
        return value in firstDigit..lastDigit
    }

    internal fun getCheckDigit(input: String): Int {
        val numericValues =
            input.map {
                when {
                    isCapitalLetter(it.code) -> it.code - firstUpperCaseLetter + 10
                    isDigit(it.code) -> it.code - firstDigit
                    else -> 0
                }
            }

        return numericValues
            .mapIndexed { i, it -> i to it * weights[i % weights.size] }
            .toMap()
            .values
            .reduce { acc, i -> acc + i } % 10
    }
}
