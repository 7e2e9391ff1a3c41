/*
 * Parses a person's document data from a JSON map and converts it into an EDocument. fromJson
 * decodes the Base64 photo, maps the photo type string and parses the dates and nested driver
 * categories. toEdocument then adds a JPEG copy of the photo and converts the categories to the
 * model type. JPEG2000 decoding happens only during that conversion, which is why the conversion
 * can throw IOException.
 */
package io.brarotix.packages.plugin.connectors.onboarding.http

import io.brarotix.packages.plugin.connectors.onboarding.http.ScopedDriverCategoryListToDriverCategoryListExtension.toDriverCategoryList
import io.brarotix.packages.plugin.models.person.EDocument
import io.brarotix.packages.plugin.models.person.ImageType
import io.brarotix.packages.plugin.models.person.ImageTypeExtension.toImageType
import io.brarotix.packages.plugin.utils.dateUtil.DateUtil.toDate
import io.brarotix.packages.plugin.utils.photoUtil.PhotoUtil
import java.io.IOException
import java.time.LocalDate
import java.util.Base64

internal class ScopedPersonData(
    val documentType: String,

    val documentNumber: String?,

    val photo: ByteArray?,

    val photoType: ImageType?,

    val givenNames: String?,

    val surname: String?,

    val dateOfBirth: LocalDate?,

    val expiryDate: LocalDate,

    val nationalityCountryCode: String?,

    val issuingAuthority: String?,

    val placeOfBirth: String?,

    val driverCategories: List<ScopedDriverCategory>?,
) {

    companion object {

        /**
         * documentType and expirationDate are required, so a missing value fails its cast. The
         * JSON key expirationDate fills expiryDate, and driversLicenseCategories fills
         * driverCategories.
         */
        fun fromJson(json: Map<String, Any?>): ScopedPersonData {
            val photoType = (json["photoType"] as String?)?.toImageType()

            // This uses the standard Base64 alphabet, and malformed input throws
            // IllegalArgumentException.
            val photo =  (json["photo"] as String?)?.let {
                Base64.getDecoder().decode(it)
            }

            return ScopedPersonData(
                json["documentType"] as String,

                json["documentNumber"] as String?,

                photo,

                photoType,

                json["givenNames"] as String?,

                json["surname"] as String?,

                (json["dateOfBirth"] as String?)?.let { it.toDate("yyyy-MM-dd") },

                (json["expirationDate"] as String).toDate("yyyy-MM-dd"),

                json["nationalityCountryCode"] as String?,

                json["issuingAuthority"] as String?,

                json["placeOfBirth"] as String?,

                (json["driversLicenseCategories"] as List<Map<String, Any>>?)?.map {
                    // Each list element is treated as a map and must contain that category's
                    // required keys.
                    ScopedDriverCategory.fromJson(it)
                }
            )
        }
    }

    /**
     * photo keeps the original bytes, while photoJpeg gets the converted or unchanged bytes. When
     * no photo was sent, both are null.
     */
    @Throws(IOException::class)
    fun toEdocument(): EDocument {
        // JPEG2000 photos are converted to JPEG; other photos are used as they are
        val jpegPhoto = when {
            // A JPEG2000 type with no photo bytes falls through to the else branch, so photoJpeg
            // is null.
            photoType == ImageType.JPEG2000 && photo != null -> PhotoUtil.jpeg2000toJpeg(photo)
            else -> photo
        }

        return EDocument(
            documentType = documentType,
            documentNumber = documentNumber,
            photo = photo,
            photoJpeg = jpegPhoto,
            photoType = photoType,
            givenNames = givenNames,
            surname = surname,
            dateOfBirth = dateOfBirth,
            expiryDate = expiryDate,
            nationalityCountryCode = nationalityCountryCode,
            issuingAuthority = issuingAuthority,
            placeOfBirth = placeOfBirth,
            driverCategories = driverCategories?.run {
                // A null category list stays null instead of becoming empty.
                this.toDriverCategoryList()
            }
        )
    }
}
