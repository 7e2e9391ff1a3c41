/*
 * Builds the multipart form body for a right-accept request from a Person. An email and a 1 or 0
 * visitor flag are always sent. When becomesVisitor is true, the chosen name and the first
 * document's names, birth date and photo are added too. Missing data is raised as
 * MissingInformationOnDocument.
 */
package io.brarotix.packages.plugin.services.ticketing.http

import io.brarotix.packages.plugin.exceptions.MissingInformationOnDocument
import io.brarotix.packages.plugin.models.person.EDocument
import io.brarotix.packages.plugin.models.person.ImageType
import io.brarotix.packages.plugin.models.person.Person
import io.brarotix.packages.plugin.utils.dateUtil.DateUtil.toFormattedString
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class RightAcceptRequest(
    val person: Person,
    val becomesVisitor: Boolean
) {
    internal fun toMultipartData(fileName: String): MultipartBody {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)

        // Only the first email is sent; an empty list fails before any field is added.
        if (person.emails.isEmpty()) throw MissingInformationOnDocument("email")
        builder.addFormDataPart("email", person.emails.first())

        builder.addFormDataPart("becomes_visitor", if (becomesVisitor) "1" else "0")

        if (becomesVisitor) {
            val document = person.documents.first()
            // Checks all four fields in one pass so the exception names every missing one, and the
            // later !! calls can rely on non-null values.
            checkForAllInformationOnDocument(document)

            if (person.chosenName == null) throw MissingInformationOnDocument("chosenName")
            builder.addFormDataPart("chosen_name", person.chosenName!!)
            builder.addFormDataPart("given_name", document.givenNames!!)
            builder.addFormDataPart("surname", document.surname!!)
            builder.addFormDataPart("date_of_birth", document.dateOfBirth!!.toFormattedString("yyyy-MM-dd"))

            // Any type other than JPEG is labelled jp2; e.g. fileName "doc" with a JPEG photo
            // gives the part file doc.jpeg of type image/jpeg.
            val photoType = if (document.photoType!! == ImageType.JPEG) "jpeg" else "jp2"
            val photoMimeType = MediaType.parse("image/$photoType")
            builder.addFormDataPart("photo", "${fileName}.$photoType", RequestBody.create(photoMimeType, document.photo!!))
        }

        return builder.build()
    }

    companion object {
        internal fun checkForAllInformationOnDocument(document: EDocument) {
            val missingInfo = arrayListOf<String>()
            if (document.givenNames == null) {
                missingInfo.add("GivenNames")
            }
            if (document.surname == null) {
                missingInfo.add("Surname")
            }
            if (document.dateOfBirth == null) {
                missingInfo.add("DateOfBirth")
            }
            if (document.photo == null) {
                missingInfo.add("Photo")
            }
            if (missingInfo.isNotEmpty()) {
                // Names are joined with commas, e.g. a missing surname and photo give
                // "Surname,Photo".
                throw MissingInformationOnDocument(missingInfo.joinToString(","))
            }
        }
    }
}
