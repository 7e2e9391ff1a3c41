/*
 * Holds personal and document data and converts it to and from a string-keyed map for transport.
 * toJson turns byte arrays into integer lists, dates into yyyy-MM-dd strings, the image type into
 * its lowercase name and driver categories into their own maps. fromJson reverses each of those
 * steps. equals and hashCode are written by hand so that arrays compare by content and two bytes
 * of the JPEG photo are ignored.
 */
package io.brarotix.packages.plugin.models.person

import io.brarotix.packages.plugin.extensions.ByteUtils.toSignedByteArray
import io.brarotix.packages.plugin.extensions.ByteUtils.toUnsignedIntegersList
import io.brarotix.packages.plugin.models.person.ImageTypeExtension.toImageType
import io.brarotix.packages.plugin.utils.dateUtil.DateUtil.toDate
import io.brarotix.packages.plugin.utils.dateUtil.DateUtil.toFormattedString
import java.time.LocalDate

/**
 * documentType and expiryDate are the only non-null fields, so fromJson needs both keys; every
 * other field may be missing from the map and stays null.
 */
data class EDocument(
    val documentType: String,
    val documentNumber: String?,
    val photo: ByteArray?,
    val photoJpeg: ByteArray?,
    val photoType: ImageType?,
    val givenNames: String?,
    val surname: String?,
    val dateOfBirth: LocalDate?,
    val expiryDate: LocalDate,
    val nationalityCountryCode: String?,
    val issuingAuthority: String?,
    val placeOfBirth: String?,
    val driverCategories: List<DriverCategory>?
) {
    fun toJson(): Map<String, Any?> {
        // Null fields are written as null values under their keys rather than left out, so the map
        // always holds all thirteen keys.
        return mapOf(
            "document_type" to this.documentType,
            "document_number" to this.documentNumber,
            "photo" to this.photo?.toUnsignedIntegersList(),
            "photo_jpeg" to this.photoJpeg?.toUnsignedIntegersList(),
            "photo_type" to this.photoType?.toString(),
            "given_names" to this.givenNames,
            "surname" to this.surname,
            "date_of_birth" to this.dateOfBirth?.toFormattedString("yyyy-MM-dd"),
            "expiry_date" to this.expiryDate.toFormattedString("yyyy-MM-dd"),
            "nationality_country_code" to this.nationalityCountryCode,
            "issuing_authority" to this.issuingAuthority,
            "place_of_birth" to this.placeOfBirth,
            "driver_categories" to this.driverCategories?.map { category -> category.toJson() },
        )
    }

    companion object {
        fun fromJson(json: Map<String, Any?>): EDocument {
            // The casts throw when document_type or expiry_date is missing or a key holds the
            // wrong type. The List casts are unchecked, so wrong element types fail only later,
            // when the elements are read. Dates are parsed with the same pattern that toJson
            // writes.
            return EDocument(
                documentType = json["document_type"] as String,
                documentNumber = json["document_number"] as String?,
                photo = (json["photo"] as List<Int>?)?.toSignedByteArray(),
                photoJpeg = (json["photo_jpeg"] as List<Int>?)?.toSignedByteArray(),
                photoType = (json["photo_type"] as String?)?.toImageType(),
                givenNames = json["given_names"] as String?,
                surname = json["surname"] as String?,
                dateOfBirth = (json["date_of_birth"] as String?)?.toDate("yyyy-MM-dd"),
                expiryDate = (json["expiry_date"] as String).toDate("yyyy-MM-dd"),
                nationalityCountryCode = json["nationality_country_code"] as String?,
                issuingAuthority = json["issuing_authority"] as String?,
                placeOfBirth = json["place_of_birth"] as String?,
                driverCategories = (json["driver_categories"] as List<Map<String, Any?>>?)
                    ?.map { driverCategory -> DriverCategory.fromJson(driverCategory) }
            )
        }
    }

    /**
     * Data-class equality would compare ByteArray fields by reference, so this version compares
     * both arrays by content instead.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as EDocument

        if (documentType != other.documentType) return false
        if (documentNumber != other.documentNumber) return false

        // contentEquals on nullable arrays treats two nulls as equal and a null against a non-null
        // array as unequal.
        if (!photo.contentEquals(other.photo)) return false

        // bytes 46 and 47 of the JPEG photo are left out of the comparison
        if (photoJpeg?.size != other.photoJpeg?.size) return false
        // The sizes already match, so take and drop cut both arrays at the same offsets. For two
        // 50-byte arrays, indices 0 to 45 and 48 to 49 are compared.
        if (!photoJpeg?.take(46)?.toByteArray().contentEquals(other.photoJpeg?.take(46)?.toByteArray())) return false
        if (!photoJpeg?.drop(48)?.toByteArray().contentEquals(other.photoJpeg?.drop(48)?.toByteArray())) return false

        if (photoType != other.photoType) return false

        if (givenNames != other.givenNames) return false
        if (surname != other.surname) return false
        if (dateOfBirth != other.dateOfBirth) return false
        if (expiryDate != other.expiryDate) return false
        if (nationalityCountryCode != other.nationalityCountryCode) return false
        if (issuingAuthority != other.issuingAuthority) return false
        if (placeOfBirth != other.placeOfBirth) return false
        if (driverCategories != other.driverCategories) return false
        return true
    }

    /**
     * This must stay consistent with equals so that equal objects hash alike. The JPEG
     * take-plus-drop result is a List<Byte>, whose hash depends on its content.
     */
    override fun hashCode(): Int {
        var result = documentType.hashCode()
        result = 31 * result + (documentNumber?.hashCode() ?: 0)
        result = 31 * result + (photo?.contentHashCode() ?: 0)
        // Bytes 46 and 47 of the JPEG photo are left out here too, as in equals.
        result = 31 * result + (photoJpeg?.let { it.take(46) + it.drop(48) }?.hashCode() ?: 0)
        result = 31 * result + (photoType?.hashCode() ?: 0)
        result = 31 * result + (givenNames?.hashCode() ?: 0)
        result = 31 * result + (surname?.hashCode() ?: 0)
        result = 31 * result + (dateOfBirth?.hashCode() ?: 0)
        result = 31 * result + expiryDate.hashCode()
        result = 31 * result + (nationalityCountryCode?.hashCode() ?: 0)
        result = 31 * result + (issuingAuthority?.hashCode() ?: 0)
        result = 31 * result + (placeOfBirth?.hashCode() ?: 0)
        result = 31 * result + (driverCategories?.hashCode() ?: 0)
        return result
    }
}
