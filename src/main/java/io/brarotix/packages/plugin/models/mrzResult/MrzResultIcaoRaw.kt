/*
 * Holds the machine-readable-zone fields as raw text, checks their check digits and turns them
 * into a parsed MrzResultIcao. verifyCheckDigits recomputes each digit with
 * MrzCheckDigitCalculator and throws a field-specific exception at the first mismatch.
 * parseToMrzResult then strips "<" filler and hands the fields to MrzFieldParser. It calls toInt
 * on the document-number and birth-date digits, which throws NumberFormatException on non-numeric
 * text, so verifying first reports such input as the field exception instead.
 */
package io.brarotix.packages.plugin.models.mrzResult

import io.brarotix.packages.plugin.exceptions.InvalidDateOfBirthException
import io.brarotix.packages.plugin.exceptions.InvalidDocumentNumberException
import io.brarotix.packages.plugin.exceptions.InvalidExpiryDateException
import io.brarotix.packages.plugin.exceptions.InvalidMrzValueException
import io.brarotix.packages.plugin.mrz.parser.calculator.MrzCheckDigitCalculator
import io.brarotix.packages.plugin.mrz.parser.dataParsers.MrzFieldParser

/**
 * Fields keep the MRZ substrings as read, "<" filler included. The expiry check digit and given
 * names may be null, and nameTruncated is passed through unchanged.
 */
internal class MrzResultIcaoRaw constructor(
    val documentTypeRaw: String,
    val issuingStateCodeRaw: String,
    val documentNumberRaw: String,
    val documentNumberCheckDigitRaw: String,
    val dateOfBirthRaw: String,
    val dateOfBirthCheckDigitRaw: String,
    val sexRaw: String,
    val expiryDateRaw: String,
    val expiryDateCheckDigitRaw: String?,
    val nationalityCountryCodeRaw: String,
    val givenNamesRaw: String?,
    val surnameRaw: String,
    val overallValuesRaw: String,
    val overallCheckDigitRaw: String,
    val nameTruncated: Boolean
) {
    /**
     * Checks run in a fixed order: document number, birth date, expiry, overall. The first failure
     * throws, so later fields are not examined. The method returns normally only when every
     * applicable check passes.
     */
    internal fun verifyCheckDigits() {
        if (this.documentNumberCheckDigitRaw.toIntOrNull() != MrzCheckDigitCalculator.getCheckDigit(
                this.documentNumberRaw
            )
        ) {
            throw InvalidDocumentNumberException()
        }

        if (this.dateOfBirthCheckDigitRaw.toIntOrNull() != MrzCheckDigitCalculator.getCheckDigit(
                this.dateOfBirthRaw
            )
        ) {
            throw InvalidDateOfBirthException()
        }

        // A null expiry check digit skips this check; a present non-numeric one is reported as a
        // mismatch, like the other digits.
        if (this.expiryDateCheckDigitRaw != null &&
            this.expiryDateCheckDigitRaw.toIntOrNull() != MrzCheckDigitCalculator.getCheckDigit(
                this.expiryDateRaw
            )
        ) {
            throw InvalidExpiryDateException()
        }

        // The overall digit is computed over overallValuesRaw, a composite string supplied by
        // whoever built this object, not assembled here from the other fields.
        if (this.overallCheckDigitRaw.toIntOrNull() != MrzCheckDigitCalculator.getCheckDigit(
                this.overallValuesRaw
            )
        ) {
            throw InvalidMrzValueException()
        }
    }

    internal fun parseToMrzResult(): MrzResultIcao {
        // Codes and the document number lose their "<" filler, so "L898902C<" becomes "L898902C".
        // The surname uses !!, so a null from parseName throws NullPointerException.
        return MrzResultIcao(
            documentType = MrzFieldParser.parseDocumentType(this.documentTypeRaw),
            givenNames = MrzFieldParser.parseName(this.givenNamesRaw),
            surname = MrzFieldParser.parseName(this.surnameRaw)!!,
            nationalityCountryCode = this.nationalityCountryCodeRaw.replace("<", ""),
            dateOfBirth = MrzFieldParser.parseDateOfBirth(dateOfBirthRaw),
            dateOfBirthCheckDigit = this.dateOfBirthCheckDigitRaw.toInt(),
            documentNumber = this.documentNumberRaw.replace("<", ""),
            documentNumberCheckDigit = this.documentNumberCheckDigitRaw.toInt(),
            expiryDate = MrzFieldParser.parseExpiryDate(this.expiryDateRaw),
            // Falls back to the computed digit when the MRZ has no usable expiry check digit
            expiryDateCheckDigit = this.expiryDateCheckDigitRaw?.toIntOrNull()
                ?: MrzCheckDigitCalculator.getCheckDigit(this.expiryDateRaw),
            issuingStateCode = this.issuingStateCodeRaw.replace("<", ""),
            sex = MrzFieldParser.parseSex(this.sexRaw),
            nameTruncated = this.nameTruncated
        )
    }
}
