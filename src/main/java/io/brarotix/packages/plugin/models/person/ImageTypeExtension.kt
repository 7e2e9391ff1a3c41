/*
 * Parses only the exact lowercase names from ImageType.toString; any other string, including other
 * casing, throws IllegalArgumentException.
 */
package io.brarotix.packages.plugin.models.person

object ImageTypeExtension {
    fun String.toImageType(): ImageType {
        return when(this) {
            "jpeg" -> ImageType.JPEG
            "jpeg2000" -> ImageType.JPEG2000
            else -> throw IllegalArgumentException("Unknown ImageType $this")
        }
    }
}
