// Part of the onboarding stand-in (server stand-in for servers that can't be had here): reads a driving
// licence's data group 1 (ISO/IEC 18013-2: the holder's data and the licence categories) into
// scopedPersonData with driversLicenseCategories.
package host.server

import java.time.LocalDate
import java.time.format.DateTimeFormatter

object DrivingLicence {
    private val ddMMyyyy = DateTimeFormatter.ofPattern("ddMMyyyy")

    fun read(dataGroup1: ByteArray): Map<String, Any?> {
        val fields = mutableMapOf<Int, ByteArray>()
        val categories = mutableListOf<String>()
        walk(dataGroup1) { tag, value -> if (tag == 0x87) categories += value.decodeToString() else fields.putIfAbsent(tag, value) }
        fun text(tag: Int) = fields[tag]?.decodeToString()?.trim()
        return mapOf(
            "documentType" to "drivers_license",
            "documentNumber" to text(0x5F0E),
            "givenNames" to text(0x5F05),
            "surname" to text(0x5F04),
            "dateOfBirth" to fields[0x5F06]?.let(::date),
            "expirationDate" to date(fields.getValue(0x5F0B)),
            "nationalityCountryCode" to text(0x5F03),
            "issuingAuthority" to text(0x5F0C),
            "placeOfBirth" to text(0x5F07),
            "driversLicenseCategories" to categories.map { category ->
                // "<category>;<date of issue>;<date of expiry>;<code>;<sign>;<value>", dates ddMMyyyy
                val field = category.split(';')
                mapOf(
                    "vehicleCategoryCode" to field[0],
                    "dateOfIssue" to LocalDate.parse(field[1], ddMMyyyy).toString(),
                    "dateOfExpiry" to LocalDate.parse(field[2], ddMMyyyy).toString(),
                    "code" to field.getOrNull(3)?.ifEmpty { null },
                    "sign" to field.getOrNull(4)?.ifEmpty { null },
                    "value" to field.getOrNull(5)?.ifEmpty { null },
                )
            },
        )
    }

    /** A date as 4 BCD bytes or 8 characters, ddMMyyyy, as yyyy-MM-dd. */
    private fun date(value: ByteArray): String = LocalDate.parse(
        if (value.size == 4) value.joinToString("") { "%02x".format(it) } else value.decodeToString(), ddMMyyyy
    ).toString()

    /** Calls [leaf] with each primitive TLV's tag and value, going into the constructed ones and 5F02 (the holder's data). */
    private fun walk(data: ByteArray, leaf: (Int, ByteArray) -> Unit) {
        var i = 0
        while (i < data.size) {
            val first = data[i++].toInt() and 0xFF
            var tag = first
            if (first and 0x1F == 0x1F) do tag = (tag shl 8) or (data[i].toInt() and 0xFF) while (data[i++].toInt() and 0x80 != 0)
            var length = data[i++].toInt() and 0xFF
            if (length > 0x80) length = (1..(length and 0x7F)).fold(0) { n, _ -> (n shl 8) or (data[i++].toInt() and 0xFF) }
            val value = data.copyOfRange(i, i + length)
            i += length
            if (first and 0x20 != 0 || tag == 0x5F02) walk(value, leaf) else leaf(tag, value)
        }
    }
}
