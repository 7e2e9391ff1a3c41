/*
 * Its lowercase names are what toJson writes and toImageType parses.
 */
package io.brarotix.packages.plugin.models.person

enum class ImageType {
    JPEG,
    JPEG2000;

    override fun toString(): String {
        return when(this) {
            JPEG -> "jpeg"
            JPEG2000 -> "jpeg2000"
        }
    }
}
